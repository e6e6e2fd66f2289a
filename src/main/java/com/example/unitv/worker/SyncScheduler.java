package com.example.unitv.worker;

import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/**
 * Keeps one periodic football sync queued; scheduling it again leaves the queued one in place.
 */
public class SyncScheduler {
    private static final String FOOTBALL_SYNC_WORK = "football_sync";

    public static void scheduleFootballSync(Context context) {
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(SyncFootballWorker.class, 6, TimeUnit.HOURS).build();
        WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(FOOTBALL_SYNC_WORK, ExistingPeriodicWorkPolicy.KEEP, request);
    }
}
