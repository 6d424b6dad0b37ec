/*
 * Stand-in for the core SDK's database: the remote config rows (one per name) and the A/B test
 * shunts already reported, held in memory for the life of the process.
 */
package com.reyun.solar.engine.db;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SeDbManager {
    private final Map<String, RemoteConfigInfo> remoteConfigInfos = new LinkedHashMap<>();
    private final Set<List<String>> shunts = new HashSet<>();

    public static final class ClassHolder {
        public static final SeDbManager INSTANCE = new SeDbManager();
    }

    public static SeDbManager getInstance() {
        return ClassHolder.INSTANCE;
    }

    private SeDbManager() {
    }

    public synchronized List<RemoteConfigInfo> findRemoteConfigInfos() {
        return new ArrayList<>(remoteConfigInfos.values());
    }

    public synchronized RemoteConfigInfo findOne(String name) {
        return remoteConfigInfos.get(name);
    }

    /** Replaces the row of the same name. */
    public synchronized void rcServerInsert(RemoteConfigInfo info) {
        remoteConfigInfos.put(info.name, info);
    }

    public synchronized void rcRemoveAll() {
        remoteConfigInfos.clear();
    }

    public synchronized boolean isReportShuntEvent(String subjectValue, String groupId, String entityId, String appKey) {
        return shunts.contains(List.of(subjectValue, groupId, entityId, appKey));
    }

    public synchronized void insertShunt(String subjectValue, String groupId, String entityId, String appKey) {
        shunts.add(List.of(subjectValue, groupId, entityId, appKey));
    }
}
