// Stand-in for Firebase Cloud Messaging, whose tokens come from Google's servers (not available
// here): a registration token is issued once per install and kept in the app's own storage.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseMessaging {
    private final SharedPreferences prefs;

    private FirebaseMessaging(Context context) {
        prefs = context.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
    }

    /** Throws IllegalStateException when no FirebaseApp is initialised. */
    public static FirebaseMessaging getInstance() {
        // A new instance per call here; Firebase returns one shared instance per app.
        return new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
    }

    public void setAutoInitEnabled(boolean enabled) {
        prefs.edit().putBoolean("auto_init", enabled).apply();
    }

    public Task<String> getToken() {
        synchronized (FirebaseMessaging.class) {
            String token = prefs.getString("token", null);
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("token", token).commit();
            }
            // The task is already complete when returned, unlike Firebase's.
            return Tasks.forResult(token);
        }
    }
}
