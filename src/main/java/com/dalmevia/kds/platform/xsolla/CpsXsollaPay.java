/*
 * Gives CpsSdk one lazily created instance for setting up and driving Xsolla payment. Each method
 * passes its arguments unchanged to XsollaManager's single instance, so any state and call order
 * live there.
 */
package com.dalmevia.kds.platform.xsolla;

import android.app.Activity;

import com.dalmevia.kds.core.payment.FFProduct;
import com.dalmevia.kds.core.payment.GlobalPayListener;
import com.dalmevia.kds.platform.xsolla.core.XsollaManager;

import java.util.List;

/**
 * Xsolla payment for the .ru build, as CpsSdk sees it. Each call is handed to XsollaManager.
 */
public class CpsXsollaPay {

    /**
     * The holder class is loaded only on the first getInstance call, so the one instance is
     * created then, and JVM class initialization creates it once even across threads.
     */
    private static final class XsollaPayHolder {
        private static final CpsXsollaPay INSTANCE = new CpsXsollaPay();
    }

    private CpsXsollaPay() {
    }

    public static CpsXsollaPay getInstance() {
        return XsollaPayHolder.INSTANCE;
    }

    public void initXsollaPlay(Activity activity, GlobalPayListener paymentListener) {
        XsollaManager.getInstance().initXsollaPlay(activity, paymentListener);
    }

    public void enterGame() {
        XsollaManager.getInstance().enterGame();
    }

    public void queryProductDetails(List<String> productIds) {
        XsollaManager.getInstance().queryProductDetails(productIds);
    }

    public void pay(Activity activity, FFProduct product) {
        XsollaManager.getInstance().pay(activity, product);
    }
}
