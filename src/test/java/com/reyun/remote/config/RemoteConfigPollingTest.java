/*
 * With an interval of 3600 but a min and max range of 1 and 2, the test expects at least three
 * server answers within await's roughly ten seconds. That shows the polling interval is held
 * within the range.
 */
package com.reyun.remote.config;

import com.reyun.solar.engine.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.RemoteConfigServer;

/**
 * Job 10, in a JVM of its own: the polling timer can't be stopped.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigPollingTest {
    @Test
    public void pollingFetchesAtTheIntervalHeldWithinTheRange() throws Exception {
        RemoteConfigServer server = TestHost.start("demo_app_key", -1);
        Global.SettingInfo settings = Global.getInstance().getSettingInfo();
        settings.ruleInterval = 3600;
        settings.rulePolingMinRange = 1;
        settings.rulePolingMaxRange = 2;
        RemoteConfigManager.getInstance().rcInitialize();

        TestHost.await(() -> server.answered.get() >= 3);
    }
}
