/*
 * Declares a Firebase messaging service subclass that adds nothing beyond a constructor and a log
 * tag.
 */
package pl.cytetra.czaterlivechat.firebase;

import com.google.firebase.messaging.FirebaseMessagingService;

public class AppInstanceIDService extends FirebaseMessagingService {

    private static final String TAG = "AppInstanceIDService";

    public AppInstanceIDService() {
    }

}
