package com.reyun.remote.config;

import static org.junit.Assert.assertTrue;

import com.reyun.solar.engine.Global;
import com.reyun.solar.engine.config.RemoteConfig;
import com.reyun.solar.engine.db.SeDbManager;
import com.reyun.solar.engine.utils.store.RecordEventUtil;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import server.RemoteConfigServer;

/**
 * Plays the core SDK's part in the tests: the host values, with the settings pointing at the
 * remote config server stand-in on this machine. The module's singletons live on from test to
 * test, so each test starts from the same host state.
 */
final class TestHost {
    static RemoteConfigServer server;

    static RemoteConfigServer start(String appKey, int tcpPort) throws Exception {
        // Created only on the first call, so later calls' tcpPort is ignored: the first test in a
        // JVM fixes it.
        if (server == null) {
            server = new RemoteConfigServer("stubs/rules.json", 0, tcpPort);
        }
        Global global = Global.getInstance();
        global.context = RuntimeEnvironment.getApplication();
        global.appKey = appKey;
        global.customDomain = null;
        // A fresh RemoteConfig drops any mergeType and custom ID properties set by earlier tests.
        global.remoteConfig = new RemoteConfig();
        Global.SettingInfo settings = global.getSettingInfo();
        settings.ruleDomain = server.ruleDomain();
        settings.tcpRuleDomain = "127.0.0.1";
        settings.enableTcp = 0;
        settings.ruleTimeout = 5;
        settings.tcpTimeout = 5;
        // Both flags are reset because rcInitialize and the TCP fallback leave them changed.
        RCGlobal.getInstance().isSupportRc = false;
        RCGlobal.getInstance().isRemoteCanUseTcp = true;
        SeDbManager.getInstance().rcRemoveAll();
        RemoteConfigManager.getInstance().setRemoteDefaultConfig(new JSONArray());
        RemoteConfigManager.getInstance().setRemoteConfigUserProperties(new JSONObject());
        RemoteConfigManager.getInstance().setRemoteConfigEventProperties(new JSONObject());
        RecordEventUtil.EVENTS.clear();
        return server;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 polls 50 ms apart, about 10 seconds, then one last check that fails the test
        // if the condition is still false.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** What the callback handed to the call gets. */
    static <V> V answer(Consumer<CompletableFuture<V>> call) throws Exception {
        // The call completes the future from its callback. get throws TimeoutException if that
        // hasn't happened within 20 seconds.
        CompletableFuture<V> future = new CompletableFuture<>();
        call.accept(future);
        return future.get(20, TimeUnit.SECONDS);
    }

    static List<JSONObject> events(int recordType) {
        return RecordEventUtil.EVENTS.stream().filter(e -> e.optInt("record_type") == recordType)
                .collect(Collectors.toList());
    }
}
