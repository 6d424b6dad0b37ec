/*
 * Stand-in for the core SDK's SolarEngineManager: an A/B test shunt is recorded as the host
 * would send it, as an event through RecordEventUtil.
 */
package com.reyun.solar.engine;

import com.reyun.solar.engine.utils.store.RecordEventUtil;

import org.json.JSONException;
import org.json.JSONObject;

public final class SolarEngineManager {
    public static final class ClassHolder {
        public static final SolarEngineManager INSTANCE = new SolarEngineManager();
    }

    public static SolarEngineManager getInstance() {
        return ClassHolder.INSTANCE;
    }

    private SolarEngineManager() {
    }

    public void trackABtestShunt(String groupId, String entityId, int status) {
        try {
            RecordEventUtil.record(new JSONObject().put("event", "ab_test_shunt")
                    .put("group_id", groupId).put("entity_id", entityId).put("status", status));
        } catch (JSONException e) {
            Global.getInstance().getLogger().logError(e);
        }
    }
}
