// Stand-in for the Unity engine's UnityPlayerActivity: the activity that the game's player runs in.
// Here it only makes itself UnityPlayer.currentActivity, the activity Unity's scripts call.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                UnityPlayer.currentActivity = this;
        }
}
