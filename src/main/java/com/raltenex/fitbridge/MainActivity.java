/*
 * Builds a step-management screen for Health Connect entirely in code and sends each user action
 * through a HealthRepository, whose callbacks report back into this activity. A tap on a step or
 * clear button first passes ensureReady, which either starts the permission flow or lets addSteps,
 * subtractSteps or the clear-all dialog go ahead. Those operations wrap the repository call in
 * setBusy and end in refreshState on success or showError on failure. refreshState asks the
 * repository for the permission state and hands it to renderState, which redraws the labels, the
 * history and, when connected, the daily total. A main-looper Handler re-arms itself to run
 * resetForTaipeiDay just after each Asia/Taipei midnight, and the same reset also runs at creation
 * and on resume.
 */
package com.raltenex.fitbridge;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.health.connect.client.PermissionController;

import java.text.NumberFormat;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class MainActivity extends AppCompatActivity {
    /**
     * Help text shown only by showUsageGuide in a selectable, scrolling TextView; nothing parses
     * it, but its steps describe the buttons built in buildContent and the midnight reset
     * scheduled below, so keep it in line with them.
     */
    private static final String USAGE_GUIDE =
        "【Health Connect 步數】\n"
            + "1. 按「授權 Health Connect」，允許讀取與寫入步數。\n"
            + "2. 按「＋」寫入步數；「−」回退只會刪除 PikWalk 自己寫入的紀錄。\n"
            + "3. 「清除本工具全部步數」只清除 PikWalk 的紀錄，不影響手機、手錶或其他 App。\n"
            + "4. 每天台灣時間午夜，會自動清除前一天 PikWalk 的紀錄。\n"
            + "5. 已被其他 App 讀取並上傳的步數，刪除後不一定會跟著減少。\n"
            + "6. 其他 App 沒看到新步數時，請重新開啟該 App。\n"
            + "7. PikWalk 會自動把步數寫在今天沒有其他紀錄的空白時段，避免被其他來源蓋掉。\n\n"
            + "【步數沒增加時】\n"
            + "1. 進手機「設定」搜尋 Health Connect →「資料和存取權」→「活動」→「步數」。\n"
            + "2. 「存取權」分頁：「可以寫入步數資料」要有 PikWalk，讀取步數的 App 要在「可以讀取步數資料」裡。\n"
            + "3. 右上角 ⋮ →「資料來源與優先順序」：PikWalk 不能被移除，建議排在第 1 位。\n"
            + "4. 注意要點「步數」，不是「距離」；頁面上方單位應該是「步」。\n\n"
            + "【診斷日誌】\n"
            + "1. 點上方「查看日誌」，可看到每次寫入的時段、寫入前後的總數、計入總數的來源。\n"
            + "2. 出現「⚠」代表步數沒有完整計入，後面會寫出可能原因。\n"
            + "3. 權限狀態、Health Connect 錯誤、跨日清除、檢查更新的結果也都會記錄。\n"
            + "4. 按「複製」後可直接貼給開發者回報問題。\n\n"
            + "【更新】\n"
            + "開啟 App 會自動檢查新版，也可以點右上角版本號手動檢查。";
    /**
     * Palette shared by all the view builders; each soft colour is paired with a darker one as
     * fill and text, e.g. add buttons use BRAND_SOFT with BRAND_DARK and subtract buttons use
     * DANGER_SOFT with DANGER.
     */
    private static final int BRAND = Color.rgb(36, 107, 82);
    private static final int BRAND_DARK = Color.rgb(22, 71, 55);
    private static final int BRAND_SOFT = Color.rgb(221, 243, 233);
    /**
     * Also used for the system bars and the scroll background, so the screen edges match the
     * content.
     */
    private static final int SURFACE = Color.rgb(255, 253, 248);
    private static final int INK = Color.rgb(23, 32, 28);
    private static final int MUTED = Color.rgb(99, 112, 106);
    private static final int DANGER = Color.rgb(170, 55, 61);
    private static final int DANGER_SOFT = Color.rgb(255, 232, 232);

    /**
     * Created in onCreate; onResume and onDestroy null-check these before use.
     */
    private HealthRepository repository;
    private UpdateManager updateManager;
    /**
     * Registered in onCreate, because activity-result launchers must be registered before the
     * activity reaches the STARTED state.
     */
    private ActivityResultLauncher<Set<String>> healthPermissionLauncher;
    /**
     * The view references below are assigned once in buildContent and later changed by
     * renderState, setBusy and renderHistory.
     */
    private TextView statusText;
    private TextView totalText;
    private TextView managedText;
    private TextView historyText;
    private Button connectButton;
    private LinearLayout actionsContainer;
    private ProgressBar progress;
    /**
     * Cached permission answer read by ensureReady; it starts false, so a tap before the first
     * check finishes opens authorization instead of writing.
     */
    private boolean healthPermissionGranted;
    /**
     * While true, refreshState returns at once; a refresh requested during a check is dropped
     * rather than queued, and only the running check's result is rendered.
     */
    private boolean permissionCheckInFlight;
    /**
     * Same guard for resetForTaipeiDay, so repeated resumes or a midnight run can't start
     * overlapping resets.
     */
    private boolean dailyResetInFlight;
    private DiagnosticLog diagnosticLog;
    /**
     * Bound to the main looper, so the midnight runnable runs on the UI thread, where it may touch
     * views.
     */
    private final Handler midnightHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs the reset and then schedules the next one, forming a daily chain that only onDestroy
     * breaks.
     */
    private final Runnable midnightReset = () -> {
        resetForTaipeiDay();
        scheduleMidnightReset();
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Startup banner and device line come first, so every later entry in a copied log has
        // version and hardware context.
        diagnosticLog = DiagnosticLog.get(this);
        diagnosticLog.add("===== PikWalk v" + BuildConfig.VERSION_NAME + "（" + BuildConfig.VERSION_CODE + "）啟動 =====");
        diagnosticLog.add("裝置：" + Build.MANUFACTURER + " " + Build.MODEL
            + "，Android " + Build.VERSION.RELEASE + "（SDK " + Build.VERSION.SDK_INT + "）");
        repository = new HealthRepository(this);
        repository.logEnvironment();
        updateManager = new UpdateManager(this);
        healthPermissionLauncher = registerForActivityResult(
            PermissionController.createRequestPermissionResultContract(),
            grantedPermissions -> {
                // containsAll treats a partial grant as not granted, while extra permissions don't
                // matter; refreshState then re-checks through the repository and may overwrite
                // this value.
                healthPermissionGranted = grantedPermissions.containsAll(repository.getPermissions());
                diagnosticLog.add("授權結果："
                    + (healthPermissionGranted ? "步數讀寫已允許"
                    : "未完整允許（取得 " + grantedPermissions.size() + " 項）"));
                toast(healthPermissionGranted ? "Health Connect 已授權" : "未取得步數權限");
                refreshState();
            });
        // Light bars with SYSTEM_UI_FLAG_LIGHT_STATUS_BAR switch the status icons to dark, so they
        // stay readable on SURFACE.
        getWindow().setStatusBarColor(SURFACE);
        getWindow().setNavigationBarColor(SURFACE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // Must come before resetForTaipeiDay, because the reset callbacks lead into renderState,
        // which dereferences the view fields set by buildContent.
        setContentView(buildContent());
        resetForTaipeiDay();
        scheduleMidnightReset();
        // Passes false for the automatic launch check; the version label and the hint pass true
        // when tapped.
        updateManager.checkForUpdates(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also follows onCreate, so first launch requests the reset twice; if the first
        // reset is still pending, dailyResetInFlight makes the second a no-op.
        if (repository != null) {
            resetForTaipeiDay();
        }
        if (updateManager != null) {
            updateManager.resumePendingInstall();
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the pending midnight runnable, so the lambda, which holds this activity, isn't run
        // or kept after destruction.
        midnightHandler.removeCallbacks(midnightReset);
        if (updateManager != null) {
            updateManager.shutdown();
        }
        super.onDestroy();
    }

    private void resetForTaipeiDay() {
        if (dailyResetInFlight || repository == null) {
            return;
        }
        dailyResetInFlight = true;
        // Both callbacks clear the flag before refreshState, so a failed reset doesn't block later
        // ones; a failure is otherwise ignored here.
        repository.resetForNewTaipeiDay(new HealthRepository.Callback<Integer>() {
            @Override
            public void onSuccess(Integer removed) {
                dailyResetInFlight = false;
                // A resume on the same day usually returns 0 removed, so the toast appears only
                // when earlier records were actually cleared.
                if (removed > 0) {
                    toast("新的一天，已清除昨日資料");
                }
                refreshState();
            }

            @Override
            public void onError(Exception error) {
                dailyResetInFlight = false;
                refreshState();
            }
        });
    }

    private void scheduleMidnightReset() {
        // Removing first means a reschedule never leaves two runnables queued.
        midnightHandler.removeCallbacks(midnightReset);
        ZoneId taipei = ZoneId.of("Asia/Taipei");
        ZonedDateTime now = ZonedDateTime.now(taipei);
        ZonedDateTime nextMidnight = now.toLocalDate()
            .plusDays(1)
            .atStartOfDay(taipei);
        // The extra 500 ms lands the run just after midnight, so the Taipei date has already
        // rolled over; the 1000 ms floor applies near the boundary, e.g. at 23:59:59.800, 200 +
        // 500 = 700 becomes 1000. postDelayed counts uptime, which pauses in deep sleep, so the
        // run can come late; the reset in onResume also covers that.
        long delay = Math.max(1000L, java.time.Duration.between(now, nextMidnight).toMillis() + 500L);
        midnightHandler.postDelayed(midnightReset, delay);
    }

    /**
     * Builds the whole hierarchy by hand: a ScrollView holding one vertical root, with the summary
     * card, actionsContainer and footer stacked inside it.
     */
    private View buildContent() {
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(SURFACE);

        LinearLayout root = column();
        root.setPadding(dp(14), dp(14), dp(14), dp(24));
        // setPadding replaces padding rather than adding to it, so the base padding is repeated
        // with the system-bar insets added on top; insets are returned unconsumed.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(dp(14), dp(14) + insets.getSystemWindowInsetTop(),
                dp(14), dp(24) + insets.getSystemWindowInsetBottom());
            return insets;
        });
        scroll.addView(root, matchWrap());

        LinearLayout topRow = row();
        TextView eyebrow = text("PIKWALK", 12, BRAND, true);
        eyebrow.setLetterSpacing(0.16f);
        topRow.addView(eyebrow, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView versionLabel = text("v" + BuildConfig.VERSION_NAME + " · 小禾", 12, BRAND_DARK, true);
        versionLabel.setGravity(Gravity.END);
        // Manual update check, the same call as the hint at the bottom.
        versionLabel.setOnClickListener(v -> updateManager.checkForUpdates(true));
        topRow.addView(versionLabel);
        root.addView(topRow, matchWrap());

        TextView title = text("步數管理，簡單一點", 25, INK, true);
        root.addView(title, wrapWrapWithTop(5));

        TextView subtitle = text("直接透過 Health Connect 寫入與管理步數。", 13, MUTED, false);
        subtitle.setLineSpacing(dp(3), 1);
        root.addView(subtitle, matchWrapWithTop(5));

        LinearLayout linkRow = row();
        TextView usageLink = text("使用方式 ›", 13, BRAND, true);
        usageLink.setPadding(0, dp(4), dp(16), dp(4));
        usageLink.setOnClickListener(v -> showUsageGuide());
        linkRow.addView(usageLink);
        TextView logLink = text("查看日誌 ›", 13, BRAND, true);
        logLink.setPadding(0, dp(4), dp(12), dp(4));
        logLink.setOnClickListener(v -> showDiagnosticLog());
        linkRow.addView(logLink);
        root.addView(linkRow, wrapWrapWithTop(2));

        LinearLayout summary = column();
        summary.setPadding(dp(15), dp(14), dp(15), dp(14));
        summary.setBackground(roundRect(Color.WHITE, 22, Color.rgb(231, 235, 232), 1));
        summary.setElevation(dp(2));
        root.addView(summary, matchWrapWithTop(14));

        LinearLayout statusRow = row();
        // Starts in the same text and colours renderState uses for the disconnected state.
        statusText = text("尚未授權", 13, MUTED, true);
        statusText.setGravity(Gravity.CENTER);
        statusText.setPadding(dp(11), dp(6), dp(11), dp(6));
        statusText.setBackground(roundRect(Color.rgb(240, 242, 241), 20, 0, 0));
        statusRow.addView(statusText);
        // Hidden until setBusy or renderState's total read shows it.
        progress = new ProgressBar(this);
        progress.setVisibility(View.GONE);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(dp(20), dp(20));
        progressParams.gravity = Gravity.CENTER_VERTICAL;
        progressParams.leftMargin = dp(10);
        statusRow.addView(progress, progressParams);
        summary.addView(statusRow);

        TextView totalLabel = text("HEALTH CONNECT 今日步數", 12, MUTED, true);
        totalLabel.setLetterSpacing(0.08f);
        summary.addView(totalLabel, wrapWrapWithTop(14));
        totalText = text("—", 36, BRAND_DARK, true);
        summary.addView(totalText);
        managedText = text("本工具今日寫入 0 步", 14, MUTED, false);
        summary.addView(managedText, wrapWrapWithTop(3));

        connectButton = button("授權 Health Connect", BRAND, Color.WHITE);
        connectButton.setOnClickListener(v -> beginAuthorization());
        LinearLayout.LayoutParams connectParams = matchHeight(dp(44));
        connectParams.topMargin = dp(12);
        summary.addView(connectButton, connectParams);

        // Everything added here is disabled by setBusy and dimmed by renderState; the connect
        // button sits in the summary card, so it is handled separately.
        actionsContainer = column();
        root.addView(actionsContainer, matchWrapWithTop(14));

        Button clearAllButton = button("清除本工具全部步數", DANGER, Color.WHITE);
        clearAllButton.setOnClickListener(v -> confirmClearAllSteps());
        actionsContainer.addView(clearAllButton, matchHeight(dp(44)));

        // Both panels offer the same six amounts and differ only in the subtract flag.
        actionsContainer.addView(stepPanel("增加步數", "選擇本次要寫入的步數", false), matchWrapWithTop(16));
        actionsContainer.addView(stepPanel("回退步數", "只處理 PikWalk 建立的紀錄", true), matchWrapWithTop(14));

        actionsContainer.addView(sectionTitle("最近紀錄"), matchWrapWithTop(16));
        historyText = text("尚無操作紀錄", 13, MUTED, false);
        historyText.setLineSpacing(dp(4), 1);
        historyText.setPadding(dp(12), dp(10), dp(12), dp(10));
        historyText.setBackground(roundRect(Color.WHITE, 14, Color.rgb(231, 235, 232), 1));
        actionsContainer.addView(historyText, matchWrapWithTop(7));

        TextView notice = text("寫入後由 Health Connect 提供給支援的 App；若步數尚未更新，請重新啟動 Pikmin Bloom。",
            12, MUTED, false);
        notice.setLineSpacing(dp(3), 1);
        root.addView(notice, matchWrapWithTop(24));

        TextView updateHint = text("點右上角版本可手動檢查更新", 12, BRAND, true);
        updateHint.setGravity(Gravity.CENTER);
        updateHint.setOnClickListener(v -> updateManager.checkForUpdates(true));
        root.addView(updateHint, matchWrapWithTop(14));

        return scroll;
    }

    /**
     * Each button's lambda captures its own value and the subtract flag; weight 1 gives equal
     * widths, and the left margin goes only between buttons. Labels read like "+1,000", or
     * "−1,000" with a minus sign.
     */
    private LinearLayout stepRow(boolean subtract, int[] values) {
        LinearLayout row = row();
        for (int i = 0; i < values.length; i++) {
            int value = values[i];
            Button button = button((subtract ? "−" : "+") + formatted(value),
                subtract ? DANGER_SOFT : BRAND_SOFT,
                subtract ? DANGER : BRAND_DARK);
            button.setOnClickListener(v -> {
                if (subtract) {
                    subtractSteps(value);
                } else {
                    addSteps(value);
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(44), 1);
            if (i > 0) {
                params.leftMargin = dp(6);
            }
            row.addView(button, params);
        }
        return row;
    }

    private LinearLayout stepPanel(String title, String subtitle, boolean subtract) {
        LinearLayout panel = column();
        panel.setPadding(dp(12), dp(12), dp(12), dp(12));
        panel.setBackground(roundRect(Color.WHITE, 17, Color.rgb(231, 235, 232), 1));
        panel.addView(sectionTitle(title));
        panel.addView(text(subtitle, 13, MUTED, false), matchWrapWithTop(4));
        // Two rows of three: 1/100/1000 and 2000/3000/5000.
        panel.addView(stepRow(subtract, new int[]{1, 100, 1000}), matchWrapWithTop(10));
        panel.addView(stepRow(subtract, new int[]{2000, 3000, 5000}), matchWrapWithTop(6));
        return panel;
    }

    private void showDiagnosticLog() {
        // The content is a snapshot taken when the dialog opens; the copy button reads
        // diagnosticLog again when tapped.
        TextView content = text(diagnosticLog.isEmpty() ? "目前沒有日誌" : diagnosticLog.text(),
            12, INK, false);
        content.setTypeface(android.graphics.Typeface.MONOSPACE);
        content.setTextIsSelectable(true);
        content.setLineSpacing(dp(2), 1);
        content.setPadding(dp(20), dp(8), dp(20), dp(8));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        // Posted so fullScroll runs after layout, which opens the dialog at the newest entries at
        // the bottom.
        scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
        new AlertDialog.Builder(this)
            .setTitle("診斷日誌")
            .setView(scroll)
            .setPositiveButton("複製", (dialog, which) -> {
                ClipboardManager clipboard = getSystemService(ClipboardManager.class);
                // getSystemService can return null, so copying is skipped and no toast is shown in
                // that case.
                if (clipboard != null) {
                    clipboard.setPrimaryClip(ClipData.newPlainText("PikWalk 日誌", diagnosticLog.text()));
                    toast("已複製日誌");
                }
            })
            .setNeutralButton("清除", (dialog, which) -> {
                diagnosticLog.clear();
                toast("已清除日誌");
            })
            .setNegativeButton("關閉", null)
            .show();
    }

    private void showUsageGuide() {
        TextView content = text(USAGE_GUIDE, 14, INK, false);
        content.setTextIsSelectable(true);
        content.setLineSpacing(dp(4), 1);
        content.setPadding(dp(22), dp(8), dp(22), dp(8));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        new AlertDialog.Builder(this)
            .setTitle("使用方式")
            .setView(scroll)
            .setPositiveButton("知道了", null)
            .show();
    }

    /**
     * Order matters: an outdated provider goes to the store before availability is tested, and
     * only then is the permission request launched. The connect button calls this even when
     * connected, when its label reads as managing permissions.
     */
    private void beginAuthorization() {
        if (repository.needsProviderUpdate()) {
            openHealthConnectStore();
            return;
        }
        if (!repository.isAvailable()) {
            toast("此裝置無法使用 Health Connect");
            return;
        }
        healthPermissionLauncher.launch(repository.getPermissions());
    }

    /**
     * Tries the market: scheme first; when no activity handles it, ActivityNotFoundException
     * switches to the https store page.
     */
    private void openHealthConnectStore() {
        Uri marketUri = Uri.parse("market://details?id=com.google.android.apps.healthdata");
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, marketUri));
        } catch (ActivityNotFoundException error) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.healthdata")));
        }
    }

    /**
     * setBusy(false) runs before refreshState, so renderState's own progress display for the total
     * read isn't hidden straight away.
     */
    private void addSteps(int steps) {
        if (!ensureReady()) {
            return;
        }
        setBusy(true);
        repository.addSteps(steps, new HealthRepository.Callback<Void>() {
            @Override
            public void onSuccess(Void value) {
                toast("已寫入 " + formatted(steps) + " 步");
                setBusy(false);
                refreshState();
            }

            @Override
            public void onError(Exception error) {
                setBusy(false);
                showError(error);
            }
        });
    }

    private void subtractSteps(int steps) {
        if (!ensureReady()) {
            return;
        }
        // Checks the all-time managed total, not today's, so a zero result skips the repository
        // call entirely.
        if (repository.getManagedTotalAllTime() == 0) {
            toast("目前沒有可回退的步數");
            return;
        }
        setBusy(true);
        repository.subtractSteps(steps, new HealthRepository.Callback<Integer>() {
            @Override
            public void onSuccess(Integer removed) {
                // Shows the count the repository reports as removed, which is not necessarily the
                // requested amount.
                toast("已回退 " + formatted(removed) + " 步");
                setBusy(false);
                refreshState();
            }

            @Override
            public void onError(Exception error) {
                setBusy(false);
                showError(error);
            }
        });
    }

    private void confirmClearAllSteps() {
        if (!ensureReady()) {
            return;
        }
        // Read once for the dialog message; the later toast shows the count clearAllSteps actually
        // gets back.
        int total = repository.getManagedTotalAllTime();
        if (total == 0) {
            toast("目前沒有本工具建立的步數");
            return;
        }
        new AlertDialog.Builder(this)
            .setTitle("清除全部步數？")
            .setMessage("將刪除 PikWalk 建立的 " + formatted(total) + " 步，不會影響手機、手錶或其他 App 的紀錄。")
            .setNegativeButton("取消", null)
            .setPositiveButton("確定清除", (dialog, which) -> clearAllSteps())
            .show();
    }

    /**
     * Has no ensureReady of its own; it is reached only from the confirmation dialog, which ran
     * that check and the zero test before opening.
     */
    private void clearAllSteps() {
        setBusy(true);
        repository.clearAllManagedSteps(new HealthRepository.Callback<Integer>() {
            @Override
            public void onSuccess(Integer removed) {
                toast("已清除 " + formatted(removed) + " 步");
                setBusy(false);
                refreshState();
            }

            @Override
            public void onError(Exception error) {
                setBusy(false);
                showError(error);
            }
        });
    }

    /**
     * Returns true only when Health Connect is available and the cached flag is set; otherwise it
     * has a side effect, either a toast or the permission prompt, so an unauthorized tap never
     * writes.
     */
    private boolean ensureReady() {
        if (!repository.isAvailable()) {
            toast("這部手機不支援 Health Connect");
            return false;
        }
        if (!healthPermissionGranted) {
            beginAuthorization();
            return false;
        }
        return true;
    }

    private void refreshState() {
        // If Health Connect is unavailable, the flag is cleared and the disconnected view is drawn
        // without a permission query.
        if (!repository.isAvailable()) {
            healthPermissionGranted = false;
            renderState(false);
            return;
        }
        if (permissionCheckInFlight) {
            return;
        }
        permissionCheckInFlight = true;
        repository.checkHealthPermission(new HealthRepository.Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean granted) {
                permissionCheckInFlight = false;
                healthPermissionGranted = granted;
                renderState(granted);
            }

            @Override
            public void onError(Exception error) {
                permissionCheckInFlight = false;
                healthPermissionGranted = false;
                diagnosticLog.add("Health Connect 權限檢查失敗：" + DiagnosticLog.describe(error));
                renderState(false);
            }
        });
    }

    /**
     * The managed total and history come from repository getters and are drawn whether or not
     * permission is held; only the Health Connect daily total needs a connection.
     */
    private void renderState(boolean connected) {
        actionsContainer.setAlpha(connected ? 1f : 0.45f);
        statusText.setText(connected ? "已授權 Health Connect" : "尚未授權");
        statusText.setTextColor(connected ? BRAND_DARK : MUTED);
        statusText.setBackground(roundRect(
            connected ? BRAND_SOFT : Color.rgb(240, 242, 241), 20, 0, 0));
        connectButton.setText(connected ? "管理 Health Connect 權限" : "授權 Health Connect");
        managedText.setText("本工具今日寫入 " + formatted(repository.getManagedTotalToday()) + " 步");
        renderHistory(repository.getEntries());
        // Disconnected state resets the total to a dash, so a stale number isn't left on screen.
        if (!connected) {
            totalText.setText("—");
            return;
        }
        progress.setVisibility(View.VISIBLE);
        // Progress shows only while the total is being read; both outcomes hide it, and a failure
        // is written to the diagnostic log.
        repository.readDailyTotal(new HealthRepository.Callback<Integer>() {
            @Override
            public void onSuccess(Integer total) {
                totalText.setText(formatted(total));
                progress.setVisibility(View.GONE);
            }

            @Override
            public void onError(Exception error) {
                totalText.setText("讀取失敗");
                progress.setVisibility(View.GONE);
                diagnosticLog.add("Health Connect 讀取今日步數失敗：" + DiagnosticLog.describe(error));
            }
        });
    }

    /**
     * Shows at most the first five entries in the order the repository returns them, one per line.
     * An entry of 1000 steps reads as month/day hour:minute followed by "＋1,000 步", always with a
     * plus sign. Times use the device's default time zone.
     */
    private void renderHistory(List<StepEntry> entries) {
        if (entries.isEmpty()) {
            historyText.setText("尚無操作紀錄");
            return;
        }
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat(
            "MM/dd  HH:mm", Locale.TAIWAN);
        StringBuilder builder = new StringBuilder();
        int count = Math.min(entries.size(), 5);
        for (int i = 0; i < count; i++) {
            StepEntry entry = entries.get(i);
            if (builder.length() > 0) {
                builder.append("\n");
            }
            builder.append(format.format(entry.endMillis))
                .append("   ＋")
                .append(formatted(entry.steps))
                .append(" 步");
        }
        historyText.setText(builder.toString());
    }

    /**
     * Disables the connect button and the whole actions tree, but not the links or the version
     * label, which stay usable during an operation.
     */
    private void setBusy(boolean busy) {
        progress.setVisibility(busy ? View.VISIBLE : View.GONE);
        connectButton.setEnabled(!busy);
        setEnabledRecursive(actionsContainer, !busy);
    }

    /**
     * Enables or disables the groups as well as their children, recursing to any depth.
     */
    private void setEnabledRecursive(ViewGroup parent, boolean enabled) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            child.setEnabled(enabled);
            if (child instanceof ViewGroup) {
                setEnabledRecursive((ViewGroup) child, enabled);
            }
        }
    }

    /**
     * Logs the full error description, then shows the localized message, or a generic fallback
     * when it is null or blank.
     */
    private void showError(Exception error) {
        diagnosticLog.add("Health Connect 操作失敗：" + DiagnosticLog.describe(error));
        String message = error.getLocalizedMessage();
        toast(message == null || message.trim().isEmpty() ? "操作失敗，請稍後再試" : message);
    }

    private Button button(String label, int background, int foreground) {
        Button button = new Button(this);
        button.setText(label);
        button.setTextSize(14);
        button.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
        button.setTextColor(foreground);
        button.setAllCaps(false);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(8), 0, dp(8), 0);
        button.setBackground(roundRect(background, 15, 0, 0));
        // Removing the state-list animator drops the default press elevation, so the flat rounded
        // background shows without a shadow.
        button.setStateListAnimator(null);
        return button;
    }

    private TextView sectionTitle(String value) {
        return text(value, 18, INK, true);
    }

    private TextView text(String value, int sp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        // setTextSize with a single argument is in sp, so these sizes follow the user's font
        // scale.
        view.setTextSize(sp);
        view.setTextColor(color);
        if (bold) {
            view.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
        }
        return view;
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    private android.graphics.drawable.GradientDrawable roundRect(
        int fill, int radiusDp, int stroke, int strokeDp) {
        android.graphics.drawable.GradientDrawable drawable = new android.graphics.drawable.GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radiusDp));
        // Callers pass 0 stroke width for borderless shapes, which skips setStroke.
        if (strokeDp > 0) {
            drawable.setStroke(dp(strokeDp), stroke);
        }
        return drawable;
    }

    /**
     * Rounds density-scaled pixels, e.g. at density 2.75 dp(14) = round(38.5) = 39 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private String formatted(long value) {
        // Integer grouping for Taiwan, e.g. 5000 becomes "5,000"; int arguments widen to long.
        NumberFormat format = NumberFormat.getIntegerInstance(Locale.TAIWAN);
        return format.format(value);
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private LinearLayout.LayoutParams wrapWrapWithTop(int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(top);
        return params;
    }

    private LinearLayout.LayoutParams matchWrapWithTop(int top) {
        LinearLayout.LayoutParams params = matchWrap();
        params.topMargin = dp(top);
        return params;
    }

    /**
     * Unlike the WithTop helpers, which take dp, this takes pixels directly; callers pass dp(44).
     */
    private LinearLayout.LayoutParams matchHeight(int height) {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
    }
}
