package com.google.android.gms.common;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Google Play services' availability check, as there are no Play services here:
 * they count as available when the app declares a service that takes the messaging events that
 * the FCM stand-in hands on.
 */
public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        Intent messagingEvent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        if (context.getPackageManager().queryIntentServices(messagingEvent, 0).isEmpty()) {
            return ConnectionResult.SERVICE_MISSING;
        }
        return ConnectionResult.SUCCESS;
    }
}
