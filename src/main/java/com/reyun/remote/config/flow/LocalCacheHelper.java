package com.reyun.remote.config.flow;

import com.reyun.solar.engine.db.RemoteConfigInfo;
import com.reyun.solar.engine.db.SeDbManager;
import com.reyun.solar.engine.utils.Objects;

import java.util.List;

/**
 * Writes a fresh server answer into the remote config cache.
 */
public final class LocalCacheHelper {
    public static final String TAG = "SolarEngineSDK.LocalCacheHelper";

    public static final class ClassHolder {
        public static final LocalCacheHelper INSTANCE = new LocalCacheHelper();
    }

    public static LocalCacheHelper getInstance() {
        return ClassHolder.INSTANCE;
    }

    private LocalCacheHelper() {
    }

    /**
     * Each fresh entry replaces the stored entry of the same name; entries of other names stay.
     */
    public void mergeWithLocalCacheNormally(List<RemoteConfigInfo> receiverInfos) {
        for (RemoteConfigInfo info : receiverInfos) {
            if (Objects.isNotNull(info)) {
                SeDbManager.getInstance().rcServerInsert(info);
            }
        }
    }
}
