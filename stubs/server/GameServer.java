/*
 * Stand-in for a game's own server, which this project lacks. A game that has one runs the SDK with
 * Cps.offlineEnable false: its server takes delivery of each order the platform verifies and
 * consumes it, while the SDK waits for the order to be "consumed". Which games have one is this
 * setting of the server replacement, gameIds (the game ids the orders are created with), none
 * unless set; PaymentService marks each verified order of such a game consumed.
 */
package server;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class GameServer {
    /** The ids of the games that have their own server. */
    public final Set<String> gameIds = ConcurrentHashMap.newKeySet();

    /** Whether this game's server takes (delivers and consumes) its verified orders. */
    boolean takes(String appId) {
        return gameIds.contains(appId);
    }
}
