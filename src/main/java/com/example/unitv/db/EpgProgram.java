package com.example.unitv.db;

import androidx.annotation.NonNull;
import androidx.room.Entity;

/**
 * One programme of the guide (XMLTV), keyed by its channel and start time.
 */
@Entity(tableName = "epg_programs", primaryKeys = {"channelId", "start"})
public class EpgProgram {
    @NonNull
    public String channelId = "";
    @NonNull
    public String start = "";
    public String stop;
    public String title;
}
