/*
 * A call row moves through three states. insertCall writes it open with end_call null,
 * updateEndCall closes every open row, and markSent sets sent once the site has taken it.
 * getEndedUnsentCalls returns the closed rows that are still waiting. Each method gets a database
 * handle from the shared AppDatabase at the moment it runs.
 */
package pl.cytetra.czaterlivechat.database;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Reads and writes the calls table.
 */
public class AppCallDao {

    private final AppDatabase appDatabase;

    AppCallDao(AppDatabase appDatabase) {
        this.appDatabase = appDatabase;
    }

    public void insertCall(String clientNumber, String idDataset, Date startCall) {
        ContentValues values = new ContentValues();
        values.put("client_number", clientNumber);
        values.put("id_dataset", idDataset);
        // Stored as epoch milliseconds.
        values.put("start_call", startCall.getTime());
        appDatabase.getWritableDatabase().insert("app_call", null, values);
    }

    /**
     * Ends every call that is still open.
     */
    public void updateEndCall(Date endCall, int duration) {
        ContentValues values = new ContentValues();
        values.put("end_call", endCall.getTime());
        values.put("duration", duration);
        // The filter is not tied to one call: if two rows are open, both get this same end time
        // and duration.
        appDatabase.getWritableDatabase().update("app_call", values, "end_call IS NULL", null);
    }

    public List<AppCall> getEndedUnsentCalls() {
        List<AppCall> calls = new ArrayList<>();
        // sent defaults to 0 in the schema, so a row qualifies as soon as it is ended; columns are
        // read by position in this select's order.
        Cursor cursor = appDatabase.getReadableDatabase().rawQuery(
                "SELECT id, id_dataset, duration FROM app_call WHERE end_call IS NOT NULL AND sent = 0", null);
        try {
            while (cursor.moveToNext()) {
                calls.add(new AppCall(cursor.getLong(0), cursor.getString(1), cursor.getInt(2)));
            }
        } finally {
            cursor.close();
        }
        return calls;
    }

    public void markSent(long id) {
        ContentValues values = new ContentValues();
        values.put("sent", 1);
        appDatabase.getWritableDatabase().update("app_call", values, "id = ?", new String[]{String.valueOf(id)});
    }
}
