package com.raltenex.fitbridge;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Each test starts as a new process would: a fresh Health Connect stand-in, and neither the
 * diagnostic log nor FileProvider's paths kept in memory from an earlier test's folders.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PikWalkTestCase {
    InMemoryHealthConnectService healthConnect;

    @Before
    public void freshProcess() throws Exception {
        healthConnect = InMemoryHealthConnectService.register();
        forgetDiagnosticLog();
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
    }

    static void forgetDiagnosticLog() throws Exception {
        Field instance = DiagnosticLog.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        PikWalkHost.settle();
        return controller;
    }

    /**
     * Taps the view with the given text, then waits until the work it started has come back.
     */
    static void tap(MainActivity activity, String text) {
        PikWalkHost.tap(activity, text);
        PikWalkHost.settle();
    }
}
