package com.example.unitv.db;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A football game of the middleware's football data; image is the picture shown for it.
 */
@Entity(tableName = "football_games")
public class FootballGame {
    @PrimaryKey
    public int id;
    public String homeTeam;
    public String awayTeam;
    public String startTime;
    public String image;
}
