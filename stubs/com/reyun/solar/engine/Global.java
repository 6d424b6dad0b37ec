/*
 * Stand-in for the core SDK (com.reyun.solar.engine), the host that loads the remote config
 * module. It holds what the host would hand the module: the context, the app key, the settings,
 * the user and device info, the custom domain and a logger that prints each line.
 */
package com.reyun.solar.engine;

import android.content.Context;

import com.reyun.solar.engine.config.RemoteConfig;

public final class Global {
    public volatile Context context;
    public volatile String appKey;
    public volatile String sessionId;
    public volatile RemoteConfig remoteConfig = new RemoteConfig();
    public final SettingInfo settingInfo = new SettingInfo();
    public final UserInfo userInfo = new UserInfo();
    public final DeviceInfo deviceInfo = new DeviceInfo();
    /** Null when the host has no custom domain. */
    public volatile CustomDomain customDomain;
    private final Logger logger = new Logger();

    public static final class ClassHolder {
        public static final Global INSTANCE = new Global();
    }

    public static Global getInstance() {
        return ClassHolder.INSTANCE;
    }

    private Global() {
    }

    public Context getContext() {
        return context;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getSessionId() {
        return sessionId;
    }

    public RemoteConfig getRemoteConfig() {
        return remoteConfig;
    }

    public SettingInfo getSettingInfo() {
        return settingInfo;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public boolean customdomainAvailable() {
        return customDomain != null;
    }

    public CustomDomain getCustomDomain() {
        return customDomain;
    }

    public Logger getLogger() {
        return logger;
    }

    /** The server settings; times are in seconds, 0 means "not set". */
    public static final class SettingInfo {
        public volatile long ruleInterval;
        public volatile long rulePolingMinRange;
        public volatile long rulePolingMaxRange;
        public volatile int enableTcp;
        public volatile String tcpRuleDomain;
        public volatile int tcpTimeout;
        public volatile String ruleDomain;
        public volatile int ruleTimeout;
        public volatile int ruleRetryTimes;
    }

    public static final class UserInfo {
        public volatile String accountID;
        public volatile String visitorID;
        public volatile String gaid;
        public volatile String channel;
        public volatile String distinctId;
        public volatile Integer distinctIdType;

        public String getAccountID() {
            return accountID;
        }

        public String getVisitorID() {
            return visitorID;
        }

        public String getGaid() {
            return gaid;
        }

        public String getChannel() {
            return channel;
        }
    }

    public static final class DeviceInfo {
        public volatile String uuid;

        public String getUUID() {
            return uuid;
        }
    }

    public static final class CustomDomain {
        public final String ruleHost;
        public final String tcpRuleHost;

        public CustomDomain(String ruleHost, String tcpRuleHost) {
            this.ruleHost = ruleHost;
            this.tcpRuleHost = tcpRuleHost;
        }

        public String getRuleHost() {
            return ruleHost;
        }

        public String getTcpRuleHost() {
            return tcpRuleHost;
        }
    }

    public static final class Logger {
        public void logDebug(String tag, String msg) {
            System.out.println("D/" + tag + ": " + msg);
        }

        public void logError(String tag, String msg) {
            System.out.println("E/" + tag + ": " + msg);
        }

        public void logError(Throwable throwable) {
            System.out.println("E/SolarEngineSDK: " + throwable);
        }
    }
}
