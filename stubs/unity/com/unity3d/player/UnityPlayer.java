// Stand-in for Unity's com.unity3d.player.UnityPlayer, for building and running the plug-in without
// Unity. It is kept out of the shipped jar: the game brings the real class. UnitySendMessage only
// writes each call to the Android log under the tag "Unity", where a run and a test can read it.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
	}
}
