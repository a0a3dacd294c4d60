// Plain stand-in for Unity's UnityPlayerActivity (Unity is not rebuilt here): an ordinary Activity
// whose onCreate and onNewIntent subclasses override.
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {

    /**
     * Unlike Unity's, this stub creates no UnityPlayer view.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }
}
