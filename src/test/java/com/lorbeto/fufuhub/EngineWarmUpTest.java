/*
 * Checks where activities get their Flutter engine. In a normal build the application puts one
 * engine into FlutterEngineCache, and both MainActivity and SecondActivity use that same instance.
 * With the debuggable flag set, onCreate caches nothing and the two activities end up with
 * different engines.
 */
package com.lorbeto.fufuhub;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.pm.ApplicationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;

@RunWith(RobolectricTestRunner.class)
public class EngineWarmUpTest {

    @Test
    public void aReleaseBuildSharesOneCachedEngine() {
        FlutterEngine cached = FlutterEngineCache.getInstance().get(MainApplication.getCachedEngineId());
        assertSame(cached, Robolectric.setupActivity(MainActivity.class).getFlutterEngine());
        assertSame(cached, Robolectric.setupActivity(SecondActivity.class).getFlutterEngine());
    }

    @Test
    public void aDebuggableBuildLetsEachActivityMakeItsOwn() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // Clears the entry made when the app first started and sets the flag before calling
        // onCreate again, so the null that follows comes from the debuggable run alone.
        FlutterEngineCache.getInstance().put(MainApplication.getCachedEngineId(), null);
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        app.onCreate();
        assertNull(FlutterEngineCache.getInstance().get(MainApplication.getCachedEngineId()));
        assertNotSame(Robolectric.setupActivity(MainActivity.class).getFlutterEngine(),
                Robolectric.setupActivity(SecondActivity.class).getFlutterEngine());
    }
}
