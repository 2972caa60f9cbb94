package com.raltenex.fitbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.health.connect.internal.datatypes.StepsRecordInternal;
import android.os.Looper;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;

public class HealthConnectJobsTest extends PikWalkTestCase {
    private static final String READ = "android.permission.health.READ_STEPS";
    private static final String WRITE = "android.permission.health.WRITE_STEPS";
    private static final String OTHER_APP = "com.example.watch";
    private static final long MINUTE = TimeUnit.MINUTES.toMillis(1);

    @Test
    public void fullGrantAuthorizes() {
        MainActivity activity = start().get();
        assertTrue(PikWalkHost.texts(activity).contains("尚未授權"));
        grant(activity, Set.of(READ, WRITE));
        assertTrue(PikWalkHost.texts(activity).contains("已授權 Health Connect"));
    }

    @Test
    public void partialGrantStaysUnauthorized() {
        MainActivity activity = start().get();
        grant(activity, Set.of(READ));
        assertTrue(PikWalkHost.texts(activity).contains("尚未授權"));
        assertEquals("未取得步數權限", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unavailableHealthConnectToasts() {
        ShadowServiceManager.setServiceAvailability("healthconnect", false);
        MainActivity activity = start().get();
        PikWalkHost.tap(activity, "授權 Health Connect");
        assertEquals("此裝置無法使用 Health Connect", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void todayShowsTheTotalTheToolsStepsAndItsEntries() {
        long now = System.currentTimeMillis();
        healthConnect.addSteps(OTHER_APP, null, now - 2 * MINUTE, now - MINUTE, 500);
        MainActivity activity = authorized();
        assertTrue(PikWalkHost.texts(activity).contains("500"));
        tap(activity, "+100");
        List<String> texts = PikWalkHost.texts(activity);
        assertTrue(texts.contains("600"));
        assertTrue(texts.contains("本工具今日寫入 100 步"));
        assertTrue(texts.stream().anyMatch(text -> text.endsWith("＋100 步")));
    }

    @Test
    public void addingWritesRecordsIntoFreeWindows() {
        long now = System.currentTimeMillis();
        healthConnect.addSteps(OTHER_APP, null, now - 8 * MINUTE, now - 5 * MINUTE, 700);
        MainActivity activity = authorized();
        int before = total(activity);
        tap(activity, "+100");
        tap(activity, "+1,000");

        List<StepsRecordInternal> own = ownRecords();
        assertEquals(2, own.size());
        List<StepsRecordInternal> all = healthConnect.steps();
        for (int i = 0; i < all.size(); i++) {
            for (int j = i + 1; j < all.size(); j++) {
                assertFalse(overlap(all.get(i), all.get(j)));
            }
        }
        assertEquals(before + 1100, total(activity));
        assertEquals(2, new StepLedger(activity).load().size());
    }

    @Test
    public void rollingBackDeletesThenShrinksTheNewestEntries() {
        MainActivity activity = authorized();
        tap(activity, "+100");
        tap(activity, "+1,000");
        String clientId = new StepLedger(activity).load().get(1).clientRecordId;

        tap(activity, "−1,000");
        assertEquals("已回退 1,000 步", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ownRecords().size());
        assertEquals(100, ownRecords().get(0).getCount());

        tap(activity, "−1");
        StepsRecordInternal shrunk = ownRecords().get(0);
        assertEquals(99, shrunk.getCount());
        assertEquals(clientId, shrunk.getClientRecordId());
        assertEquals(2, shrunk.getClientRecordVersion());

        tap(activity, "−5,000");
        assertEquals("已回退 99 步", ShadowToast.getTextOfLatestToast());
        assertTrue(ownRecords().isEmpty());
        tap(activity, "−1");
        assertEquals("目前沒有可回退的步數", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rollbackThatFailsMidwayForgetsTheEntriesAlreadyDeleted() {
        MainActivity activity = authorized();
        tap(activity, "+100");
        tap(activity, "+1,000");
        healthConnect.failDeletesAfter(1);
        tap(activity, "−2,000");
        assertEquals(1, new StepLedger(activity).load().size());

        healthConnect.failDeletesAfter(1);
        tap(activity, "−2,000");
        assertEquals("已回退 100 步", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearingAllRemovesOnlyTheToolsSteps() {
        long now = System.currentTimeMillis();
        healthConnect.addSteps(OTHER_APP, null, now - 40 * MINUTE, now - 30 * MINUTE, 500);
        MainActivity activity = authorized();
        tap(activity, "+100");
        tap(activity, "+2,000");
        tap(activity, "清除本工具全部步數");
        tap(activity, "確定清除");
        assertEquals("已清除 2,100 步", ShadowToast.getTextOfLatestToast());
        assertTrue(ownRecords().isEmpty());
        assertEquals(1, healthConnect.steps().size());

        tap(activity, "清除本工具全部步數");
        assertEquals("目前沒有本工具建立的步數", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void midnightAndResumeClearEntriesOfAnEarlierTaipeiDay() {
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();

        keepEntryFromYesterday(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1));
        PikWalkHost.settle();
        assertEquals("新的一天，已清除昨日資料", ShadowToast.getTextOfLatestToast());
        assertTrue(healthConnect.steps().isEmpty());
        assertTrue(new StepLedger(activity).load().isEmpty());

        keepEntryFromYesterday(activity);
        controller.pause().resume();
        PikWalkHost.settle();
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(healthConnect.steps().isEmpty());
        assertTrue(new StepLedger(activity).load().isEmpty());
    }

    @Test
    public void windowFallsBackWhenNoFifteenMinuteGapIsLeft() {
        long now = System.currentTimeMillis();
        long dayStart = Math.max(
            LocalDate.now(ZoneId.of("Asia/Taipei")).atStartOfDay(ZoneId.of("Asia/Taipei")).toInstant().toEpochMilli(),
            LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
        healthConnect.addSteps(OTHER_APP, null, dayStart - MINUTE, now - 6 * MINUTE, 4000);
        MainActivity activity = authorized();

        // The longest gap, shorter than 15 minutes, is used whole.
        tap(activity, "+1");
        StepsRecordInternal shorter = ownRecords().get(0);
        long length = shorter.getEndTimeInMillis() - shorter.getStartTimeInMillis();
        assertTrue(length < 15 * MINUTE && length >= MINUTE);
        assertFalse(overlap(shorter, healthConnect.steps().get(0)));

        // No gap at all: the old 15-minute window, ending before the tool's newest entry.
        healthConnect.addSteps(OTHER_APP, null, now - 6 * MINUTE, now + 60 * MINUTE, 100);
        tap(activity, "+1");
        assertTrue(DiagnosticLog.get(activity).text().contains("⚠ 今天找不到足夠的空白時段"));
        StepEntry fallback = new StepLedger(activity).load().get(0);
        assertEquals(15 * MINUTE, fallback.endMillis - fallback.startMillis);
        assertTrue(fallback.endMillis < shorter.getStartTimeInMillis());
    }

    private void keepEntryFromYesterday(MainActivity activity) {
        long yesterday = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1);
        healthConnect.addSteps(BuildConfig.APPLICATION_ID, "pikwalk-old", yesterday - 15 * MINUTE, yesterday, 300);
        List<StepEntry> entries = new ArrayList<>();
        entries.add(new StepEntry(yesterday - 15 * MINUTE, yesterday, 300, "pikwalk-old", "", 1));
        new StepLedger(activity).save(entries);
    }

    private MainActivity authorized() {
        MainActivity activity = start().get();
        grant(activity, Set.of(READ, WRITE));
        return activity;
    }

    private static void grant(MainActivity activity, Set<String> permissions) {
        tap(activity, "授權 Health Connect");
        PikWalkHost.answerPermissions(activity, permissions);
        PikWalkHost.settle();
    }

    private static int total(MainActivity activity) {
        List<String> texts = PikWalkHost.texts(activity);
        return Integer.parseInt(texts.get(texts.indexOf("HEALTH CONNECT 今日步數") + 1).replace(",", ""));
    }

    private List<StepsRecordInternal> ownRecords() {
        return healthConnect.steps().stream()
            .filter(record -> record.getPackageName().equals(BuildConfig.APPLICATION_ID))
            .collect(Collectors.toList());
    }

    private static boolean overlap(StepsRecordInternal a, StepsRecordInternal b) {
        return a.getStartTimeInMillis() < b.getEndTimeInMillis() && b.getStartTimeInMillis() < a.getEndTimeInMillis();
    }
}
