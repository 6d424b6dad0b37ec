/*
 * Stand-in for the core SDK's event recorder: each event is kept in a list and printed, as the
 * host would queue it for sending.
 */
package com.reyun.solar.engine.utils.store;

import com.reyun.solar.engine.Global;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class RecordEventUtil {
    public static final String TAG = "SolarEngineSDK.RecordEventUtil";
    /** Every event recorded, oldest first. */
    public static final List<JSONObject> EVENTS = new CopyOnWriteArrayList<>();

    public static void record(JSONObject event) {
        EVENTS.add(event);
        Global.getInstance().getLogger().logDebug(TAG, "event:" + event);
    }

    /** A log event of the SDK itself (record_type 200xx). */
    public static void composeRecordLogEvent(int recordType, String recordMsg, JSONObject data,
                                             String from, String method, int retryCount) {
        try {
            record(new JSONObject().put("record_type", recordType).put("record_msg", recordMsg)
                    .put("data", data).put("from", from).put("method", method).put("retry_count", retryCount));
        } catch (JSONException e) {
            Global.getInstance().getLogger().logError(e);
        }
    }

    /** A log event whose properties are already built, such as RCUtil's timing event. */
    public static void composeRecordLogEvent2(JSONObject properties) {
        record(properties);
    }
}
