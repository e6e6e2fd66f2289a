/*
 * Reads and writes the live_streams table; inserting a stream whose streamId is already stored
 * replaces that row.
 */
package com.example.unitv.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface LiveStreamDao {
    /**
     * True as soon as any row exists, including rows kept from an earlier sync.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM live_streams)")
    boolean hasStreams();

    @Query("SELECT * FROM live_streams")
    List<LiveStream> getAll();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<LiveStream> streams);
}
