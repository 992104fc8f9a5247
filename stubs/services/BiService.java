// Stand-in for the BI (analytics) service behind com.dalmevia.kds.mbi, which can't be had here: it
// only records that it was started and with which advertising id, and logs for which app.
package services;

/**
 * The BI session of this process.
 */
public final class BiService {
    private static String adId;

    private BiService() {
    }

    public static synchronized void init(String app, String advertisingId) {
        adId = advertisingId;
        System.out.println("BI service: started for app " + app + " with advertising id " + advertisingId);
    }

    public static synchronized String adId() {
        return adId;
    }
}
