// Stand-in for Unity's UnityPlayer, which is not rebuilt here: only the field the plug-in reads.
// The game's side (here the example in example/) sets it.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	public static Activity currentActivity;
}
