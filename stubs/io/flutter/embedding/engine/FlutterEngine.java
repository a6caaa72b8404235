// Stand-in for Flutter's io.flutter.embedding.engine.FlutterEngine: holds the engine's Dart
// executor, through which its channels run. No Dart VM runs here.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public FlutterEngine(Context context) {
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
