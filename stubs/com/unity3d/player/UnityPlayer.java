// Plain stand-in for Unity's UnityPlayer (Unity is not rebuilt here): UnitySendMessage logs each
// message and records it so that a run can read what the game would have received.
package com.unity3d.player;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

    private static final List<String[]> messages = new ArrayList<>();

    /**
     * Only logs and records; Unity delivers it to the game object.
     */
    public static void UnitySendMessage(String gameObject, String function, String message) {
        Log.i("UnityPlayer", "UnitySendMessage " + gameObject + "." + function + "(" + message + ")");
        synchronized (messages) {
            messages.add(new String[] {gameObject, function, message});
        }
    }

    /** A copy of the messages sent so far, each as {gameObject, function, message}. */
    public static List<String[]> getMessages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }
}
