/*
 * WorkManager job that downloads the panel's XMLTV guide with the account's credentials and walks
 * it with a pull parser. It keeps one row per programme element, and storing it replaces any
 * earlier row with the same channel and start. A download or parse error fails the job before
 * anything is stored.
 */
package com.example.unitv.worker;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.example.unitv.db.DatabaseManager;
import com.example.unitv.db.EpgProgram;
import com.example.unitv.util.HttpHelper;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the guide of the account's streams from the panel's xmltv.php and stores each
 * programme in the epg_programs table.
 */
public class SyncEpgWorker extends Worker {
    private static final String TAG = "SyncEpgWorker";

    public SyncEpgWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            XmlPullParser parser = Xml.newPullParser();
            // The whole document is read into a string first; the server and credentials come from
            // input data or stored settings through SyncStreamsWorker.xtreamUrl.
            parser.setInput(new StringReader(HttpHelper.get(SyncStreamsWorker.xtreamUrl(this, "xmltv.php"))));
            List<EpgProgram> programs = new ArrayList<>();
            // Holds the last programme opened, so a title element that follows attaches to it; a
            // title before the first programme is skipped by the null check.
            EpgProgram program = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "programme".equals(parser.getName())) {
                    program = new EpgProgram();
                    program.channelId = parser.getAttributeValue(null, "channel");
                    program.start = parser.getAttributeValue(null, "start");
                    program.stop = parser.getAttributeValue(null, "stop");
                    programs.add(program);
                } else if (event == XmlPullParser.START_TAG && "title".equals(parser.getName()) && program != null) {
                    // nextText reads the title's text and leaves the parser on its end tag, so the
                    // loop's next() carries on after it; if a programme has several titles, the
                    // last one wins.
                    program.title = parser.nextText();
                }
            }
            DatabaseManager.getInstance(getApplicationContext()).getDatabase().syncDao().insertPrograms(programs);
            Log.d(TAG, programs.size() + " programas do guia sincronizados");
            return Result.success();
        } catch (Exception e) {
            Log.e(TAG, "Falha ao sincronizar o guia", e);
            return Result.failure();
        }
    }
}
