package com.dalmevia.kds.mbi;

import android.content.Context;

import com.dalmevia.kds.core.config.CPSChannelConfig;
import com.dalmevia.kds.core.utils.FFDevice;
import com.dalmevia.kds.core.utils.LogUtil;

import services.BiService;

/**
 * Starts the BI service for the game, with the advertising id; CpsSdk.initMBI calls it once the id
 * is known.
 */
public class WalleBIManager {
    private static final String TAG = "WalleBIManager";
    private static WalleBIManager _INSTANCE;

    public static WalleBIManager getInstance() {
        if (_INSTANCE == null) {
            _INSTANCE = new WalleBIManager();
        }
        return _INSTANCE;
    }

    public void initMBI(Context context) {
        String adId = FFDevice.getGooglePlayAdId(context);
        LogUtil.d(TAG, "initMBI gaid=" + adId);
        BiService.init(CPSChannelConfig.getInstance().getGameId(), adId);
    }
}
