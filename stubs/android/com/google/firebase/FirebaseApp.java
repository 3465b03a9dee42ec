// Stand-in for Firebase's FirebaseApp: the default app, which holds the application context
// that the other Firebase stand-ins work in.
package com.google.firebase;

import android.content.Context;

/**
 * initializeApp always succeeds here; the real one returns null when the default options are
 * missing from resources.
 */
public class FirebaseApp {

    private static FirebaseApp sDefault;
    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (sDefault == null) {
            sDefault = new FirebaseApp(context.getApplicationContext());
        }
        return sDefault;
    }

    public static synchronized FirebaseApp getInstance() {
        if (sDefault == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process. "
                    + "Make sure to call FirebaseApp.initializeApp(Context) first.");
        }
        return sDefault;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
