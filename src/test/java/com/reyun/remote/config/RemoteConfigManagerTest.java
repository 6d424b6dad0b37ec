/*
 * Covers reads that never need the server. TestHost.start resets the host under an app key without
 * rules, and defaults and a stored answer are seeded directly. The assertions check what fastFetch
 * returns before and after initialize, that a later null default list leaves the earlier one in
 * place, and that mismatched types fall back. They also check when a new app version swaps the
 * cache for the stored answer.
 */
package com.reyun.remote.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.reyun.solar.engine.Global;
import com.reyun.solar.engine.config.RemoteConfig;
import com.reyun.solar.engine.db.RemoteConfigInfo;
import com.reyun.solar.engine.db.SeDbManager;
import com.reyun.solar.engine.utils.store.RecordEventUtil;
import com.reyun.solar.engine.utils.store.SPUtils;

import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The reads from the cache and the defaults (jobs 2, 3, 5, 6 and 11). The app key has no rules on
 * the server stand-in, so the fetch that rcInitialize starts stores nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigManagerTest {
    /**
     * Six entries. wrong_int pairs type 2, which lives uses with a number, with a string, and
     * wrong_type uses code 7, which nothing else uses. The tests expect only the other four to be
     * kept.
     */
    private static final String DEFAULTS = "[{\"name\":\"title\",\"type\":1,\"value\":\"default title\"},"
            + "{\"name\":\"lives\",\"type\":2,\"value\":3},{\"name\":\"sound\",\"type\":3,\"value\":true},"
            + "{\"name\":\"layout\",\"type\":4,\"value\":{\"columns\":2}},"
            + "{\"name\":\"wrong_int\",\"type\":2,\"value\":\"3\"},{\"name\":\"wrong_type\",\"type\":7,\"value\":\"x\"}]";
    /**
     * A server answer as SPUtils would hold it. title overrides the default, and only color
     * carries the status and subject fields.
     */
    private static final String STORED_ANSWER = "{\"_combination_id\":\"c1\",\"params\":["
            + "{\"name\":\"title\",\"type\":1,\"value\":\"server title\",\"from\":1,\"group_id\":\"1\",\"entity_id\":\"11\"},"
            + "{\"name\":\"color\",\"type\":1,\"value\":\"green\",\"from\":2,\"group_id\":\"2\",\"entity_id\":\"21\","
            + "\"status\":1,\"subject_name\":\"color_test\",\"subject_value\":\"b\"}]}";
    private final RemoteConfigManager manager = RemoteConfigManager.getInstance();

    @Before
    public void setUp() throws Exception {
        TestHost.start("app_without_rules", -1);
    }

    @Test
    public void beforeInitializeReadsAnswerNullAndFetchesNobody() throws Exception {
        manager.setRemoteDefaultConfig(new JSONArray(DEFAULTS));
        // Before rcInitialize, reads give null or the given fallback. One shared future catches a
        // call from any of the three callbacks.
        assertNull(manager.fastFetchRemoteConfig("title"));
        assertEquals("given", manager.fastFetchRemoteConfig("title", "given"));
        assertNull(manager.fastFetchRemoteConfig());
        CompletableFuture<Object> callback = new CompletableFuture<>();
        manager.asyncFetchRemoteConfig("title", callback::complete);
        manager.asyncFetchRemoteConfig("title", "given", callback::complete);
        manager.asyncFetchRemoteConfig(callback::complete);
        assertFalse(callback.isDone());
    }

    @Test
    public void defaultsKeepWellTypedEntriesAndAnswerTheReads() throws Exception {
        manager.setRemoteDefaultConfig(new JSONArray(DEFAULTS));
        // The null list must be rejected, leaving the six-entry defaults set just before.
        manager.setRemoteDefaultConfig(null);
        manager.rcInitialize();

        assertEquals("default title", manager.fastFetchRemoteConfig("title"));
        // The default's type selects the read: 0 makes this an Integer read.
        assertEquals(3, manager.fastFetchRemoteConfig("lives", 0).intValue());
        assertNull(manager.fastFetchRemoteConfig("wrong_int"));
        assertEquals("given", manager.fastFetchRemoteConfig("wrong_type", "given"));
        JSONObject all = manager.fastFetchRemoteConfig();
        assertEquals(4, all.length());
        assertEquals(true, all.get("sound"));
        assertEquals(2, all.getJSONObject("layout").getInt("columns"));
        // The earliest 20027 event carries title, the first name read in this test.
        assertEquals("title", TestHost.events(20027).get(0).getString("param_key"));
        // a stored value of another type than the given default's: the default answers
        assertEquals(0, manager.fastFetchRemoteConfig("title", 0).intValue());
    }

    @Test
    public void newAppVersionWithUserMergeRestoresTheStoredAnswer() throws Exception {
        // WITH_USER, plus a stored version_name of 0.0.1 taken as a different app version, makes
        // rcInitialize clear the table and restore the stored answer.
        Global.getInstance().getRemoteConfig().mergeType = RemoteConfig.MergeType.WITH_USER;
        SPUtils.putString("version_name", "0.0.1");
        SPUtils.putString("reciever_result", STORED_ANSWER);
        SeDbManager.getInstance().rcServerInsert(staleRow());
        manager.setRemoteDefaultConfig(new JSONArray(DEFAULTS));
        manager.rcInitialize();

        assertNull(SeDbManager.getInstance().findOne("stale"));
        assertEquals("server title", manager.fastFetchRemoteConfig("title"));
        assertEquals("server title", manager.fastFetchRemoteConfig().getString("title"));
        // Restored values beat both the defaults and a given fallback: red loses to green.
        assertEquals("green", manager.fastFetchRemoteConfig("color", "red"));
        assertEquals("green", manager.fastFetchRemoteConfig("color"));
        // Only one event is expected even though color is read twice.
        assertEquals(1, RecordEventUtil.EVENTS.stream().filter(e -> e.has("event")).count());

        // the same app version again: the cache stays
        SeDbManager.getInstance().rcServerInsert(staleRow());
        manager.rcInitialize();
        assertNotNull(SeDbManager.getInstance().findOne("stale"));
    }

    /**
     * A row under a name that no answer or default uses, so its survival shows only whether
     * initialize cleared the table.
     */
    private static RemoteConfigInfo staleRow() {
        RemoteConfigInfo info = new RemoteConfigInfo();
        info.name = "stale";
        info.value = "old";
        info.data_status = 2;
        return info;
    }
}
