/*
 * Everything this screen needs comes from the intent that starts it. Two boolean extras skip the
 * screen and go straight to answering or rejecting; otherwise the layout is filled with the
 * client's details and the button labels. Answering and rejecting both cancel the notification
 * whose id is in "idNotification" and then finish. Answering also writes an open row to the calls
 * table through AppDatabase and hands the number to the dialer; that row reaches the site through
 * Utilities.syncCall once updateEndCall has ended it.
 */
package pl.cytetra.czaterlivechat.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Date;

import pl.cytetra.czaterlivechat.R;
import pl.cytetra.czaterlivechat.database.AppDatabase;

/**
 * Shows a client's call request; yes dials the client, no drops the request.
 */
public class CallingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        // The cancel flag is checked first, so an intent that carries both flags is rejected, not
        // answered.
        if (intent.getBooleanExtra("cancelNotification", false)) {
            rejectCall();
            return;
        }
        if (intent.getBooleanExtra("fastAnswer", false)) {
            answerCall();
            return;
        }

        // The layout is set only on this path; both shortcuts finish without ever showing
        // anything.
        setContentView(R.layout.activity_calling);
        ((TextView) findViewById(R.id.callingName)).setText(intent.getStringExtra("clientName"));
        ((TextView) findViewById(R.id.callingNumber)).setText(intent.getStringExtra("clientNumber"));
        ((TextView) findViewById(R.id.callingEmail)).setText(intent.getStringExtra("clientEmail"));

        Button yesButton = findViewById(R.id.callingYes);
        yesButton.setText(intent.getStringExtra("dialogYes"));
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answerCall();
            }
        });

        Button noButton = findViewById(R.id.callingNo);
        noButton.setText(intent.getStringExtra("dialogNo"));
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rejectCall();
            }
        });
    }

    private void answerCall() {
        cancelCallNotification();
        String clientNumber = getIntent().getStringExtra("clientNumber");
        // The start time is now and end_call stays null, so updateEndCall treats the row as still
        // open.
        AppDatabase.getDatabase(this).appCallDao().insertCall(clientNumber, getIntent().getStringExtra("idDataset"), new Date());
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + clientNumber)));
        finish();
    }

    private void rejectCall() {
        cancelCallNotification();
        finish();
    }

    private void cancelCallNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // When the id extra is missing, the default 0 is what gets cancelled.
        notificationManager.cancel(getIntent().getIntExtra("idNotification", 0));
    }
}
