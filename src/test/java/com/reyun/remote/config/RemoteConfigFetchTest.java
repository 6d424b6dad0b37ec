package com.reyun.remote.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.reyun.remote.config.api.GetRemoteConfigService;
import com.reyun.solar.engine.Global;
import com.reyun.solar.engine.utils.store.SPUtils;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.RemoteConfigServer;

/**
 * The fetch jobs (1, 4, 7, 8, 9) against the server stand-in, with its TCP listener on port 80.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigFetchTest {
    /**
     * A process-wide singleton, so whatever one test changes persists into the next unless
     * TestHost.start resets it.
     */
    private final RemoteConfigManager manager = RemoteConfigManager.getInstance();
    private RemoteConfigServer server;

    @Before
    public void setUp() throws Exception {
        server = TestHost.start("demo_app_key", 80);
        manager.setRemoteDefaultConfig(new JSONArray("[{\"name\":\"theme\",\"type\":1,\"value\":\"light\"}]"));
    }

    @Test
    public void initializeStoresTheFirstAnswer() throws Exception {
        manager.rcInitialize();
        // The fetch that rcInitialize starts finishes later. The test polls until the experiment
        // group list is persisted and takes that as the sign the answer was stored.
        TestHost.await(() -> !SPUtils.getString("experiments_group_id_list").isEmpty());

        assertEquals("Hello from the server", manager.fastFetchRemoteConfig("welcome_text"));
        // theme comes only from the default seeded in setUp. vip_offer reads null because the
        // properties TestHost set are empty.
        assertEquals("light", manager.fastFetchRemoteConfig("theme"));
        assertNull(manager.fastFetchRemoteConfig("vip_offer"));
        assertFalse(SPUtils.getString("combination_id").isEmpty());
        assertTrue(SPUtils.getString("reciever_result").contains("Hello from the server"));
        // The raw answer and both group ID lists are expected to be persisted alongside the
        // values.
        assertEquals("101,102", SPUtils.getString("group_id_list"));
        assertEquals("201", SPUtils.getString("experiments_group_id_list"));
    }

    @Test
    public void targetedValuesFollowTheProperties() throws Exception {
        manager.rcInitialize();
        // The properties change after rcInitialize, so the fetch below must send the new ones. Its
        // answer then also serves the synchronous event_banner read.
        manager.setRemoteConfigUserProperties(new JSONObject("{\"level\":\"vip\"}"));
        manager.setRemoteConfigEventProperties(new JSONObject("{\"scene\":\"shop\"}"));

        assertEquals("double coins", TestHost.answer(f -> manager.asyncFetchRemoteConfig("vip_offer", f::complete)));
        assertEquals("spring sale", manager.fastFetchRemoteConfig("event_banner"));
    }

    @Test
    public void asyncFetchesAnswerTheFreshValues() throws Exception {
        manager.rcInitialize();

        assertEquals("Hello from the server", TestHost.answer(f -> manager.asyncFetchRemoteConfig("welcome_text", f::complete)));
        // The server's 30 beats the fallback "1". For a name the server lacks, the callback
        // receives the fallback "given".
        String maxLevel = TestHost.<String>answer(f -> manager.asyncFetchRemoteConfig("max_level", "1", f::complete));
        assertEquals("30", maxLevel);
        String absent = TestHost.<String>answer(f -> manager.asyncFetchRemoteConfig("absent", "given", f::complete));
        assertEquals("given", absent);
        // The no-name fetch answers one JSONObject that mixes server values with the seeded
        // default theme.
        JSONObject all = TestHost.answer(f -> manager.asyncFetchRemoteConfig(f::complete));
        assertEquals("green", all.getString("button_color"));
        assertEquals("light", all.getString("theme"));
    }

    @Test
    public void withoutNetworkTheCacheAnswersAtOnce() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the fetch must not reach the server: the answered counter stays
        // put, and only defaults answer, so welcome_text is null.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        int answered = server.answered.get();
        manager.rcInitialize();

        assertEquals("light", TestHost.answer(f -> manager.asyncFetchRemoteConfig("theme", f::complete)));
        assertNull(TestHost.answer(f -> manager.asyncFetchRemoteConfig("welcome_text", f::complete)));
        assertEquals(answered, server.answered.get());
    }

    @Test
    public void aFailingServerIsRetriedThenTheCacheAnswers() throws Exception {
        // An unknown path makes each HTTP request fail. The theme fetch still gets the default
        // light rather than its fallback dark, and its timing event reports two retries.
        Global.getInstance().getSettingInfo().ruleDomain = server.ruleDomain() + "/unknown";
        manager.rcInitialize();

        String theme = TestHost.<String>answer(f -> manager.asyncFetchRemoteConfig("theme", "dark", f::complete));
        assertEquals("light", theme);
        assertEquals(2, TestHost.events(20027).stream().filter(e -> "theme".equals(e.optString("param_key")))
                .findFirst().get().getInt("retry_count"));
        // Waits for exactly two 20003 events, the count these failures are expected to leave.
        TestHost.await(() -> TestHost.events(20003).size() == 2);
    }

    @Test
    public void aRetryThatSucceedsLeavesTheNextFetchItsWholeRetryBudget() throws Exception {
        // answers its second request only
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the OS pick a free port on the loopback address.
        HttpServer flaky = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        flaky.createContext("/", exchange -> {
            byte[] reply = "{\"data\":{\"_combination_id\":\"c1\",\"params\":[]}}".getBytes(StandardCharsets.UTF_8);
            // Only the second request gets 200. Its reply has no params, so theme keeps its
            // default.
            exchange.sendResponseHeaders(requests.incrementAndGet() == 2 ? 200 : 500, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        flaky.start();
        Global.getInstance().getSettingInfo().ruleDomain = "http://127.0.0.1:" + flaky.getAddress().getPort();
        // The service is built directly, with no rcInitialize, so the manager's enable flag plays
        // no part here.
        GetRemoteConfigService service = new GetRemoteConfigService();

        assertEquals("light", TestHost.answer(f -> service.requestRemoteConfig("theme", f::complete)));
        assertEquals("light", TestHost.answer(f -> service.requestRemoteConfig("theme", f::complete)));
        // The first call sends request 1 (500) and its retry, request 2 (200): two requests. The
        // second call sends requests 3, 4 and 5, all 500, one attempt plus two retries, before the
        // cache answers light. Five in all shows the retry count started again after the success;
        // a carried-over count would stop sooner.
        assertEquals(5, requests.get());
        flaky.stop(0);
    }

    @Test
    public void tcpAnswersAndItsThirdErrorSwitchesToHttps() throws Exception {
        Global.SettingInfo settings = Global.getInstance().getSettingInfo();
        // enableTcp = 1 turns TCP on. The first fetch must travel over TCP and leave the TCP flag
        // set.
        settings.enableTcp = 1;
        manager.rcInitialize();

        assertEquals("Hello from the server", TestHost.answer(f -> manager.asyncFetchRemoteConfig("welcome_text", f::complete)));
        assertEquals("tcp", lastRequestType("welcome_text"));
        assertTrue(RCGlobal.getInstance().isRemoteCanUseTcp);

        // TCP requests to this host are expected to fail. Per the test name, the third failure
        // sends the fetch over https and clears isRemoteCanUseTcp for good.
        settings.tcpRuleDomain = "127.0.0.2";
        String theme = TestHost.<String>answer(f -> manager.asyncFetchRemoteConfig("theme", "dark", f::complete));
        assertEquals("light", theme);
        assertEquals("https", lastRequestType("theme"));
        assertFalse(RCGlobal.getInstance().isRemoteCanUseTcp);
    }

    @Test
    public void aCustomDomainWithoutTcpHostGoesOverHttps() throws Exception {
        Global.getInstance().getSettingInfo().enableTcp = 1;
        // A custom domain overrides the settings. Its null TCP host leaves DomainNameConfig no TCP
        // target, so despite enableTcp the request goes over https.
        Global.getInstance().customDomain = new Global.CustomDomain(server.ruleDomain(), null);
        manager.rcInitialize();

        assertEquals("Hello from the server", TestHost.answer(f -> manager.asyncFetchRemoteConfig("welcome_text", f::complete)));
        assertEquals("https", lastRequestType("welcome_text"));
    }

    /**
     * Scans the 20027 events from the end, so the newest one for paramKey wins. Gives null when
     * none matches.
     */
    private static String lastRequestType(String paramKey) {
        List<JSONObject> costs = TestHost.events(20027);
        for (int i = costs.size() - 1; i >= 0; i--) {
            if (paramKey.equals(costs.get(i).optString("param_key"))) {
                return costs.get(i).optString("request_type");
            }
        }
        return null;
    }
}
