/*
 * Stand-in for an OpenFeint leaderboard, named by its id.
 */
package com.openfeint.api.resource;

public class Leaderboard {
	private final String m_resourceID;

	public Leaderboard(String resourceID) {
		m_resourceID = resourceID;
	}

	public String resourceID() {
		return m_resourceID;
	}
}
