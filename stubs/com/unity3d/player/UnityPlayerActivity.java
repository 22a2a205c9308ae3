// Stand-in for Unity's UnityPlayerActivity, which the game's Unity build provides. It is a plain
// Activity here, so that NotificationActivity can run without the Unity engine.
package com.unity3d.player;

import android.app.Activity;

/**
 * The empty body creates no Unity player, unlike Unity's UnityPlayerActivity, whose onCreate
 * creates one.
 */
public class UnityPlayerActivity extends Activity {
}
