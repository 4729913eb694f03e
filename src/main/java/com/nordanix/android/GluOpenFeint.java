/*
 * Bridges native game code and the OpenFeint SDK. Native code calls the static openFeintEvent with
 * an event id, an int and byte or char payloads. That method checks the shared static state
 * (instance, settings, isRunning, m_openFeintState) and then answers through its return value,
 * posts SDK work to the Unity activity's UI thread, or reports results through
 * GluGServeCallback.javaToNativeOpenFeint. The SDK calls back into the delegate methods of the
 * single instance, which update the login state and push user id, name and status to native. The
 * secret is read when initialization runs, and the app id event schedules that initialization.
 */
package com.nordanix.android;

import com.openfeint.api.OpenFeint;
import com.openfeint.api.OpenFeintDelegate;
import com.openfeint.api.OpenFeintSettings;
import com.openfeint.api.resource.Achievement;
import com.openfeint.api.resource.CurrentUser;
import com.openfeint.api.resource.Leaderboard;
import com.openfeint.api.resource.Score;
import com.openfeint.api.resource.User;
import com.openfeint.api.ui.Dashboard;
import com.unity3d.player.UnityPlayer;

import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

/**
 * Serves as the SDK delegate; the constructor stores itself in the static instance, which
 * openFeintEvent needs to be non-null before it handles any event.
 */
public class GluOpenFeint extends OpenFeintDelegate {
	/**
	 * Login-state codes kept in m_openFeintState; LOGGED_IN is also the value passed to native as
	 * the logged-in status.
	 */
	public static final int OPENFEINT_LOGIN_LOGGED_IN = 1;
	public static final int OPENFEINT_LOGIN_LOGGING_IN = 2;
	public static final int OPENFEINT_LOGIN_LOGGING_OUT = 3;
	public static final int OPENFEINT_LOGIN_LOGGED_OUT = 4;
	public static final int OPENFEINT_LOGIN_LOGIN_FAILED = 5;

	public static final int OPENFEINT_DIALOG_SUCCESS = 1;
	public static final int OPENFEINT_DIALOG_CANCELLED = 2;
	public static final int OPENFEINT_DIALOG_FAILURE = 3;	
	
	public static GluOpenFeint instance = null;
	private static OpenFeintSettings settings;
	/**
	 * Set to true only on the UI thread after initializeWithoutLoggingIn has run; the app id and
	 * secret events act only while it is false, the friend-name lookup ignores it, and every other
	 * event needs it true.
	 */
	private static boolean isRunning = false;
	
	/**
	 * Written by the login, logout and delegate paths, and read only in onDashboardDisappear to
	 * tell an abandoned login from other dismissals.
	 */
	private static int m_openFeintState;

	/**
	 * Maps friend user id to name and is rebuilt on each non-empty friend-list load, so name
	 * lookups by id need no SDK call; it is empty until the first such load.
	 */
	private static Hashtable<String, String> m_quickAccessFriendInfo = new Hashtable<String, String>();
	
	public GluOpenFeint() {
		instance = this;
		// Settings start with empty fields, which the secret and app id events fill in before
		// initialization reads them.
		settings = new OpenFeintSettings("", "", "", "");
		m_openFeintState = OPENFEINT_LOGIN_LOGGED_OUT;
	}

	public void onDashboardAppear() {
		GServeDebug.log("dashboard appear");
	}

	public void onDashboardDisappear() {
		GServeDebug.log("dashboard dismissed");
		// A dismissal with no logged-in user while a login is in progress means the login
		// dashboard was closed, so the state becomes LOGIN_FAILED and native is told.
		if(isRunning == true)
		{
			if (OpenFeint.isUserLoggedIn() == false) {
				if(m_openFeintState == OPENFEINT_LOGIN_LOGGING_IN) {
					GServeDebug.log("user didn't login");
					
					m_openFeintState = OPENFEINT_LOGIN_LOGIN_FAILED;
					// login state change, reported to native as 2
					GluGServeCallback.javaToNativeOpenFeint(GluGServeCallback.NATIVE_SOCIAL_EVENT_LOGIN_STATUS, 2, null);
				}
			}
		}
	}

