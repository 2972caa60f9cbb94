package com.raltenex.fitbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MainActivityTest extends PikWalkTestCase {
    @Test
    public void startShowsTheMainScreenAndLogsTheStart() {
        MainActivity activity = start().get();
        List<String> texts = PikWalkHost.texts(activity);
        assertTrue(texts.contains("步數管理，簡單一點"));
        assertTrue(texts.contains("授權 Health Connect"));
        assertTrue(DiagnosticLog.get(activity).text().contains("===== PikWalk v1.3.5（11）啟動 ====="));
    }

    @Test
    public void diagnosticLogShowsCopiesAndClears() {
        MainActivity activity = start().get();
        String log = DiagnosticLog.get(activity).text();
        PikWalkHost.tap(activity, "查看日誌");
        assertTrue(PikWalkHost.texts(activity).contains(log));
        PikWalkHost.tap(activity, "複製");
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals(log, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        PikWalkHost.tap(activity, "查看日誌");
        PikWalkHost.tap(activity, "清除");
        PikWalkHost.tap(activity, "查看日誌");
        assertTrue(PikWalkHost.texts(activity).contains("目前沒有日誌"));
    }

    @Test
    public void diagnosticLogSurvivesARestart() throws Exception {
        DiagnosticLog.get(RuntimeEnvironment.getApplication()).add("重新啟動前");
        forgetDiagnosticLog();
        assertTrue(DiagnosticLog.get(RuntimeEnvironment.getApplication()).text().endsWith("重新啟動前"));
    }

    @Test
    public void usageGuideShows() {
        MainActivity activity = start().get();
        PikWalkHost.tap(activity, "使用方式");
        assertTrue(PikWalkHost.texts(activity).contains("使用方式"));
        assertTrue(PikWalkHost.texts(activity).stream().anyMatch(text -> text.startsWith("【Health Connect 步數】")));
    }

    @Test
    public void healthConnectOpensThePermissionsRationale() {
        Intent rationale = new Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE").setPackage(BuildConfig.APPLICATION_ID);
        Intent usage = new Intent("android.intent.action.VIEW_PERMISSION_USAGE")
            .addCategory("android.intent.category.HEALTH_PERMISSIONS").setPackage(BuildConfig.APPLICATION_ID);
        for (Intent intent : new Intent[]{rationale, usage}) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            String target = info.activityInfo.targetActivity != null ? info.activityInfo.targetActivity : info.activityInfo.name;
            assertEquals(PermissionsRationaleActivity.class.getName(), target);
        }
        PermissionsRationaleActivity activity = Robolectric.buildActivity(PermissionsRationaleActivity.class, rationale).setup().get();
        assertTrue(PikWalkHost.texts(activity).contains("步數資料權限"));
    }
}
