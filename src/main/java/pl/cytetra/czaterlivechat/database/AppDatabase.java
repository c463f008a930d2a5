/*
 * A single SQLiteOpenHelper at version 1 creates the calls table when the database file is first
 * opened. getDatabase builds the helper lazily under a lock. The dao is created together with the
 * helper, so every caller shares both.
 */
package pl.cytetra.czaterlivechat.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: one table of the calls that clients asked for, one instance per process.
 */
public class AppDatabase extends SQLiteOpenHelper {

    private static AppDatabase INSTANCE;

    private final AppCallDao appCallDao = new AppCallDao(this);

    private AppDatabase(Context context) {
        super(context, "app_database", null, 1);
    }

    public static synchronized AppDatabase getDatabase(Context context) {
        if (INSTANCE == null) {
            // The application context is kept so the static instance does not hold on to whichever
            // activity asked first.
            INSTANCE = new AppDatabase(context.getApplicationContext());
        }
        return INSTANCE;
    }

    public AppCallDao appCallDao() {
        return appCallDao;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // sent is NOT NULL DEFAULT 0, so inserts that leave it out start unsent.
        db.execSQL("CREATE TABLE app_call (id INTEGER PRIMARY KEY AUTOINCREMENT, client_number TEXT, id_dataset TEXT, "
                + "start_call INTEGER, end_call INTEGER, duration INTEGER, sent INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
