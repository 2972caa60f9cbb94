/*
 * Writes, shrinks and deletes this app's own steps records in Health Connect, and keeps a local
 * ledger of them so they can be rolled back later. Public calls hand their work to runAsync, which
 * reports back through Callback. Adding and subtracting both first clear the previous Taipei day's
 * entries, and every ledger change holds mutationMutex. chooseWindow places each new record in a
 * free stretch of today. totalOrNull reads totals back, falling back from an aggregate query to
 * summing raw records. Diagnostics go to DiagnosticLog, and the last-message fields keep repeated
 * lines out of the log.
 */
package com.raltenex.fitbridge

import android.content.Context
import android.os.Build
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class HealthRepository(context: Context) {

    /**
     * Results come back only through these two methods. runAsync sends any exception from the work
     * to onError, but checkHealthPermission can call onSuccess(false) directly on the calling
     * thread.
     */
    interface Callback<T> {
        fun onSuccess(value: T)
        fun onError(error: Exception)
    }

    /**
     * A planned record interval in epoch milliseconds; note is only the text added to the log line
     * that says how the interval was chosen.
     */
    private class Window(val start: Long, val end: Long, val note: String)

    /**
     * Steps counted since device-local midnight and the packages that contributed them.
     * approximate is true when the figure is a raw sum of records instead of the aggregate, so
     * overlapping records may be counted twice.
     */
    private class DailyTotal(
        val steps: Long,
        val origins: Set<String>,
        val approximate: Boolean = false
    )

    private val appContext = context.applicationContext
    private val ledger = StepLedger(context)
    private val log = DiagnosticLog.get(appContext)
    /**
     * All work started by runAsync is launched in this scope on Dispatchers.IO, and this class
     * never cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Serialises each load-modify-save of the ledger together with its Health Connect writes, so
     * two mutations cannot read the same list and overwrite each other's save. readDailyTotal and
     * the getters do not take it.
     */
    private val mutationMutex = Mutex()

    /**
     * These three fields hold the last message of each kind, so identical consecutive messages are
     * logged once. They are volatile because they are read and written from IO-pool threads.
     */
    @Volatile
    private var lastPermissionLog = ""

    @Volatile
    private var lastTotalLog = ""

    @Volatile
    private var lastReadErrorLog = ""

    /**
     * This is true both when Health Connect is ready and when only a provider update is needed;
     * needsProviderUpdate tells those two apart. client() still refuses the update-required case.
     */
    val isAvailable: Boolean
        get() = HealthConnectClient.getSdkStatus(appContext) !=
            HealthConnectClient.SDK_UNAVAILABLE

    fun needsProviderUpdate(): Boolean =
        HealthConnectClient.getSdkStatus(appContext) ==
            HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED

    val permissions: Set<String>
        get() = setOf(
            HealthPermission.getReadPermission(StepsRecord::class),
            HealthPermission.getWritePermission(StepsRecord::class)
        )

    /**
     * Runs synchronously on the caller's thread and loads the ledger there. The provider package
     * version is looked up only below UPSIDE_DOWN_CAKE (Android 14), where the provider is not
     * part of the system.
     */
    fun logEnvironment() {
        log.add("Health Connect 狀態：${sdkStatusText()}")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            log.add("Health Connect 提供者：Android 系統內建")
        } else {
            log.add("Health Connect 提供者：${providerVersion(PROVIDER_PACKAGE)}")
        }

        val deviceZone = ZoneId.systemDefault().id
        val taipeiDay = LocalDate.now(TAIPEI_ZONE)
        val ledgerEntries = ledger.load()
        val todayEntries = ledgerEntries.count { isTodayInTaipei(it.endMillis) }
        log.add("時區：$deviceZone，台灣日期 $taipeiDay，本工具今日紀錄 $todayEntries 筆")
    }

    fun checkHealthPermission(callback: Callback<Boolean>) {
        // When the SDK is not available, false is delivered immediately on the calling thread,
        // without going through runAsync, so client() is never reached.
        if (HealthConnectClient.getSdkStatus(appContext) != HealthConnectClient.SDK_AVAILABLE) {
            logPermissionOnce("權限檢查略過：Health Connect ${sdkStatusText()}")
            callback.onSuccess(false)
            return
        }
        runAsync(callback) {
            val granted = client().permissionController.getGrantedPermissions()
            val read = granted.contains(
                HealthPermission.getReadPermission(StepsRecord::class)
            )
            val write = granted.contains(
                HealthPermission.getWritePermission(StepsRecord::class)
            )
            logPermissionOnce(
                "步數權限：讀取 ${if (read) "已允許" else "未允許"}，" +
                    "寫入 ${if (write) "已允許" else "未允許"}"
            )
            // Both grants are required: a read-only or write-only grant yields false.
            read && write
        }
    }

    fun addSteps(steps: Int, callback: Callback<Void?>) {
        runAsync(callback) {
            mutationMutex.withLock {
                // The day reset runs before validation, so even a rejected step count still clears
                // the previous Taipei day's entries.
                resetForNewTaipeiDayInternal()
                // An out-of-range value throws IllegalArgumentException, which runAsync sends to
                // onError; nothing is written to Health Connect.
                require(steps in 1..1_000_000) { "步數必須介於 1 到 1,000,000" }
                log.add("—— 增加 $steps 步 ——")

                val before = totalOrNull()
                log.add("寫入前${totalText(before)}")

                val window = chooseWindow()
                log.add(
                    "寫入時段 ${clock(window.start)}–${clock(window.end)}" +
                        "（${(window.end - window.start) / 1000} 秒），${window.note}"
                )

                // A fresh random client record id with version 1 lets later calls replace or
                // delete exactly this record. recordId starts empty and is filled only if the
                // insert returns an id.
                val entry = StepEntry(
                    window.start,
                    window.end,
                    steps,
                    "pikwalk-${UUID.randomUUID()}",
                    "",
                    1L
                )
                val response = client().insertRecords(listOf(makeRecord(entry)))
                if (response.recordIdsList.isNotEmpty()) {
                    entry.recordId = response.recordIdsList[0]
                }
                val entries = ledger.load()
                // Inserting at index 0 keeps the ledger newest-first, and subtractSteps and
                // fallbackWindow depend on that order.
                entries.add(0, entry)
                ledger.save(entries)
                log.add("寫入成功，紀錄編號 ${entry.recordId.ifEmpty { "（系統未回傳）" }}")

                val after = totalOrNull()
                log.add("寫入後${totalText(after)}")
                // Worked example: writing 500 moves the total from 3000 to 3300, so delta is 300.
                // If this app's package is among the origins, the overlap warning is logged. If
                // the package is missing, the priority warning is logged instead.
                if (before != null && after != null) {
                    val delta = after.steps - before.steps
                    log.add("實際 +$delta")
                    if (appContext.packageName !in after.origins) {
                        log.add(
                            "⚠ PikWalk 沒被計入總數：請確認 Health Connect「步數」" +
                                "優先順序中 PikWalk 沒被移除"
                        )
                    } else if (delta < steps) {
                        log.add("⚠ 實際增加少於寫入步數，可能與其他來源時段重疊且 PikWalk 優先順序較低")
                    }
                } else {
                    log.add("⚠ 已寫入，但這支手機的 Health Connect 讀不出總數，無法確認是否計入")
                }
                // null is the Void? value passed to onSuccess.
                null
            }
        }
    }

    fun subtractSteps(requested: Int, callback: Callback<Int>) {
        runAsync(callback) {
            mutationMutex.withLock {
                resetForNewTaipeiDayInternal()
                val entries = ArrayList(ledger.load())
                val manageable = entries.sumOf { it.steps }
                // Rollback is capped at what this app wrote. With 500 steps in the ledger, a
                // request for 800 rolls back 500. A request of zero or less, or an empty ledger,
                // returns 0 without touching Health Connect.
                val wantRollback = minOf(requested, manageable)
                log.add("—— 回退 $requested 步（本工具可回退 $manageable 步）——")
                if (wantRollback <= 0) {
                    return@withLock 0
                }

                // Newest entries come first; delete whole entries, then shrink the last one.
                var remaining = wantRollback
                while (remaining > 0 && entries.isNotEmpty()) {
                    val entry = entries[0]
                    // Worked example: the ledger holds [300, 200], newest first, and 400 is
                    // requested. The 300 entry is deleted, leaving 100 to remove. The 200 entry is
                    // then shrunk to 100 with its version raised, and the call returns 400.
                    if (remaining >= entry.steps) {
                        client().deleteRecords(
                            StepsRecord::class,
                            emptyList(),
                            listOf(entry.clientRecordId)
                        )
                        log.add(
                            "刪除紀錄 ${clock(entry.startMillis)}–${clock(entry.endMillis)}" +
                                "（${entry.steps} 步）"
                        )
                        remaining -= entry.steps
                        entries.removeAt(0)
                        // Saved at once, so a later call that throws leaves no deleted entry here.
                        ledger.save(entries)
                    } else {
                        // Same client record id with a higher version replaces the stored record.
                        val reduced = StepEntry(
                            entry.startMillis,
                            entry.endMillis,
                            entry.steps - remaining,
                            entry.clientRecordId,
                            entry.recordId,
                            entry.version + 1L
                        )
                        // If this insert throws, entries[0] is not yet replaced and the save below
                        // is skipped, so the stored ledger still holds the unshrunk entry.
                        client().insertRecords(listOf(makeRecord(reduced)))
                        log.add(
                            "調整紀錄 ${clock(entry.startMillis)}–${clock(entry.endMillis)}" +
                                "：${entry.steps} → ${reduced.steps} 步"
                        )
                        entries[0] = reduced
                        remaining = 0
                    }
                }
                // Persists the shrunk entry; saves after each deletion have already covered
                // whole-entry removals.
                ledger.save(entries)

                // remaining stays above zero only if the entries ran out before the rollback was
                // used up.
                val actual = wantRollback - remaining
                val after = totalOrNull()
                log.add("回退完成 $actual 步，${totalText(after)}")
                actual
            }
        }
    }

    /**
     * Unlike adding and subtracting, this does not run the day reset first, so it removes every
     * ledger entry whatever its date.
     */
    fun clearAllManagedSteps(callback: Callback<Int>) {
        runAsync(callback) {
            mutationMutex.withLock {
                val entries = ledger.load()
                if (entries.isEmpty()) {
                    return@withLock 0
                }

                // Entries with a client record id are deleted by that id. The system id is used
                // only for entries that lack one, so no record is named twice. Entries with
                // neither id are simply dropped from the ledger.
                val recordIds = entries
                    .filter { it.clientRecordId.isEmpty() && it.recordId.isNotEmpty() }
                    .map { it.recordId }
                val clientRecordIds = entries
                    .map { it.clientRecordId }
                    .filter { it.isNotEmpty() }
                if (recordIds.isNotEmpty() || clientRecordIds.isNotEmpty()) {
                    client().deleteRecords(StepsRecord::class, recordIds, clientRecordIds)
                }

                val total = entries.sumOf { it.steps }
                // The ledger is emptied only after deleteRecords returns. If the delete throws,
                // the error goes to onError and the ledger is unchanged.
                ledger.save(emptyList())
                log.add("清除本工具全部步數：${entries.size} 筆共 $total 步，${totalText(totalOrNull())}")
                total
            }
        }
    }

    fun resetForNewTaipeiDay(callback: Callback<Int>) {
        runAsync(callback) {
            mutationMutex.withLock {
                resetForNewTaipeiDayInternal()
            }
        }
    }

    /**
     * This does not take mutationMutex, so during a mutation it may see the total from before or
     * after the change. A null total becomes an IllegalStateException for onError.
     */
    fun readDailyTotal(callback: Callback<Int>) {
        runAsync(callback) {
            val total = totalOrNull()
                ?: throw IllegalStateException("Health Connect 無法讀取步數，詳情請看日誌")
            val message = totalText(total)
            if (message != lastTotalLog) {
                lastTotalLog = message
                log.add(message)
            }
            // Totals above Int.MAX_VALUE are clamped rather than wrapped.
            total.steps.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        }
    }

    /**
     * Runs on the caller's thread and uses device-local midnight, not Taipei midnight.
     */
    fun getManagedTotalToday(): Int {
        val startOfToday = LocalDate.now()
            .atStartOfDay(ZoneId.systemDefault())
            .toInstant()
            .toEpochMilli()
        return ledger.load()
            .filter { it.endMillis >= startOfToday }
            .sumOf { it.steps }
    }

    fun getManagedTotalAllTime(): Int = ledger.load().sumOf { it.steps }

    fun getEntries(): List<StepEntry> = ledger.load()

    /**
     * Every Health Connect call goes through here. The check throws IllegalStateException unless
     * the SDK is available, and runAsync turns that into onError.
     */
    private fun client(): HealthConnectClient {
        check(HealthConnectClient.getSdkStatus(appContext) == HealthConnectClient.SDK_AVAILABLE) {
            "Health Connect 尚未安裝或需要更新"
        }
        return HealthConnectClient.getOrCreate(appContext)
    }

    // The later of the Taipei and device-local midnights.
    private fun startOfToday(): Long {
        val taipeiStart = LocalDate.now(TAIPEI_ZONE)
            .atStartOfDay(TAIPEI_ZONE)
            .toInstant()
            .toEpochMilli()
        val deviceStart = LocalDate.now()
            .atStartOfDay(ZoneId.systemDefault())
            .toInstant()
            .toEpochMilli()
        // Worked example: on a device set to UTC at 02:00, Taipei midnight is 16:00 UTC the
        // previous day and device midnight is 00:00 UTC. 00:00 UTC is used, so the search stays
        // inside both calendar days.
        return maxOf(taipeiStart, deviceStart)
    }

    /**
     * The aggregate lets Health Connect apply its source priority and remove overlap, so it can be
     * less than the raw sum of records. It covers device-local midnight to now, and a missing
     * COUNT_TOTAL counts as 0.
     */
    private suspend fun aggregateToday(): DailyTotal {
        val start = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant()
        val result = client().aggregate(
            AggregateRequest(
                setOf(StepsRecord.COUNT_TOTAL),
                TimeRangeFilter.between(start, Instant.now())
            )
        )
        val total = result[StepsRecord.COUNT_TOTAL] ?: 0L
        val origins = result.dataOrigins.map { it.packageName }.toSet()
        return DailyTotal(total, origins)
    }

    /**
     * Returns null only when both the aggregate and the record-by-record read fail. Each failure
     * goes through logReadErrorOnce, so an error that keeps repeating is logged once.
     */
    private suspend fun totalOrNull(): DailyTotal? {
        try {
            return aggregateToday()
        } catch (error: Exception) {
            logReadErrorOnce("讀取總數失敗（加總查詢）：${DiagnosticLog.describe(error)}")
        }

        try {
            val start = LocalDate.now()
                .atStartOfDay(ZoneId.systemDefault())
                .toInstant()
                .toEpochMilli()
            val records = readRecords(start, System.currentTimeMillis())
            return DailyTotal(
                records.sumOf { it.count },
                records.map { it.metadata.dataOrigin.packageName }.toSet(),
                true
            )
        } catch (error: Exception) {
            logReadErrorOnce("讀取總數失敗（逐筆讀取）：${DiagnosticLog.describe(error)}")
            return null
        }
    }

    private fun totalText(total: DailyTotal?): String {
        if (total == null) {
            return "今日總數讀取失敗"
        }
        val suffix = if (total.approximate) "（逐筆加總，未扣除重疊）" else ""
        return "今日總數 ${total.steps}$suffix，計入來源：${originsText(total.origins)}"
    }

    private fun logReadErrorOnce(message: String) {
        if (message != lastReadErrorLog) {
            lastReadErrorLog = message
            log.add(message)
        }
    }

    /**
     * Reads pages of 1000 until a response carries no page token, so the list holds every steps
     * record in the range.
     */
    private suspend fun readRecords(start: Long, end: Long): List<StepsRecord> {
        val records = ArrayList<StepsRecord>()
        var pageToken: String? = null
        do {
            val response = client().readRecords(
                ReadRecordsRequest(
                    StepsRecord::class,
                    TimeRangeFilter.between(
                        Instant.ofEpochMilli(start),
                        Instant.ofEpochMilli(end)
                    ),
                    pageSize = 1000,
                    pageToken = pageToken
                )
            )
            records.addAll(response.records)
            pageToken = response.pageToken
        } while (pageToken != null)
        return records
    }

    private suspend fun chooseWindow(): Window {
        // Pulling now back by SAFETY_GAP_MS keeps every window ending at least a second before the
        // current time.
        val now = System.currentTimeMillis() - SAFETY_GAP_MS
        val dayStart = startOfToday()
        val busy = ArrayList<LongArray>()
        var otherRecords = 0
        var otherSteps = 0L
        try {
            val records = readRecords(dayStart, now)
            for (record in records) {
                busy.add(longArrayOf(record.startTime.toEpochMilli(), record.endTime.toEpochMilli()))
                if (record.metadata.dataOrigin.packageName != appContext.packageName) {
                    otherRecords += 1
                    otherSteps += record.count
                }
            }
        } catch (error: Exception) {
            log.add("讀取今日紀錄失敗，改用舊寫法：${DiagnosticLog.describe(error)}")
            // If today's records cannot be read, overlap is not checked at all and the placement
            // before the newest ledger entry is used.
            return fallbackWindow(now, "無法檢查重疊")
        }

        // Ledger entries for today are added as busy time too; they may repeat this app's records
        // already read above, which does not change the gaps.
        for (entry in ledger.load()) {
            if (isTodayInTaipei(entry.endMillis)) {
                busy.add(longArrayOf(entry.startMillis, entry.endMillis))
            }
        }
        log.add("今日其他來源紀錄 $otherRecords 筆共 $otherSteps 步")
        if (busy.size > 1) {
            busy.sortWith(WindowStartComparator())
        }

        // Collect the free intervals between today's start and now.
        val gaps = ArrayList<LongArray>()
        // cursor marks the end of everything covered so far; an interval starting beyond it opens
        // a gap. Worked example, in minutes from dayStart with now at 60: busy [10,20] and [15,30]
        // give the gaps [0,10] and [30,60].
        var cursor = dayStart
        for (interval in busy) {
            // Intervals ending at or before dayStart cannot shrink any gap, so they are skipped.
            if (interval[1] <= dayStart) {
                continue
            }
            if (interval[0] > cursor) {
                gaps.add(longArrayOf(cursor, minOf(interval[0], now)))
            }
            cursor = maxOf(cursor, interval[1])
            if (cursor >= now) {
                break
            }
        }
        if (cursor < now) {
            gaps.add(longArrayOf(cursor, now))
        }

        // Prefer the latest gap that fits a full-length entry.
        for (index in gaps.indices.reversed()) {
            val gap = gaps[index]
            // Each gap gives up a second at both ends. In the example, [30,60] becomes 30m+1s to
            // 60m-1s, which fits 15 minutes, so the window runs from 45m-1s to 60m-1s.
            val start = gap[0] + SAFETY_GAP_MS
            val end = gap[1] - SAFETY_GAP_MS
            if (end - start >= ENTRY_DURATION_MS) {
                return Window(end - ENTRY_DURATION_MS, end, "空白時段，不與其他紀錄重疊")
            }
        }

        // When no gap fits a full entry, the longest gap is used whole, less a second at each
        // side, if that leaves at least a minute. A 5-minute gap gives a window of 5 minutes minus
        // 2 seconds.
        val longest = gaps.maxByOrNull { it[1] - it[0] }
        val longestUsable = longest?.let { it[1] - it[0] - 2L * SAFETY_GAP_MS } ?: 0L
        if (longestUsable >= MIN_ENTRY_DURATION_MS && longest != null) {
            return Window(
                longest[0] + SAFETY_GAP_MS,
                longest[1] - SAFETY_GAP_MS,
                "空白時段較短，使用今天最長的空白"
            )
        }

        log.add("⚠ 今天找不到足夠的空白時段，這筆可能與其他來源重疊")
        return fallbackWindow(now, "沒有空白時段")
    }

    /**
     * Ends the window a second before the newest ledger entry when that entry started on today's
     * Taipei date, otherwise at now. It always spans ENTRY_DURATION_MS and ignores other sources;
     * a newest entry starting at 10:00:00 gives 09:44:59 to 09:59:59.
     */
    private fun fallbackWindow(now: Long, reason: String): Window {
        val entries = ledger.load()
        var end = now
        if (entries.isNotEmpty() && isTodayInTaipei(entries[0].startMillis)) {
            end = minOf(end, entries[0].startMillis - SAFETY_GAP_MS)
        }
        return Window(end - ENTRY_DURATION_MS, end, "舊寫法（$reason）")
    }

    private fun makeRecord(entry: StepEntry): StepsRecord {
        val start = Instant.ofEpochMilli(entry.startMillis)
        val end = Instant.ofEpochMilli(entry.endMillis)
        // Both ends take the device zone's offset at the start instant.
        val offset = ZoneId.systemDefault().rules.getOffset(start)
        return StepsRecord(
            start,
            offset,
            end,
            offset,
            entry.steps.toLong(),
            Metadata.autoRecorded(
                Device(
                    Device.TYPE_PHONE,
                    Build.MANUFACTURER,
                    Build.MODEL
                ),
                entry.clientRecordId,
                entry.version
            )
        )
    }

    /**
     * Clears the ledger when the stored Taipei day differs from today or any entry ended on
     * another Taipei day. An empty stored day, as on first use, does not count as a change.
     */
    private suspend fun resetForNewTaipeiDayInternal(): Int {
        val today = LocalDate.now(TAIPEI_ZONE).toString()
        val entries = ledger.load()
        val lastDay = ledger.getTaipeiDay()
        val hasOldEntries = entries.any { !isTodayInTaipei(it.endMillis) }
        val dateChanged = lastDay.isNotEmpty() && lastDay != today
        if (!dateChanged && !hasOldEntries) {
            ledger.setTaipeiDay(today)
            return 0
        }

        // If Health Connect is unavailable or the delete fails, the ledger is still emptied below,
        // so those records are no longer tracked for rollback.
        if (entries.isNotEmpty() &&
            HealthConnectClient.getSdkStatus(appContext) == HealthConnectClient.SDK_AVAILABLE
        ) {
            try {
                val clientRecordIds = entries
                    .map { it.clientRecordId }
                    .filter { it.isNotEmpty() }
                val recordIds = entries
                    .filter { it.clientRecordId.isEmpty() && it.recordId.isNotEmpty() }
                    .map { it.recordId }
                if (clientRecordIds.isNotEmpty() || recordIds.isNotEmpty()) {
                    client().deleteRecords(StepsRecord::class, recordIds, clientRecordIds)
                }
            } catch (error: Exception) {
                log.add("跨日清除舊紀錄失敗：${DiagnosticLog.describe(error)}")
            }
        }

        val removed = entries.sumOf { it.steps }
        ledger.save(emptyList())
        ledger.setTaipeiDay(today)
        log.add("跨日清除：前一天 ${entries.size} 筆共 $removed 步（$lastDay → $today）")
        return removed
    }

    /**
     * Compares calendar dates in Asia/Taipei, whatever the device zone is.
     */
    private fun isTodayInTaipei(epochMillis: Long): Boolean {
        return Instant.ofEpochMilli(epochMillis)
            .atZone(TAIPEI_ZONE)
            .toLocalDate() == LocalDate.now(TAIPEI_ZONE)
    }

    private fun logPermissionOnce(message: String) {
        if (message != lastPermissionLog) {
            lastPermissionLog = message
            log.add(message)
        }
    }

    private fun sdkStatusText(): String {
        return when (HealthConnectClient.getSdkStatus(appContext)) {
            HealthConnectClient.SDK_AVAILABLE -> "可使用"
            HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> "需要安裝或更新 Health Connect"
            else -> "此裝置不支援"
        }
    }

    private fun providerVersion(packageName: String): String {
        return try {
            // Any lookup failure, not only a missing package, yields the not-installed text.
            val info = appContext.packageManager.getPackageInfo(packageName, 0)
            "$packageName v${info.versionName}"
        } catch (error: Exception) {
            "$packageName 未安裝"
        }
    }

    private fun originsText(origins: Set<String>): String {
        if (origins.isEmpty()) {
            return "無"
        }
        // Sorting makes the same set always produce the same text, so the last-message checks can
        // suppress repeats. This app's own package is shown under its display name.
        return origins.sorted().joinToString("、") { origin ->
            if (origin == appContext.packageName) "PikWalk" else origin
        }
    }

    private fun clock(epochMillis: Long): String {
        // A new formatter per call means concurrent coroutines never share a SimpleDateFormat.
        // Times always print in Taipei time.
        val format = SimpleDateFormat("HH:mm:ss", Locale.TAIWAN)
        format.timeZone = TimeZone.getTimeZone(TAIPEI_ZONE)
        return format.format(Date(epochMillis))
    }

    /**
     * The block runs on an IO thread; runAsyncBody delivers the callback on the main thread.
     * Exceptions from block, including the check in client(), go to onError. SupervisorJob keeps
     * one failed call from cancelling the others.
     */
    private fun <T> runAsync(callback: Callback<T>, block: suspend () -> T) {
        scope.launch {
            runAsyncBody(block, callback)
        }
    }

    private companion object {
        const val PROVIDER_PACKAGE = "com.google.android.apps.healthdata"
        val TAIPEI_ZONE: ZoneId = ZoneId.of("Asia/Taipei")
        /**
         * A full entry spans 15 minutes, a shortened one needs at least 1 minute, and 1 second of
         * clearance is kept from neighbouring records and from now.
         */
        val ENTRY_DURATION_MS = TimeUnit.MINUTES.toMillis(15)
        val MIN_ENTRY_DURATION_MS = TimeUnit.MINUTES.toMillis(1)
        val SAFETY_GAP_MS = TimeUnit.SECONDS.toMillis(1)
    }
}
