/*
 * Stand-in for the game engine's player class (Unity). The engine is not rebuilt: the host sets
 * currentActivity, and UnitySendMessage records and prints each message the plug-in sends.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
	public static Activity currentActivity;

	/** Every message received, as {object, method, message}, oldest first. */
	public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<String[]>());

	/**
	 * Recorded only; Unity invokes the named method.
	 */
	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		messages.add(new String[] { gameObject, methodName, message });
		System.out.println("engine <- " + gameObject + "." + methodName + "(" + message + ")");
	}
}
