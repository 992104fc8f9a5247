// Stand-in for the Facebook SDK's com.facebook.FacebookSdk: initialisation state only.
package com.facebook;

/**
 * Not initialised at start: the app configures no Facebook app id for an automatic start-up
 * initialisation, so the SDK is initialised when the code asks for it.
 */
public final class FacebookSdk {
    private static boolean initialized;

    private FacebookSdk() {
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void fullyInitialize() {
        initialized = true;
    }
}
