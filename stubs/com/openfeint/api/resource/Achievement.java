/*
 * Stand-in for an OpenFeint achievement: it unlocks for the signed-in user the first time its
 * progression reaches 100.
 */
package com.openfeint.api.resource;

import com.openfeint.api.OpenFeint;

public class Achievement {
	public interface UpdateProgressionCB {
		void onSuccess(boolean newUnlock);
	}

	private final String m_resourceID;

	public Achievement(String resourceID) {
		m_resourceID = resourceID;
	}

	public void updateProgression(float progression, UpdateProgressionCB cb) {
		CurrentUser user = OpenFeint.getCurrentUser();
		if (user == null) {
			return;
		}
		boolean newUnlock;
		synchronized (user) {
			newUnlock = progression >= 100 && user.m_unlocked.add(m_resourceID);
		}
		cb.onSuccess(newUnlock);
	}
}
