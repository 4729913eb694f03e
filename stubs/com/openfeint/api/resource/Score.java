/*
 * Stand-in for an OpenFeint score: submitted for the signed-in user, it is a new high score when
 * it beats the best that user has on that leaderboard.
 */
package com.openfeint.api.resource;

import com.openfeint.api.OpenFeint;

public class Score {
	public interface SubmitToCB {
		void onSuccess(boolean newHighScore);
	}

	public final long score;

	public Score(long score) {
		this.score = score;
	}

	public void submitTo(Leaderboard leaderboard, SubmitToCB cb) {
		CurrentUser user = OpenFeint.getCurrentUser();
		if (user == null) {
			return;
		}
		boolean newHighScore;
		synchronized (user) {
			Long best = user.m_bestScores.get(leaderboard.resourceID());
			newHighScore = best == null || score > best;
			if (newHighScore) {
				user.m_bestScores.put(leaderboard.resourceID(), score);
			}
		}
		cb.onSuccess(newHighScore);
	}
}
