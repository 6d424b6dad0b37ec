package com.reyun.remote.config.api;

import com.reyun.solar.engine.Global;

/**
 * Where the remote config server is when the settings name no ruleDomain / tcpRuleDomain.
 */
public final class DomainNameConfig {
    /**
     * A placeholder host, not a real service: runs point the settings at their own server.
     */
    public static final String DEFAULT_REMOTE_CONFIG_HOST = "remote-config.invalid";
    public static final String REMOTE_CONFIG_PATH = "/rule/config/get";

    public static String getRemoteConfigServiceUrl() {
        if (Global.getInstance().customdomainAvailable()) {
            return Global.getInstance().getCustomDomain().getRuleHost() + REMOTE_CONFIG_PATH;
        }
        return "https://" + DEFAULT_REMOTE_CONFIG_HOST + REMOTE_CONFIG_PATH;
    }

    public static String getRemoteConfigServiceHost() {
        if (Global.getInstance().customdomainAvailable()) {
            return Global.getInstance().getCustomDomain().getTcpRuleHost();
        }
        return DEFAULT_REMOTE_CONFIG_HOST;
    }
}
