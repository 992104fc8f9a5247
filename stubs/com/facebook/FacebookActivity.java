// Stand-in for the Facebook SDK's login screen (com.facebook.FacebookActivity).
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The player confirms the Facebook user the login intent names: the screen returns RESULT_OK with
 * that user at once.
 */
public class FacebookActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtras(getIntent()));
        finish();
    }
}
