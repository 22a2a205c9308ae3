// Stand-in for Unity's UnityPlayer, which the game's Unity build provides. UnitySendMessage only
// logs what would reach the game object, under the tag "Unity".
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "Unity";

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i(TAG, gameObject + "." + methodName + "(\"" + message + "\")");
    }
}
