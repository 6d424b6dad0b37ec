/*
 * Walks the public flow in its required order. The defaults and targeting properties are set
 * before rcInitialize. Three asynchronous fetches then run at once, and a latch holds the test
 * thread until their callbacks arrive. Last come synchronous reads, printed against whatever the
 * fetches left in the cache.
 */
package com.reyun.remote.config;

import com.reyun.solar.engine.Global;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.RemoteConfigServer;

/**
 * The start: plays the core SDK's part (context, app key, settings pointing at the server
 * stand-in on this machine), then calls the module as an app would and prints each result.
 * Run it with: mvn -q test -Dtest=RemoteConfigExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigExample {
    @Test
    public void run() throws Exception {
        RemoteConfigServer server = new RemoteConfigServer("stubs/rules.json", 0, -1);
        Global.getInstance().context = RuntimeEnvironment.getApplication();
        Global.getInstance().appKey = "demo_app_key";
        Global.getInstance().getSettingInfo().ruleDomain = server.ruleDomain();

        RemoteConfigManager manager = RemoteConfigManager.getInstance();
        manager.setRemoteDefaultConfig(new JSONArray("[{\"name\":\"theme\",\"type\":1,\"value\":\"light\"},"
                + "{\"name\":\"sound\",\"type\":3,\"value\":true},{\"name\":\"welcome_text\",\"type\":1,\"value\":\"Hello\"}]"));
        manager.setRemoteConfigUserProperties(new JSONObject("{\"level\":\"vip\"}"));
        manager.setRemoteConfigEventProperties(new JSONObject("{\"scene\":\"home\"}"));
        manager.rcInitialize();

        // The count matches the three callbacks below, each of which counts down once.
        CountDownLatch answers = new CountDownLatch(3);
        manager.asyncFetchRemoteConfig("welcome_text", value -> {
            print("asyncFetchRemoteConfig(welcome_text)", value);
            answers.countDown();
        });
        // The second argument is the fallback. RemoteConfigFetchTest expects the callback to
        // receive it for a name the server lacks.
        manager.asyncFetchRemoteConfig("vip_offer", "none", value -> {
            print("asyncFetchRemoteConfig(vip_offer, none)", value);
            answers.countDown();
        });
        manager.asyncFetchRemoteConfig(all -> {
            print("asyncFetchRemoteConfig()", all);
            answers.countDown();
        });
        // await returns false after 30 seconds instead of throwing. Its result is ignored, so
        // missing callbacks only leave the reads below to print whatever is cached.
        answers.await(30, TimeUnit.SECONDS);

        // These reads come after the latch, so they run after the three fetches have answered.
        print("fastFetchRemoteConfig(button_color)", manager.fastFetchRemoteConfig("button_color"));
        print("fastFetchRemoteConfig(max_level, 10)", manager.fastFetchRemoteConfig("max_level", "10"));
        print("fastFetchRemoteConfig(event_banner, none)", manager.fastFetchRemoteConfig("event_banner", "none"));
        print("fastFetchRemoteConfig(sound)", manager.fastFetchRemoteConfig("sound"));
        print("fastFetchRemoteConfig()", manager.fastFetchRemoteConfig());
        server.stop();
    }

    private static void print(String call, Object result) {
        System.out.println("=> " + call + " = " + result);
    }
}