	public void userLoggedIn(CurrentUser user)
	{
		GServeDebug.log("OF: User logged in...");

		m_openFeintState = OPENFEINT_LOGIN_LOGGED_IN;

		// player id change
		GluGServeCallback.javaToNativeOpenFeint(
			GluGServeCallback.NATIVE_SOCIAL_EVENT_REPORT_UID, 0,
			GluGServeUtil.stringToNativeByteArray(OpenFeint.getCurrentUser().userID()) );

		// The username callback takes an array of char arrays, so the single name is wrapped in a
		// one-element array.
		char[][] tmpByteArray = new char[1][];
		tmpByteArray[0] = GluGServeUtil.stringToNativeCharArray(OpenFeint.getCurrentUser().name);
		// player name change
		GluGServeCallback.javaToNativeOpenFeint(
			GluGServeCallback.NATIVE_SOCIAL_EVENT_REPORT_USERNAME, 0, null, tmpByteArray );
		
		// login state change
		GluGServeCallback.javaToNativeOpenFeint(
				GluGServeCallback.NATIVE_SOCIAL_EVENT_LOGIN_STATUS,
				GluOpenFeint.OPENFEINT_LOGIN_LOGGED_IN, null);
	}

	public void userLoggedOut(User user)
	{
		GServeDebug.log("OF: User logged out...");

		// Only notifies native; m_openFeintState keeps its previous value, which is LOGGING_OUT
		// when the logout event started this.
		GluGServeCallback.javaToNativeOpenFeint(
			GluGServeCallback.NATIVE_SOCIAL_EVENT_LOGOUT_STATUS, 0, null );
	}

