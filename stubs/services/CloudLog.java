// Stand-in for the cloud-log service (CLS) and its log producer behind com.dalmevia.kds.tencentcls,
// which can't be had here: a producer set up with the CLS section's endpoint and keys takes logs
// for a topic and keeps them in memory, by topic, instead of sending them to the endpoint.
package services;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A log producer for one endpoint and key pair; what all producers received is kept per topic.
 */
public final class CloudLog {
    private static final String TAG = "CloudLog";
    private static final Map<String, List<String>> topics = new HashMap<>();

    private final String endpoint;

    /** The service accepts logs only with an endpoint and both keys. */
    public CloudLog(String endpoint, String secretId, String secretKey) {
        boolean complete = !TextUtils.isEmpty(endpoint) && !TextUtils.isEmpty(secretId) && !TextUtils.isEmpty(secretKey);
        this.endpoint = complete ? endpoint : null;
    }

    /** Sends one log to a topic; refused when the producer or the topic is not set up. */
    public void send(String topicId, String log) {
        if (endpoint == null || TextUtils.isEmpty(topicId)) {
            Log.e(TAG, "log refused: endpoint, keys and topic are needed");
            return;
        }
        synchronized (topics) {
            if (!topics.containsKey(topicId)) {
                topics.put(topicId, new ArrayList<>());
            }
            topics.get(topicId).add(log);
        }
    }

    /** The logs a topic received so far, oldest first. */
    public static List<String> received(String topicId) {
        synchronized (topics) {
            return topics.containsKey(topicId) ? new ArrayList<>(topics.get(topicId)) : new ArrayList<>();
        }
    }
}
