/*
 * Stores the list of step entries as a single JSON array string in private SharedPreferences,
 * along with a separate day string. load parses the whole array and save replaces it in one write.
 * Each call is synchronized on its own, so nothing locks a load and a later save together.
 */
package com.raltenex.fitbridge;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

final class StepLedger {
    private static final String PREFS = "fit_step_ledger";
    private static final String KEY_ENTRIES = "entries";
    private static final String KEY_TAIPEI_DAY = "taipei_day";
    private final SharedPreferences preferences;

    StepLedger(Context context) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    synchronized List<StepEntry> load() {
        List<StepEntry> entries = new ArrayList<>();
        String json = preferences.getString(KEY_ENTRIES, "[]");
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) entries.add(StepEntry.fromJson(array.getJSONObject(i)));
        } catch (JSONException e) {
            // Unparseable data is removed from storage; any entries parsed before the failure are
            // still returned.
            preferences.edit().remove(KEY_ENTRIES).apply();
        }
        return entries;
    }

    synchronized void save(List<StepEntry> entries) {
        JSONArray array = new JSONArray();
        try {
            for (StepEntry entry : entries) array.put(entry.toJson());
            // apply writes in the background; if conversion fails, nothing is written and the
            // stored array is kept.
            preferences.edit().putString(KEY_ENTRIES, array.toString()).apply();
        } catch (JSONException ignored) {
            // 本機 JSON 不應該轉換失敗；若真的發生，拒絕覆寫以保護原有記錄。
        }
    }

    synchronized String getTaipeiDay() {
        return preferences.getString(KEY_TAIPEI_DAY, "");
    }

    synchronized void setTaipeiDay(String day) {
        preferences.edit().putString(KEY_TAIPEI_DAY, day).apply();
    }
}
