// Stand-in for Unity's com.unity3d.player.UnityPlayerActivity (Unity engine classes.jar): a
// plain Activity, since the engine view itself is not rebuilt.
package com.unity3d.player;

import android.app.Activity;

/**
 * The activity a Unity game runs in; here it hosts no engine view, so Activity's onCreate,
 * onNewIntent and onResume serve MainActivity's overrides.
 */
public class UnityPlayerActivity extends Activity {
}
