// Stand-in for the AIHelp customer-support service and SDK behind com.dalmevia.kds.aihelp, which
// can't be had here: it keeps the app's settings, the player's user info and each player's
// support conversation in memory, and shows the help screen as a plain dialog. A support
// agent's answer comes from agentReply (a test's or the host's call).
package services;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The help desk of one app: settings from init, the signed-in player (none until updateUserInfo),
 * and per player id the agent's answers with how many of them the player has seen.
 */
public final class HelpDesk {
    private static final String TAG = "HelpDesk";

    private static String appId;
    private static String domain;
    private static String userId;
    private static String userName;
    private static final Map<String, List<String>> answers = new HashMap<>();
    private static final Map<String, Integer> seen = new HashMap<>();

    private HelpDesk() {
    }

    /** Sets the app up; the service refuses an app without key, domain or id. */
    public static synchronized boolean init(String appKey, String appDomain, String appIdentifier) {
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appDomain) || TextUtils.isEmpty(appIdentifier)) {
            Log.e(TAG, "init refused: appKey, domain and appId are needed");
            return false;
        }
        appId = appIdentifier;
        domain = appDomain;
        return true;
    }

    /** The player signs in to the help desk; an empty id leaves an anonymous visitor. */
    public static synchronized void updateUserInfo(String id, String name) {
        userId = TextUtils.isEmpty(id) ? null : id;
        userName = name;
    }

    /** The stand-in sends no pushes, so it keeps no token. */
    public static void setPushToken(String token) {
    }

    /** Signs the player out: the help desk serves an anonymous visitor. */
    public static synchronized void resetUserInfo() {
        userId = null;
        userName = null;
    }

    /** Agent answers the signed-in player has not seen; an anonymous visitor has none. */
    public static synchronized int fetchUnreadMessageCount() {
        if (userId == null || !answers.containsKey(userId)) {
            return 0;
        }
        return answers.get(userId).size() - seen.get(userId);
    }

    /** A support agent answers the player with this id. */
    public static synchronized void agentReply(String playerId, String text) {
        if (!answers.containsKey(playerId)) {
            answers.put(playerId, new ArrayList<>());
            seen.put(playerId, 0);
        }
        answers.get(playerId).add(text);
    }

    /**
     * Opens the help screen over the activity: the entrance's welcome and the player's
     * conversation, which then counts as seen. Nothing opens before a successful init.
     */
    public static void show(final Activity activity, final String entranceId, final String welcomeMessage) {
        final String title;
        final StringBuilder text = new StringBuilder();
        synchronized (HelpDesk.class) {
            if (appId == null) {
                Log.e(TAG, "show refused: not initialised");
                return;
            }
            title = "Help desk " + domain + (TextUtils.isEmpty(entranceId) ? "" : " / " + entranceId);
            text.append(TextUtils.isEmpty(welcomeMessage) ? "How can we help you?" : welcomeMessage);
            text.append("\nPlayer: ").append(userId == null ? "anonymous" : userName + " (" + userId + ")");
            if (userId != null && answers.containsKey(userId)) {
                for (String answer : answers.get(userId)) {
                    text.append("\nAgent: ").append(answer);
                }
                seen.put(userId, answers.get(userId).size());
            }
        }
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .show());
    }
}
