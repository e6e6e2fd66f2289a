/*
 * WorkManager job that fetches the football games again from the middleware, through
 * SyncFootballWorker.fetchGames and not from the database. It downloads each non-empty image into
 * the fragment_images cache folder.
 */
package com.example.unitv.worker;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.example.unitv.db.FootballGame;

import java.io.File;

/**
 * Downloads the images that the football data names into the cache folder fragment_images, so
 * the screens after the splash show them at once.
 */
public class PreloadFragmentImagesWorker extends Worker {
    private static final String TAG = "PreloadFragmentImages";

    public PreloadFragmentImagesWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Only a failure to fetch or parse the game list fails the job; an image that cannot be
        // downloaded is logged by preload and skipped.
        try {
            File dir = new File(getApplicationContext().getCacheDir(), "fragment_images");
            for (FootballGame game : SyncFootballWorker.fetchGames(getApplicationContext())) {
                if (game.image != null && !game.image.isEmpty()) {
                    PreloadChannelIconsWorker.preload(game.image, dir);
                }
            }
            return Result.success();
        } catch (Exception e) {
            Log.e(TAG, "Falha ao ler os dados de futebol", e);
            return Result.failure();
        }
    }
}
