/*
 * Builds the Room database lazily on the first getInstance call and hands that same instance to
 * every later caller. The database is bound to the application context, so it does not hold on to
 * the activity or worker that first asked for it.
 */
package com.example.unitv.db;

import android.content.Context;

import androidx.room.Room;

/**
 * Holds the app's one Room database, "unitv.db".
 */
public class DatabaseManager {
    private static DatabaseManager instance;

    private final AppDatabase database;

    private DatabaseManager(Context context) {
        database = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "unitv.db").build();
    }

    /**
     * Synchronized so that two threads calling it first cannot build two databases; once the
     * instance exists, any context passed in is ignored.
     */
    public static synchronized DatabaseManager getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseManager(context);
        }
        return instance;
    }

    public AppDatabase getDatabase() {
        return database;
    }
}
