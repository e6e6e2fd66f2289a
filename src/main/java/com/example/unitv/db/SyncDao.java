package com.example.unitv.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;

import java.util.List;

/**
 * Stores what the guide and football syncs fetch; a new sync replaces rows with the same key.
 */
@Dao
public interface SyncDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertPrograms(List<EpgProgram> programs);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertGames(List<FootballGame> games);
}
