// Stand-in for Unity's com.unity3d.player.UnityPlayer (Unity engine classes.jar): only the
// native-to-C# message call, recorded so a test or the host example can observe it.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Records every message the SDK sends to the Unity scene and prints it to stdout.
 */
public class UnityPlayer {

    /**
     * Every message sent so far, as {gameObject, method, message}, oldest first.
     */
    public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<>());

    public static void UnitySendMessage(String gameObject, String method, String msg) {
        messages.add(new String[]{gameObject, method, msg});
        System.out.println("UnitySendMessage " + gameObject + " " + method + " " + msg);
    }
}
