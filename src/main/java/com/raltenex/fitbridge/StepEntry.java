/*
 * Holds one step record: its time range in milliseconds, step count, client and Health Connect
 * record ids, and a version, with conversion to and from JSON for storage.
 */
package com.raltenex.fitbridge;

import org.json.JSONException;
import org.json.JSONObject;

public final class StepEntry {
    long startMillis, endMillis;
    int steps;
    String clientRecordId, recordId;
    long version;

    StepEntry(long start, long end, int steps, String clientId, String recordId, long version) {
        this.startMillis = start;
        this.endMillis = end;
        this.steps = steps;
        this.clientRecordId = clientId;
        this.recordId = recordId;
        this.version = version;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("start", startMillis).put("end", endMillis).put("steps", steps)
                .put("clientRecordId", clientRecordId).put("recordId", recordId).put("version", version);
    }

    static StepEntry fromJson(JSONObject json) throws JSONException {
        // Only start, end and steps are required. A missing id becomes an empty string and a
        // missing version becomes 1, so entries saved without these fields still load.
        return new StepEntry(json.getLong("start"), json.getLong("end"), json.getInt("steps"),
                json.optString("clientRecordId", ""), json.optString("recordId", ""), json.optLong("version", 1));
    }
}
