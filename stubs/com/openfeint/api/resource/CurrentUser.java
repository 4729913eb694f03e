/*
 * Stand-in for the signed-in OpenFeint user; it keeps its best score per leaderboard and its
 * unlocked achievements.
 */
package com.openfeint.api.resource;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CurrentUser extends User {
	final Map<String, Long> m_bestScores = new HashMap<String, Long>();
	final Set<String> m_unlocked = new HashSet<String>();

	public CurrentUser(String userID, String name, List<User> friends) {
		super(userID, name);
		m_friends.addAll(friends);
	}
}
