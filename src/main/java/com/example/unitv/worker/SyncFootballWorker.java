/*
 * WorkManager job, also queued every six hours by SyncScheduler, that fetches the football games
 * from the API URL's football/games route. It stores them, replacing any stored game with the same
 * id. fetchGames is shared with the image preloader, which needs the list but not the table.
 */
package com.example.unitv.worker;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.example.unitv.db.DatabaseManager;
import com.example.unitv.db.FootballGame;
import com.example.unitv.util.HttpHelper;
import com.example.unitv.util.IptvSettings;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the football games from the middleware at the API URL and stores them in the
 * football_games table.
 */
public class SyncFootballWorker extends Worker {
    private static final String TAG = "SyncFootballWorker";

    public SyncFootballWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            List<FootballGame> games = fetchGames(getApplicationContext());
            DatabaseManager.getInstance(getApplicationContext()).getDatabase().syncDao().insertGames(games);
            Log.d(TAG, games.size() + " jogos sincronizados");
            return Result.success();
        } catch (Exception e) {
            Log.e(TAG, "Falha ao sincronizar jogos de futebol", e);
            return Result.failure();
        }
    }

    /**
     * Parses a JSON array of game objects. id is read with getInt, so an item without an integer
     * id throws and fails the whole fetch. Missing team names and start time become empty strings,
     * and a missing image becomes null.
     */
    static List<FootballGame> fetchGames(Context context) throws Exception {
        // The route is appended straight to the api_url resource, so that URL has to end with a
        // slash.
        JSONArray items = new JSONArray(HttpHelper.get(new IptvSettings(context).getApiUrlFromNative() + "football/games"));
        List<FootballGame> games = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            FootballGame game = new FootballGame();
            game.id = item.getInt("id");
            game.homeTeam = item.optString("home_team");
            game.awayTeam = item.optString("away_team");
            game.startTime = item.optString("start_time");
            game.image = item.optString("image", null);
            games.add(game);
        }
        return games;
    }
}
