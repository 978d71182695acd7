/*
 * Reports whether Firebase can be set up from the app's bundled resources and fetches a messaging
 * token, creating the default Firebase app lazily on first use. Both methods resolve in every case
 * and never reject, using configured, ok and reason fields so the web layer can tell missing
 * configuration apart from a token failure.
 */
package com.fenrefen.uax;

import android.content.Context;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

@CapacitorPlugin(name = "UaxFirebase")
public class UaxFirebasePlugin extends Plugin {

    /**
     * Returns true when a default app already exists; otherwise loads FirebaseOptions from string
     * resources, which is null when they are absent, and initializes only if an application id is
     * present. Any throwable yields false, so callers simply see it as not configured.
     */
    private boolean ensureFirebaseInitialized(Context context) {
        try {
            if (context == null) return false;
            if (!FirebaseApp.getApps(context).isEmpty()) {
                return true;
            }
            FirebaseOptions options = FirebaseOptions.fromResource(context);
            if (options == null || options.getApplicationId() == null || options.getApplicationId().trim().isEmpty()) {
                return false;
            }
            // initializeApp returns null when options cannot be loaded, which also counts as not
            // configured.
            return FirebaseApp.initializeApp(context) != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    @PluginMethod
    public void isConfigured(PluginCall call) {
        JSObject out = new JSObject();
        try {
            boolean configured = ensureFirebaseInitialized(getContext());
            out.put("configured", configured);
            if (!configured) {
                out.put("reason", "missing_google_services");
            } else {
                try {
                    // The project id is optional extra detail; if reading it fails, configured
                    // stays true and the field is left out.
                    out.put("projectId", FirebaseApp.getInstance().getOptions().getProjectId());
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable error) {
            out.put("configured", false);
            out.put("reason", "missing_google_services");
        }
        call.resolve(out);
    }

    @PluginMethod
    public void getTokenSafe(PluginCall call) {
        try {
            Context context = getContext();
            if (!ensureFirebaseInitialized(context)) {
                JSObject missing = new JSObject();
                missing.put("ok", false);
                missing.put("configured", false);
                missing.put("reason", "missing_google_services");
                call.resolve(missing);
                return;
            }

            FirebaseMessaging messaging = FirebaseMessaging.getInstance();
            // Turns on automatic token generation, a setting the messaging SDK keeps across
            // launches.
            messaging.setAutoInitEnabled(true);
            // The call is resolved later from this completion listener; a null or empty token
            // counts as failure, and the exception's message, or fcm_token_unavailable, becomes
            // the reason.
            messaging.getToken().addOnCompleteListener(task -> {
                JSObject out = new JSObject();
                out.put("configured", true);
                try {
                    if (task.isSuccessful() && task.getResult() != null && !task.getResult().isEmpty()) {
                        out.put("ok", true);
                        out.put("token", task.getResult());
                    } else {
                        out.put("ok", false);
                        Exception error = task.getException();
                        out.put(
                            "reason",
                            (error != null && error.getLocalizedMessage() != null)
                                ? error.getLocalizedMessage()
                                : "fcm_token_unavailable"
                        );
                    }
                } catch (Throwable error) {
                    out.put("ok", false);
                    out.put("reason", error.getMessage() != null ? error.getMessage() : "fcm_token_error");
                }
                call.resolve(out);
            });
        } catch (Throwable error) {
            JSObject out = new JSObject();
            out.put("ok", false);
            out.put("configured", false);
            out.put("reason", error.getMessage() != null ? error.getMessage() : "firebase_init_error");
            call.resolve(out);
        }
    }
}
