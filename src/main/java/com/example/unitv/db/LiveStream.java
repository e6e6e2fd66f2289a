package com.example.unitv.db;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A live channel of the Xtream panel, as get_live_streams lists it.
 */
@Entity(tableName = "live_streams")
public class LiveStream {
    @PrimaryKey
    public int streamId;
    public String name;
    public String streamIcon;
    public String epgChannelId;
}
