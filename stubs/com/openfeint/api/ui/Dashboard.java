/*
 * Stand-in for the OpenFeint dashboard: records which page was opened last.
 */
package com.openfeint.api.ui;

public class Dashboard {
	public static volatile String lastOpened;

	public static void open() {
		lastOpened = "dashboard";
	}

	public static void openAchievements() {
		lastOpened = "achievements";
	}

	public static void openLeaderboards() {
		lastOpened = "leaderboards";
	}
}
