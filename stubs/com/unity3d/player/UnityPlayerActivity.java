// Stand-in for Unity's com.unity3d.player.UnityPlayerActivity (Unity engine classes.jar): a
// plain Activity, since the engine view itself is not rebuilt.
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The activity a Unity game runs in; here it hosts no engine view.
 */
public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
