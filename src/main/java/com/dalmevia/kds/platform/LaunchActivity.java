/*
 * An activity that only stores its newest instance in a static field when it is created.
 */
package com.dalmevia.kds.platform;

import android.app.Activity;
import android.os.Bundle;

public class LaunchActivity extends Activity {
    public static LaunchActivity launchActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        launchActivity = this;
    }
}
