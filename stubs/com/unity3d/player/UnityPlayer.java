// Stand-in for the Unity engine's UnityPlayer: only the members that MainActivity calls.
// The engine is not here; a message sent to it is logged (tag "Unity") as what it received.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
        public static Activity currentActivity;

        public static void UnitySendMessage(String gameObject, String methodName, String message) {
                Log.i("Unity", gameObject + "." + methodName + ": " + message);
        }
}
