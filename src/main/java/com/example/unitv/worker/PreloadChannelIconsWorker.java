/*
 * WorkManager job that reads every stored live stream from the database and downloads each
 * non-empty icon URL into the channel_icons cache folder. It always reports success, because each
 * failed download is only logged. The static preload helper is shared with the football image
 * worker.
 */
package com.example.unitv.worker;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.example.unitv.db.DatabaseManager;
import com.example.unitv.db.LiveStream;
import com.example.unitv.util.HttpHelper;

import java.io.File;

/**
 * Downloads the icon of each stored stream into the cache folder channel_icons; an icon that
 * fails is skipped.
 */
public class PreloadChannelIconsWorker extends Worker {
    private static final String TAG = "PreloadChannelIcons";

    public PreloadChannelIconsWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        // The folder itself is created by HttpHelper.download, which calls mkdirs before writing.
        File dir = new File(getApplicationContext().getCacheDir(), "channel_icons");
        for (LiveStream stream : DatabaseManager.getInstance(getApplicationContext()).getDatabase().liveStreamDao().getAll()) {
            if (stream.streamIcon != null && !stream.streamIcon.isEmpty()) {
                preload(stream.streamIcon, dir);
            }
        }
        return Result.success();
    }

    /**
     * Catches every exception, so one bad URL never ends the caller's loop; the file takes the
     * URL's last path segment as its name.
     */
    static void preload(String url, File dir) {
        try {
            HttpHelper.download(url, dir);
        } catch (Exception e) {
            Log.w(TAG, "Falha ao baixar imagem " + url, e);
        }
    }
}
