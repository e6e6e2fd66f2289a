/*
 * WorkManager job that asks the Xtream panel for its live streams and stores each one by stream_id
 * in live_streams, replacing a stream already stored under that id. The static xtreamUrl builds
 * panel URLs both for this worker and for the guide sync, so both reach the same server with the
 * same credentials.
 */
package com.example.unitv.worker;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.example.unitv.db.DatabaseManager;
import com.example.unitv.db.LiveStream;
import com.example.unitv.util.HttpHelper;
import com.example.unitv.util.IptvSettings;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the live streams of the Xtream panel (get_live_streams) and stores them in the
 * live_streams table.
 */
public class SyncStreamsWorker extends Worker {
    private static final String TAG = "SyncStreamsWorker";

    public SyncStreamsWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            JSONArray items = new JSONArray(HttpHelper.get(xtreamUrl(this, "player_api.php") + "&action=get_live_streams"));
            List<LiveStream> streams = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                LiveStream stream = new LiveStream();
                // getInt throws when stream_id is missing, which fails the whole sync; the
                // optional fields fall back to an empty name, or to a null icon and guide id.
                stream.streamId = item.getInt("stream_id");
                stream.name = item.optString("name");
                stream.streamIcon = item.optString("stream_icon", null);
                stream.epgChannelId = item.optString("epg_channel_id", null);
                streams.add(stream);
            }
            DatabaseManager.getInstance(getApplicationContext()).getDatabase().liveStreamDao().insertAll(streams);
            Log.d(TAG, streams.size() + " streams sincronizados");
            return Result.success();
        } catch (Exception e) {
            Log.e(TAG, "Falha ao sincronizar streams", e);
            return Result.failure();
        }
    }

    /**
     * URL of a panel script with the credentials, from the BASE_URL, USERNAME and PASSWORD input
     * or, where the input lacks them, from IptvSettings.
     */
    static String xtreamUrl(Worker worker, String script) {
        IptvSettings settings = new IptvSettings(worker.getApplicationContext());
        String baseUrl = worker.getInputData().getString("BASE_URL");
        String username = worker.getInputData().getString("USERNAME");
        String password = worker.getInputData().getString("PASSWORD");
        // Each of the three values falls back on its own, so input data may override just the
        // server while the stored credentials are reused. The base URL is joined directly to the
        // script name, so it has to end with a slash.
        return (baseUrl != null ? baseUrl : settings.getServerUrl()) + script
                + "?username=" + Uri.encode(username != null ? username : settings.getUsername())
                + "&password=" + Uri.encode(password != null ? password : settings.getPassword());
    }
}
