package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player class (the host engine, not part of this project): only the field
 * that the plug-ins read by reflection. Unity's main activity sets it.
 */
public class UnityPlayer {
    public static Activity currentActivity;
}
