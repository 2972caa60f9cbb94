package com.raltenex.fitbridge;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Each test starts as a new process would: a fresh Health Connect stand-in and no diagnostic log
 * kept in memory from an earlier test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PikWalkTestCase {
    InMemoryHealthConnectService healthConnect;

    @Before
    public void freshProcess() throws Exception {
        healthConnect = InMemoryHealthConnectService.register();
        forgetDiagnosticLog();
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
}
