/*
 * Starts the app as a Capacitor bridge activity and registers its three native plugins, so the web
 * layer can call them by name once the bridge exists.
 */
package com.fenrefen.uax;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before the bridge is built in super.onCreate.
        registerPlugin(ApkUpdaterPlugin.class);
        registerPlugin(UaxFilesPlugin.class);
        registerPlugin(UaxFirebasePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
