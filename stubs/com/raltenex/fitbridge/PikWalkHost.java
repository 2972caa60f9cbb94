/*
 * Drives the app through a scripted session. main passes the taps through a system property
 * because JUnitCore creates the test class itself and cannot hand it arguments. run repeats tap,
 * settle, answer any new permission request, print, then handle the activities that were started.
 * A started unknown-sources request is answered by allowing installs and pausing and resuming the
 * activity. settle must run before any screen read so that background results have landed, and the
 * toasts field carries the count across print calls so that only new toasts are reported.
 */
package com.raltenex.fitbridge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, and the host's part of the tests: runs PikWalk in Robolectric (the Android host) with
 * the Health Connect stand-in registered. The arguments are the texts of the views to tap, in order
 * (a dialog's buttons too); a permission request is answered with a full grant, as the system dialog
 * would. It prints what the screen shows after each step, each new toast, and the diagnostic log.
 */
@RunWith(RobolectricTestRunner.class)
public class PikWalkHost {
    private static final String TAPS = "pikwalk.taps";
    private int toasts;

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty(TAPS, String.join("\n", args));
        Result result = JUnitCore.runClasses(PikWalkHost.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() {
        InMemoryHealthConnectService.register();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        settle();
        print("PikWalk", activity);
        ShadowActivity.PermissionsRequest answered = null;
        for (String tap : System.getProperty(TAPS, "").split("\n")) {
            if (tap.isEmpty()) {
                continue;
            }
            tap(activity, tap);
            settle();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // getLastRequestedPermission keeps returning the same request after it is answered, so
            // comparing it with the last one answered grants each request only once.
            if (request != null && request != answered) {
                answered = request;
                System.out.println("（系統權限對話框：全部允許）");
                answerPermissions(activity, Set.of(request.requestedPermissions));
                settle();
            }
            print("點「" + tap + "」之後", activity);
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                System.out.println("  [開啟] " + started.getAction() + " " + started.getData()
                    + (started.getType() != null ? " " + started.getType() : ""));
                if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(started.getAction())) {
                    System.out.println("（使用者允許安裝未知應用程式，返回 PikWalk）");
                    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
                    controller.pause().resume();
                    settle();
                }
            }
        }
        System.out.println("===== 診斷日誌 =====\n" + DiagnosticLog.get(activity).text());
    }

    /**
     * Answers the activity's last permission request as the system dialog would: the granted ones
     * are granted in the package manager (connect-client reads PackageInfo.requestedPermissionsFlags)
     * and the grant results go to the activity.
     */
    static void answerPermissions(Activity activity, Set<String> granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        List<String> requested = Arrays.asList(info.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            String permission = request.requestedPermissions[i];
            boolean grant = granted.contains(permission);
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            if (grant) {
                info.requestedPermissionsFlags[requested.indexOf(permission)] |= PackageInfo.REQUESTED_PERMISSION_GRANTED;
                shadowOf(activity.getApplication()).grantPermissions(permission);
            }
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /**
     * Runs the main looper until the app's background work (coroutine workers and the update
     * thread) has come back and nothing is left to run for a while.
     */
    static void settle() {
        long quietSince = System.currentTimeMillis();
        // The loop ends only after 300 ms with an idle looper and no running worker thread; any
        // activity restarts that window.
        while (System.currentTimeMillis() - quietSince < 300) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                quietSince = System.currentTimeMillis();
            } else if (Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getState() == Thread.State.RUNNABLE
                && (thread.getName().startsWith("DefaultDispatcher-worker") || thread.getName().startsWith("pool-")))) {
                quietSince = System.currentTimeMillis();
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Taps the view, in the open dialog first, whose text starts with the given one.
     */
    static void tap(Activity activity, String text) {
        for (View view : visibleTexts(screen(activity))) {
            if (((TextView) view).getText().toString().startsWith(text)) {
                view.performClick();
                // A dialog's buttons answer through a posted message.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("沒有「" + text + "」可以點");
    }

    /**
     * The texts that the screen shows: the open dialog's first, then the activity's.
     */
    static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (View view : visibleTexts(screen(activity))) {
            texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }

    private static View[] screen(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View content = activity.getWindow().getDecorView();
        return dialog != null && dialog.isShowing()
            ? new View[]{dialog.getWindow().getDecorView(), content} : new View[]{content};
    }

    private static List<View> visibleTexts(View... roots) {
        List<View> found = new ArrayList<>();
        for (View root : roots) {
            collect(root, found);
        }
        return found;
    }

    private static void collect(View view, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    private void print(String title, Activity activity) {
        System.out.println("===== " + title + " =====");
        texts(activity).forEach(text -> System.out.println("  " + text.replace("\n", "\n  ")));
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  [Toast] " + ShadowToast.getTextOfLatestToast());
        }
    }
}