	/**
	 * Handles one native request and does nothing while instance is null. Calls that touch the SDK
	 * UI are posted to the UI thread, so their effects and callbacks arrive after this method has
	 * returned.
	 */
	public static int openFeintEvent(int eventID, int param1, byte[] bData, char[] cData)
	{
		int r = 0;	// used by some openfeint functions to return if OF is available
		if(instance != null)
		{
			if (eventID == GluGServeCallback.SOCIAL_EVENT_LOGIN) 
			{
				// login
				if(isRunning == true)
				{
					// Already logged in: sends the same id, name and status reports as
					// userLoggedIn instead of opening a login.
					if(OpenFeint.isUserLoggedIn() == true)
					{
						GluGServeCallback.javaToNativeOpenFeint(
							GluGServeCallback.NATIVE_SOCIAL_EVENT_REPORT_UID, 0,
							GluGServeUtil.stringToNativeByteArray(OpenFeint.getCurrentUser().userID()) );

						char[][] tmpByteArray = new char[1][];
						tmpByteArray[0] = GluGServeUtil.stringToNativeCharArray(OpenFeint.getCurrentUser().name);
						GluGServeCallback.javaToNativeOpenFeint(
							GluGServeCallback.NATIVE_SOCIAL_EVENT_REPORT_USERNAME, 0, null, tmpByteArray );
						
						GluGServeCallback.javaToNativeOpenFeint(
								GluGServeCallback.NATIVE_SOCIAL_EVENT_LOGIN_STATUS,
								GluOpenFeint.OPENFEINT_LOGIN_LOGGED_IN, null);
					}
					else
					{
						// logon
						m_openFeintState = OPENFEINT_LOGIN_LOGGING_IN;

						// The state is set to LOGGING_IN before the posted login starts, so a
						// later dashboard dismissal without a login is treated as a failed login;
						// the delegate is set after customLogin so callbacks reach this instance.
						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
							public void run() {
								OpenFeint.customLogin();
								
								OpenFeint.setDelegate(instance);									
							}
						});
					}
				}
			} 
			else if (eventID == GluGServeCallback.SOCIAL_EVENT_LOGOUT) 
			{
				// do logout
				if(isRunning == true)
				{
					m_openFeintState = OPENFEINT_LOGIN_LOGGING_OUT;

					UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
						public void run() {
							OpenFeint.logoutUser();								
						}
					});
				}
			} 
			else if (eventID == GluGServeCallback.SOCIAL_EVENT_SESSION_VALID) 
			{
				// Returns 1 when a user is logged in and 0 otherwise, including before
				// initialization.
				if(isRunning == true)
					r = (OpenFeint.isUserLoggedIn() == false? 0 : 1);
			} 
			else if (eventID == GluGServeCallback.SOCIAL_EVENT_SET_APP_ID) 
			{
				// set product key: "key##id##name"
				if(isRunning == false)
				{
					// A null payload clears key, name and id. Otherwise the string is split on
					// "##", and fields missing from the split keep their earlier values; for
					// example "k##i" sets key and id and leaves name unchanged.
					if(cData == null)
					{
						settings.key = null;
						settings.name = null;
						settings.id = null;
					}
					else
					{
						try
						{
							String sData = new String(cData);
							String[] authInfo = sData.split("##");
	
							if(authInfo.length > 0)
								settings.key = authInfo[0];
							if(authInfo.length > 1)
								settings.id = authInfo[1];
							if(authInfo.length > 2)
								settings.name = authInfo[2];
						}
						catch(Exception me)
						{
							GServeDebug.log("Error openFeint key format");
						}
					}
					// Initialize OpenFeint
					UnityPlayer.currentActivity.runOnUiThread(new Runnable() 
					{
						public void run() 
						{
							// isRunning flips only once initialization has run on the UI thread,
							// so events that arrive in between are still handled as not running.
							OpenFeint.initializeWithoutLoggingIn(UnityPlayer.currentActivity, settings, instance);
							isRunning = true;							
						}
					});
				}
			} 
			else if (eventID == GluGServeCallback.SOCIAL_EVENT_SET_SECRET_ID) 
			{
				// set product secret
				if(isRunning == false)
				{
					settings.secret = (cData == null? null : new String(cData));
				}
			} 
			else if (eventID == GluGServeCallback.SOCIAL_EVENT_REQUEST_LOAD_FRIENDS) 
			{
				// request a friend list
				if(isRunning == true)
				{
					if(OpenFeint.isUserLoggedIn() == true)
					{
						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
							public void run() {
								OpenFeint.getCurrentUser().getFriends(new User.GetFriendsCB() {	
									
									public void onSuccess(List<User> friends) {
										// A null or empty list is reported to native as zero
										// friends with no payload.
										int numFriends = (friends != null? friends.size() : 0);
										if(numFriends > 0)
										{
											// Sorted by name, ignoring case, so native receives
											// the friends in alphabetical order.
											Collections.sort(friends, new Comparator() 
											{
												public int compare(Object a, Object b) 
												{
													User p1 = (User)a;
													User p2 = (User)b;
													
													return p1.name.compareToIgnoreCase(p2.name);
												}
											});
											
											// The payload holds two entries per friend, id then
											// name; for example, 3 friends give 6 entries, with
											// friend 1 at indices 2 and 3.
											char[][] payload = new char[numFriends * 2][];
											
											// Cleared before refilling so the table reflects only
											// the latest list; if a user id appears twice, the
											// later name wins.
											m_quickAccessFriendInfo.clear();
											for(int friend = 0 ; friend < numFriends ; friend++)
											{
												User friendInfo = friends.get(friend);
												payload[(friend * 2) + 0] = GluGServeUtil.stringToNativeCharArray(friendInfo.userID());
												payload[(friend * 2) + 1] = GluGServeUtil.stringToNativeCharArray(friendInfo.name);
												
												m_quickAccessFriendInfo.put(friendInfo.userID(), friendInfo.name);
											}
											GluGServeCallback.javaToNativeOpenFeint(
												GluGServeCallback.NATIVE_SOCIAL_EVENT_LOAD_FRIENDS, numFriends, null, payload );
										} else {
											GluGServeCallback.javaToNativeOpenFeint(
													GluGServeCallback.NATIVE_SOCIAL_EVENT_LOAD_FRIENDS, 0, null, null);
										}
									}
								});
							}
						});
					}
				}
			} else if (eventID == GluGServeCallback.SOCIAL_EVENT_REQUEST_FRIEND_NAME_FROM_UID) {
				// look up a friend's name by user id
				String handleFriendId = new String(cData);
				// Answers only from the table filled by the last friend-list load; an unknown id
				// is reported as null.
				String handleFriendName = m_quickAccessFriendInfo
						.get(handleFriendId);
				
				GluGServeCallback.javaToNativeOpenFeint(
						GluGServeCallback.NATIVE_SOCIAL_EVENT_REPORT_FRIEND_NAME, 0,
						handleFriendName != null ? GluGServeUtil.utf16ToUtf8(handleFriendName, true) : null);
			}
			else if (eventID == GluGServeCallback.SOCIAL_EVENT_DISPLAY_ACHIEVEMENTS)
			{
				// open achievements dialog
				if(isRunning == true)
				{
					if(OpenFeint.isUserLoggedIn() == true)
					{
						// Each dashboard view opens on the UI thread, and only for a logged-in
						// user; otherwise the request is dropped without any report to native.
						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
							public void run() {
								Dashboard.openAchievements();
							}
						});
					}
				}
			}
			else if (eventID == GluGServeCallback.SOCIAL_EVENT_DISPLAY_LEADERBOARDS)
			{
				// open leaderboards dialog
				if(isRunning == true)
				{
					if(OpenFeint.isUserLoggedIn() == true)
					{
						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
							public void run() {
								Dashboard.openLeaderboards();
							}
						});
					}
				}
			}
			else if (eventID == GluGServeCallback.SOCIAL_EVENT_DISPLAY_FRIENDREGUEST)
			{
				// open dashboard
				if(isRunning == true)
				{
					if(OpenFeint.isUserLoggedIn() == true)
					{
						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
							public void run() {
								Dashboard.open();
							}
						});
					}
				}
			}
			else if (eventID == GluGServeCallback.SOCIAL_EVENT_REPORT_SCORE)
			{
				// submit score
				if(isRunning == true)
				{
					if(OpenFeint.isUserLoggedIn() == true)
					{
						// param1 is the score and cData the leaderboard id; the callback tells
						// native 1 for a new high score, else 0.
						Score newScore = new Score(param1);
						String highscoreID = new String(cData);
						
						Leaderboard highscore = new Leaderboard(highscoreID);
						newScore.submitTo(highscore, new Score.SubmitToCB() {
							public void onSuccess(boolean newHighScore) {
								GluGServeCallback.javaToNativeOpenFeint(
									GluGServeCallback.NATIVE_SOCIAL_EVENT_REPORT_SCORE, (newHighScore == true? 1 : 0), null );
							}
						});
					}
				}
			}
			else if (eventID == GluGServeCallback.SOCIAL_EVENT_ACHIEVEMENT_PROGRESS)
			{
				// update achievement progression
				if(isRunning == true)
				{
					if(OpenFeint.isUserLoggedIn() == true)
					{
						// cData is the achievement id and param1 the progression value; native
						// gets 1 when this update unlocked the achievement, else 0.
						Achievement oachievement = new Achievement(new String(cData));

						oachievement.updateProgression(param1, new Achievement.UpdateProgressionCB() {
							public void onSuccess(boolean newUnlock) {
								GluGServeCallback.javaToNativeOpenFeint(
									GluGServeCallback.NATIVE_SOCIAL_EVENT_REPORT_ACHIEVEMENT, (newUnlock == true? 1 : 0), null );
							}
						});
					}
				}
			}
		}
		return r;
	}
}
