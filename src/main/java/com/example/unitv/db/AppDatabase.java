/*
 * Room database over the three entity tables (live streams, guide programmes and football games),
 * reached through the stream and sync DAOs.
 */
package com.example.unitv.db;

import androidx.room.Database;
import androidx.room.RoomDatabase;

@Database(entities = {LiveStream.class, EpgProgram.class, FootballGame.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    public abstract LiveStreamDao liveStreamDao();

    public abstract SyncDao syncDao();
}
