/*
 * Stand-in for an OpenFeint user: id, name and the friends the host gives it.
 */
package com.openfeint.api.resource;

import java.util.ArrayList;
import java.util.List;

public class User {
	public interface GetFriendsCB {
		void onSuccess(List<User> friends);
	}

	public String name;
	private final String m_userID;
	final List<User> m_friends = new ArrayList<User>();

	public User(String userID, String name) {
		m_userID = userID;
		this.name = name;
	}

	public String userID() {
		return m_userID;
	}

	public void getFriends(GetFriendsCB cb) {
		cb.onSuccess(new ArrayList<User>(m_friends));
	}
}
