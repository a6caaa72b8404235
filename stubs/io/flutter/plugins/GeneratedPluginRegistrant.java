// Stand-in for the io.flutter.plugins.GeneratedPluginRegistrant that the flutter tool generates:
// registers the app's plugins (here fluwx) with an engine.
package io.flutter.plugins;

import com.jarvan.fluwx.handlers.WXAPiHandler;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    private GeneratedPluginRegistrant() {
    }

    public static void registerWith(FlutterEngine flutterEngine) {
        WXAPiHandler.INSTANCE.attach(flutterEngine);
    }
}
