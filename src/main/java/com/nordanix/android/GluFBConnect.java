/*
 * Bridges a native game's social requests to the Facebook Android SDK and reports each result back
 * through GluGServeCallback.javaToNativeFacebook. The static facebookEvent dispatcher receives
 * numbered events, builds a string from the char-array argument, and forwards the request to the
 * last constructed instance. Login, logout, user info, feed and invite run on the UI thread, and
 * the rest run on the caller's thread. The static m_facebookState tells the shared dialog listener
 * callbacks which flow is in progress. A successful login triggers a user info fetch, and a
 * finished post is reported as a dialog status. Posts are assembled field by field through queue
 * setters and opened through a Handler, while friend pictures are downloaded on worker threads
 * into a cache directory and announced through a second Handler.
 */
package com.nordanix.android;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.AsyncRequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the listener for every authorize and stream.publish dialog it opens, so onComplete,
 * onFacebookError, onError and onCancel can tell login, logout and post results apart only by
 * m_facebookState.
 */
public class GluFBConnect implements Facebook.DialogListener {
    /**
     * Created by setAppID and dereferenced without a check by the session, logout and posting
     * methods, so SET_APP_ID must arrive before any of those events.
     */
    public Facebook m_facebook = null;
    /**
     * Holds the latest feed or invite text; facebookEvent copies it into a final local before
     * scheduling, so each Runnable keeps its own string even if a later event overwrites this
     * field first.
     */
    private String m_facebookParam = null;
    private String m_appID = null;
    private String m_secretID = null;
    /**
     * Maps friend uid to name; it is rebuilt on each friend list response and read by
     * requestFriendNameFromUID, and a uid listed twice keeps the last name seen.
     */
    public Hashtable<String,String> m_quickAccessFriendInfo = new Hashtable<String,String>();

    /**
     * Set by the constructor to the newest object; facebookEvent sends every event to it, so an
     * instance must exist before the first event arrives.
     */
    public static GluFBConnect instance = null;

    /**
     * Pairs a friend's uid with the name so the list can be sorted by name while each uid stays
     * attached to its name.
     */
    class FriendInfo {
        String uid;
        String name;
        FriendInfo(String uid, String name) {
            this.uid = uid;
            this.name = name;
        }
    }

    /**
     * When true, the constructor logs a reminder to turn it off.
     */
    public static boolean FIVE_THOUSAND_FRIENDS_TEST = false;

    public static final String[] NGS_TEMP_FILES = new String[]{ "Credentials.dat", "ActiveCred.dat", "Session.dat" };

    // States for Facebook.
    public static final int FACEBOOK_LOGIN_LOGGED_IN   = 1;
    public static final int FACEBOOK_LOGIN_LOGGING_IN  = 2;
    public static final int FACEBOOK_LOGIN_LOGGING_OUT = 3;
    public static final int FACEBOOK_LOGIN_LOGGED_OUT  = 4;
    public static final int FACEBOOK_LOGIN_LOGIN_FAILED= 5;
    public static final int FACEBOOK_LOGIN_LOGOUT_FAILED=6;
    public static final int FACEBOOK_LOGIN_POSTING_TO_WALL=7;
    /**
     * Shared static state: login, logout and the post handler set the in-progress values, and the
     * four listener callbacks resolve them to logged in, logged out or failed.
     */
    public static int m_facebookState;

    public static final int CNGS_CONNECTION_IDLE       = 0;
    public static final int CNGS_CONNECTION_CONNECTING = 1;
    public static final int CNGS_CONNECTION_COMPLETE   = 2;
    public static final int CNGS_CONNECTION_FAIL       = 3;
    public static final int CNSG_CONNECTION_CANCEL     = 4;
    /**
     * Records the latest connection outcome: CONNECTING on login or logout, then COMPLETE, FAIL or
     * CANCEL from the listener callbacks.
     */
    public static int m_connectionState = CNGS_CONNECTION_IDLE;

    /**
     * Status values sent with NATIVE_SOCIAL_EVENT_DIALOG_STATUS when a wall post succeeds, is
     * cancelled or fails.
     */
    public static final int FACEBOOK_DIALOG_SUCCESS = 1;
    public static final int FACEBOOK_DIALOG_CANCELLED = 2;
    public static final int FACEBOOK_DIALOG_FAILURE = 3;

    /**
     * Returns 1 only for SOCIAL_EVENT_SESSION_VALID when the session is valid, and 0 for every
     * other event, unknown ones included. The session check is answered synchronously on the
     * caller's thread. The string argument is taken from param2chars, and the queue setters
     * receive null when that array is null.
     */
    public static int facebookEvent(int event, int param1, byte[] param2bytes, char[] param2chars) {
        if(event == GluGServeCallback.SOCIAL_EVENT_LOGIN) {
            // CLIENT_LOGIN
            UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
                public void run() {
                    instance.login();
                }
            });
        }
        else if(event == GluGServeCallback.SOCIAL_EVENT_LOGOUT) {
            // CLIENT_LOGOUT
            UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
                public void run() {
                    instance.logout();
                }
            });
        }
        else if(event == GluGServeCallback.SOCIAL_EVENT_SESSION_VALID) {
            // IS_LOGGED_IN
            if(instance.isSessionValid()) {
                return 1;
            }
            else {
                return 0;
            }
        }
        else if(event == GluGServeCallback.SOCIAL_EVENT_REQUEST_USER_INFO) {
            // REQUEST_USER_INFO
            UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
                public void run() {
                    instance.getUserInfo();
                }
            });
        }
        else if(event == GluGServeCallback.SOCIAL_EVENT_REQUEST_LOAD_FRIENDS) {
            // FETCH_FRIENDS
            instance.loadFriends();
        }
        else if(event == GluGServeCallback.SOCIAL_EVENT_SEND_FEED) {
            // POST_FEED
            instance.m_facebookParam = new String(param2chars); // make sure m_facebookParam gets set first, then the final String for the Runnable gets passed in correctly.
            final String feed = instance.m_facebookParam;
            // Opens the dialog on the UI thread, as the other dialog-opening events do; the event
            // itself has already returned 0 by the time the dialog runs.
            UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
                public void run() {
                    instance.sendFeed(feed);
                }
            });

        }
        else if(event == GluGServeCallback.SOCIAL_EVENT_SEND_INVITE) {
            // SEND_INVITE
            instance.m_facebookParam = new String(param2chars); // make sure m_facebookParam gets set first, then the final String for the Runnable gets passed in correctly.
            // Expects text in the form message~uid, which sendInvite splits at the first tilde.
            final String invite = instance.m_facebookParam;
            UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
                public void run() {
                    instance.sendInvite(invite);
                }
            });
        }
        else if(event == GluGServeCallback.SOCIAL_EVENT_SET_APP_ID) {
            // INITIALIZE
            instance.setAppID( new String(param2chars) ); 
        }
        else if(event == GluGServeCallback.SOCIAL_EVENT_REQUEST_FRIEND_PICS) {
            // SET_PROFILE_PICTURE_USER
            instance.requestFriendPicsStartingWith( new String(param2chars) );
        }
        else if(event == GluGServeCallback.SOCIAL_EVENT_FREE_ALL_FRIEND_PICS) {
            // CLEAR_PROFILE_PICTURES
            instance.freeAllFriendPics();
        }
        else if(event == GluGServeCallback.SOCIAL_EVENT_QUEUE_FEED_PROMPT) {
            // FEED_PROMPT
            instance.queueFeedPrompt( (param2chars==null)?(null):(new String(param2chars)) );
        }
        else if(event == GluGServeCallback.SOCIAL_EVENT_QUEUE_FEED_HEADER) {
            // FEED_HEADER
            instance.queueFeedHeader( (param2chars==null)?(null):(new String(param2chars)) );
        }
        else if(event == GluGServeCallback.SOCIAL_EVENT_QUEUE_FEED_BODY) {
            // FEED_BODY
            instance.queueFeedBody( (param2chars==null)?(null):(new String(param2chars)) );
        }
        else if(event == GluGServeCallback.SOCIAL_EVENT_QUEUE_FEED_CAPTION) {
            // FEED_CAPTION
            instance.queueFeedCaption( (param2chars==null)?(null):(new String(param2chars)) );
        }
        else if(event == GluGServeCallback.SOCIAL_EVENT_SUBMIT_QUEUED_FEED) {
            // DISPLAY_FEED
            instance.submitQueuedFeed();
        }
        else if(event == GluGServeCallback.SOCIAL_EVENT_QUEUE_FRIEND_MESSAGE) {
            // FRIEND_FEED_MESSAGE
            instance.queueFriendMessage( (param2chars==null)?(null):(new String(param2chars)) );
        }
        else if(event == GluGServeCallback.SOCIAL_EVENT_QUEUE_FRIEND_UID) {
            // FRIEND_FEED_UID
            instance.queueFriendUID( (param2chars==null)?(null):(new String(param2chars)) );
        }
        else if(event == GluGServeCallback.SOCIAL_EVENT_QUEUE_FRIEND_LINK) {
            // FRIEND_FEED_LINK
            instance.queueFriendLink( (param2chars==null)?(null):(new String(param2chars)) );
        }
        else if(event == GluGServeCallback.SOCIAL_EVENT_QUEUE_FRIEND_TEXT_FOR_LINK) {
            // FRIEND_FEED_LINKTEXT
            instance.queueFriendLinkText( (param2chars==null)?(null):(new String(param2chars)) );
        }
        else if(event == GluGServeCallback.SOCIAL_EVENT_QUEUE_FRIEND_IMAGE_URL) {
            // FRIEND_FEED_IMAGEURL
            instance.queueFriendImageURL( (param2chars==null)?(null):(new String(param2chars)) );
        }
        else if(event == GluGServeCallback.SOCIAL_EVENT_SUBMIT_QUEUED_FRIEND_FEED) {
            // FRIEND_SEND_FEED
            instance.submitQueuedFriendFeed();
        }
        else if(event == GluGServeCallback.SOCIAL_EVENT_REQUEST_FRIEND_NAME_FROM_UID) {
            // REQUEST_FRIEND_NAME
            instance.requestFriendNameFromUID( (param2chars==null)?(null):(new String(param2chars)) );
        }
        else if(event == GluGServeCallback.SOCIAL_EVENT_SET_NEXT_FRIEND_REQUEST_SIZE) {
            // SET_NEXT_PROFILE_PHOTO_SIZE
            instance.setNextFriendRequestSize( (param2chars==null)?(null):(new String(param2chars)) );
        }
        else if(event == GluGServeCallback.SOCIAL_EVENT_SET_SECRET_ID) {
            // SET_FACEBOOK_SECRET_ID
            instance.setSecretID( (param2chars==null)?(null):(new String(param2chars)) );
        }
        // Every event except SESSION_VALID ends here, so scheduled actions report 0 before they
        // have run.
        return 0;
    }

    /**
     * Orders FriendInfo entries by name, ignoring case, so "alice" sorts before "Bob".
     * Collections.sort is stable, so equal names keep the order in which they were loaded.
     */
    class FriendInfoComparator implements Comparator {
        public int compare(Object a,Object b) {
            FriendInfo p1 = (FriendInfo)a;
            FriendInfo p2 = (FriendInfo)b;
            return p1.name.compareToIgnoreCase(p2.name);
        }
    }

    /**
     * Each runner field is non-null while its request is in flight. loadFriends and getUserInfo
     * refuse to start a second request until wrapUp clears the field.
     */
    private AsyncFacebookRunner m_loadFriendsRunner = null;
    private AsyncFacebookRunner m_getUserInfoRunner = null;

    /* -- Constructor --*/
    public GluFBConnect() {
        if(FIVE_THOUSAND_FRIENDS_TEST) {
            GServeDebug.log("Set FIVE_THOUSAND_FRIENDS_TEST to false.");
        }


        // Registers this object as the target of facebookEvent and resets the connection to idle
        // and the login to logged out.
        GluFBConnect.instance = this;
        m_connectionState = CNGS_CONNECTION_IDLE;
        m_facebookState = FACEBOOK_LOGIN_LOGGED_OUT;

        // Binds to the constructing thread's Looper, as the no-argument Handler used for
        // m_viewManipulationHandler also does. Picture download threads post their completion work
        // here, so it runs back on that thread.
        msgQueue = new Handler(Looper.myLooper());
    }

    /**
     * Clears only the app ID, so login aborts until setAppID runs again; m_facebook keeps its
     * existing object.
     */
    public void init() {
        m_appID = null;
    }

    /* For the sake of scope choice, this API allows a single global "APP ID" for the app. */
    public void setAppID(String appID) {
        GServeDebug.log("set App ID(Java): "+appID);
        m_appID = appID;
        // Each call creates a fresh Facebook object, dropping whatever session state the previous
        // one held.
        m_facebook = new Facebook(m_appID);
    }
    public void setSecretID(String secretID) {
        m_secretID = secretID;
    }
    public boolean isSessionValid() {
        // Requires setAppID to have run first, since m_facebook is used here without a null check.
        return m_facebook.isSessionValid();
    }
    /**
     * Removes both the .png and the .jpg copy for the given name in the save directory.
     * File.delete returns false without throwing when a file is absent, and that result is not
     * checked.
     */
    private void deleteSingleUserFile(String saveDirPath, String userUID) {
        File oldFile = null;
        oldFile = new File( saveDirPath+userUID+".png");
        oldFile.delete();
        oldFile = new File( saveDirPath+userUID+".jpg");
        oldFile.delete();
    }
    /**
     * Returns true when neither picture exists, or when an existing one was last modified at or
     * before the cutoff. For example, a .png written four days ago against a three-day cutoff
     * returns true.
     */
    private boolean shouldFileBeReplaced(String saveDirPath, String userUID, long fileTooOldDate) {
        // Figure out if the file should be fetched or not.
        File testFileA = new File( saveDirPath+userUID+".png");
        boolean testFileAYes = !testFileA.exists();
        File testFileB = new File( saveDirPath+userUID+".jpg");
        boolean testFileBYes = !testFileB.exists();

        boolean shouldReplaceFile = (testFileAYes && testFileBYes) || 
                (!testFileAYes && testFileA.lastModified() <= fileTooOldDate) || 
                (!testFileBYes && testFileB.lastModified() <= fileTooOldDate);
        return shouldReplaceFile;
    }
    public void freeAllFriendPics() {
        // Passes the picture save directory to rmrf, clearing the cached friend pictures of every
        // size.
        GluGServeUtil.rmrf( new File(GluGServeUtil.getFacebookSaveDirectory()) );
    }

    public void login() {
        GServeDebug.log("FACEBOOK Login start");
        // Both states change before the app ID check, so an abort leaves LOGGING_IN and CONNECTING
        // in place and sends no status to native code.
        m_connectionState = CNGS_CONNECTION_CONNECTING;
        m_facebookState = FACEBOOK_LOGIN_LOGGING_IN;
        if( m_appID==null ) {
            GServeDebug.log("FB cannot login: APP ID not set. Aborting.");
            return;
        }
        // Opens the authorize flow with this object as the listener; onComplete then moves the
        // state to LOGGED_IN and fetches the user info.
        m_facebook.authorize(UnityPlayer.currentActivity, this);
        GServeDebug.log("FACEBOOK Login called");
    }

    public void logout() {
        // Sets LOGGING_OUT so that a later listener callback resolves it to LOGGED_OUT.
        m_connectionState = CNGS_CONNECTION_CONNECTING;
        m_facebookState = FACEBOOK_LOGIN_LOGGING_OUT;
        try {
            String response;
            response = m_facebook.logout(UnityPlayer.currentActivity);
            GServeDebug.log("Logged out with response: "+response);
        }
        catch(Exception ex) {
            GServeDebug.log("FB logout exception (probably harmless): "+ex);
        }
        // Reports logout status 1 whether or not the SDK logout threw.
        GluGServeCallback.javaToNativeFacebook(GluGServeCallback.NATIVE_SOCIAL_EVENT_LOGOUT_STATUS, 1, null);
    }
    public void loadFriends() {
        GServeDebug.log("Getting friends");
        // When the user is not logged in, nothing is requested and no callback is sent, so native
        // code gets no reply at all.
        if(m_facebookState == FACEBOOK_LOGIN_LOGGED_IN) {
            if(m_loadFriendsRunner!=null) {
                GServeDebug.log("Tried to run more than one load friends at a time.");
                return;
            }
            m_loadFriendsRunner = new AsyncFacebookRunner(m_facebook);
            // Requests the Graph API path me/friends; the response arrives through the listener
            // below.
            m_loadFriendsRunner.request("me/friends", new AsyncRequestListener() {
                // On failure, sends a zero-count friend list. In every case it clears the runner
                // so that another load can start.
                public void wrapUp(boolean success) {
                    if(!success) {
                        GluGServeCallback.javaToNativeFacebook(GluGServeCallback.NATIVE_SOCIAL_EVENT_LOAD_FRIENDS, 0, null, null); // Friends processed
                    }
                    m_loadFriendsRunner = null;
                }
                public void onComplete(JSONObject json) {
                    try {
                        // A response without a data array throws here and ends in wrapUp(false).
                        JSONArray data = json.getJSONArray("data");
                        int nb_friends = data.length();

                        String[] uids = new String[nb_friends];
                        String[] names = new String[nb_friends];

                        // Stays null for an empty list, so native code receives a count of 0 with
                        // no array.
                        char[][] friends = null;
                        if(nb_friends>0)
                            friends = new char[nb_friends*2][];
                        ArrayList<FriendInfo> friendsFacebookItems = new ArrayList<FriendInfo>();

                        // Cleared before parsing, so if parsing fails partway, the name lookup
                        // holds only the friends read up to that point.
                        m_quickAccessFriendInfo.clear();

                        for(int i=0; i<nb_friends; i++) {
                            JSONObject friend = data.getJSONObject(i);
                            uids[i] = friend.getString("id");
                            names[i] = friend.getString("name");
                            GServeDebug.log("uid["+i+"] = "+uids[i]+", name["+i+"] = "+names[i]);
                            friendsFacebookItems.add(new FriendInfo(uids[i], names[i]));
                            m_quickAccessFriendInfo.put(uids[i],names[i]);
                        }
                        FriendInfoComparator comparator = new FriendInfoComparator();
                        Collections.sort(friendsFacebookItems, comparator);

                        // Flattens the sorted list into pairs, with the uid at the even index and
                        // the name at the odd index. Friends Bob (uid 7) and alice (uid 3) give
                        // [3, alice, 7, Bob].
                        for(int i=0; i<nb_friends; i++) {
                            FriendInfo fi = friendsFacebookItems.get(i);
                            friends[i*2+0] = GluGServeUtil.stringToNativeCharArray(fi.uid);
                            friends[i*2+1] = GluGServeUtil.stringToNativeCharArray(fi.name);
                        }
                        // Runs before the native callback, so the runner is already free if native
                        // code asks for another load while handling the list.
                        wrapUp(true);
                        GluGServeCallback.javaToNativeFacebook(GluGServeCallback.NATIVE_SOCIAL_EVENT_LOAD_FRIENDS, nb_friends, null, friends); // Friends list
                    }
                    catch(Exception ex) {
                        GServeDebug.log("(JSON?)Exception while parsing friends's names", ex);
                        wrapUp(false);
                        return;
                    }
                }
            });
        }
    }
    /**
     * Replies synchronously with the name as UTF-8 bytes, or with null when the uid was not in the
     * last loaded friend list, which includes any call made before the first load.
     */
    public void requestFriendNameFromUID(String uid) {
        String ret = m_quickAccessFriendInfo.get(uid);
        GluGServeCallback.javaToNativeFacebook(GluGServeCallback.NATIVE_SOCIAL_EVENT_REPORT_FRIEND_NAME, 0, (ret==null)?null:GluGServeUtil.utf16ToUtf8(ret, true) );
    }
    public void getUserInfo() {
        GServeDebug.log("Getting user info");
        // Returns at once unless the user is logged in, which is why onComplete sets LOGGED_IN
        // before calling this method.
        if(m_facebookState != FACEBOOK_LOGIN_LOGGED_IN) {
            GServeDebug.log("Cannot get FB user info if not logged in.");
            return;
        }
        if(m_getUserInfoRunner!=null) {
            GServeDebug.log("Tried to run two FB get info runners at once.");
            return;
        }
        m_getUserInfoRunner = new AsyncFacebookRunner(m_facebook);
        m_getUserInfoRunner.request("/me", new AsyncRequestListener() {
            public void wrapUp(boolean success) {
                if(!success) {
                    // Status 3 marks a failure to read the user info, and the whole login is then
                    // treated as failed.
                    GluGServeCallback.javaToNativeFacebook(GluGServeCallback.NATIVE_SOCIAL_EVENT_LOGIN_STATUS, 3, null); // Couldn't get user info properly
                    m_facebookState = FACEBOOK_LOGIN_LOGIN_FAILED;                    
                }
                m_getUserInfoRunner = null;
            }
            public void onComplete(JSONObject json) {
                try {
                    // optString yields an empty string for a missing key, so absent fields are
                    // sent as empty text instead of raising an exception.
                    String uid = json.optString("id");
                    String name = json.optString("name");
                    GServeDebug.log("uid = "+uid+", name = "+name);
                    // Native code receives the uid, then the name, then login status 1, in that
                    // order; the final status marks the login as complete in the game.
                    GluGServeCallback.javaToNativeFacebook(GluGServeCallback.NATIVE_SOCIAL_EVENT_REPORT_UID, 0, GluGServeUtil.stringToNativeByteArray(uid)); // User's UID is fetched
                    char[][] userName = null;
                    userName = new char[1][];
                    userName[0] = GluGServeUtil.stringToNativeCharArray(name);
                    GluGServeCallback.javaToNativeFacebook(GluGServeCallback.NATIVE_SOCIAL_EVENT_REPORT_USERNAME, 0, null, userName); // User's name
                    GluGServeCallback.javaToNativeFacebook(GluGServeCallback.NATIVE_SOCIAL_EVENT_LOGIN_STATUS, 1, null); // Final login success ingame
                }
                catch(Exception ex) {
                    GServeDebug.log("Exception while getting info", ex);
                    wrapUp(false);
                    return;
                }
                // Reached only when all three callbacks ran without throwing.
                wrapUp(true);
            }
        });
    }
    /**
     * Opens a stream.publish dialog with only a message. m_facebookState is left unchanged, so
     * while logged in the listener records just the connection outcome and sends no dialog status.
     */
    public void sendFeed(String feed) {
        GServeDebug.log("GluFBConnect.sendFeed: "+feed);
        Bundle params = new Bundle();
        params.putString("message", feed);
        m_facebook.dialog(UnityPlayer.currentActivity, "stream.publish", params, this);
    }
    public void sendInvite(String inviteStr) {
        GServeDebug.log("GluFBConnect.sendInvite: "+inviteStr);
        // Splits at the first tilde, so "Play now~12345" gives the message "Play now" and the uid
        // "12345", and any later tildes stay in the uid part. Input with no tilde is logged and
        // dropped.
        int delimIndex = inviteStr.indexOf('~');
        if(delimIndex==-1) {
            GServeDebug.log("Facebook error: Cannot parse invite feed.");
            return;
        }
        
        Bundle params = new Bundle();
        params.putString("message", inviteStr.substring(0,delimIndex));
        params.putString("uid", inviteStr.substring(delimIndex+1));
        m_facebook.dialog(UnityPlayer.currentActivity, "stream.publish", params, this);
    }

    // Facebook dialog listener overrides
    public void onComplete(Bundle values) {
        // Called for authorize and stream.publish dialogs alike; the branch taken depends on which
        // flow set m_facebookState before the dialog opened.
        GServeDebug.log("facebook ~~onComplete");
        m_connectionState = CNGS_CONNECTION_COMPLETE;
        GServeDebug.log("facebook "+values.toString()+" empty? "+values.isEmpty());

        if(m_facebookState == FACEBOOK_LOGIN_LOGGING_IN) {
            // Once login is successful, we must get the user info from the server - let's get it now!
            m_facebookState = FACEBOOK_LOGIN_LOGGED_IN;
            GServeDebug.log("facebook ~~onComplete getting user info now");
            // Must follow the state change above, since getUserInfo returns at once unless the
            // state is LOGGED_IN.
            getUserInfo();
        }
        else if(m_facebookState == FACEBOOK_LOGIN_LOGGING_OUT) {
            m_facebookState = FACEBOOK_LOGIN_LOGGED_OUT;
        }
        else if(m_facebookState == FACEBOOK_LOGIN_POSTING_TO_WALL) {
            m_facebookState = FACEBOOK_LOGIN_LOGGED_IN;
            // A post counts as successful only when the bundle holds a post_id and no error_code;
            // an empty bundle counts as a failure.
            if(values.isEmpty() || values.containsKey("error_code") || !values.containsKey("post_id")) {
                // Was an error
                GluGServeCallback.javaToNativeFacebook(GluGServeCallback.NATIVE_SOCIAL_EVENT_DIALOG_STATUS, FACEBOOK_DIALOG_FAILURE, null); // Post to wall failed
            }
            else {
                GluGServeCallback.javaToNativeFacebook(GluGServeCallback.NATIVE_SOCIAL_EVENT_DIALOG_STATUS, FACEBOOK_DIALOG_SUCCESS, null); // Post to wall succeeded
            }
        }
    }
    /**
     * A login failure here reports status 3, while onError reports status 5, so native code can
     * tell an SDK error from a dialog error.
     */
    public void onFacebookError(FacebookError e) {
        m_connectionState = CNGS_CONNECTION_FAIL;
        GServeDebug.log("facebook ~~onFacebookError");
        if(m_facebookState == FACEBOOK_LOGIN_LOGGING_IN) {
            GluGServeCallback.javaToNativeFacebook(GluGServeCallback.NATIVE_SOCIAL_EVENT_LOGIN_STATUS, 3, null); // Login failed
            m_facebookState = FACEBOOK_LOGIN_LOGIN_FAILED;
        }
        else if(m_facebookState == FACEBOOK_LOGIN_LOGGING_OUT) {
            m_facebookState = FACEBOOK_LOGIN_LOGGED_OUT;
        }
        else if(m_facebookState == FACEBOOK_LOGIN_POSTING_TO_WALL) {
            displayPostingToWallFailureModal();
            GluGServeCallback.javaToNativeFacebook(GluGServeCallback.NATIVE_SOCIAL_EVENT_DIALOG_STATUS, FACEBOOK_DIALOG_FAILURE, null); // Post to wall failed
            m_facebookState = FACEBOOK_LOGIN_LOGGED_IN;
        }
    }
    public void onError(DialogError e) {
        m_connectionState = CNGS_CONNECTION_FAIL;
        GServeDebug.log("facebook ~~onError");
        if(m_facebookState == FACEBOOK_LOGIN_LOGGING_IN) {
            GluGServeCallback.javaToNativeFacebook(GluGServeCallback.NATIVE_SOCIAL_EVENT_LOGIN_STATUS, 5, null); // Login failed
            m_facebookState = FACEBOOK_LOGIN_LOGIN_FAILED;
        }
        else if(m_facebookState == FACEBOOK_LOGIN_LOGGING_OUT) {
            m_facebookState = FACEBOOK_LOGIN_LOGGED_OUT;
        }
        else if(m_facebookState == FACEBOOK_LOGIN_POSTING_TO_WALL) {
            displayPostingToWallFailureModal();
            m_facebookState = FACEBOOK_LOGIN_LOGGED_IN;
            GluGServeCallback.javaToNativeFacebook(GluGServeCallback.NATIVE_SOCIAL_EVENT_DIALOG_STATUS, FACEBOOK_DIALOG_FAILURE, null); // Post to wall failed
        }
    }
    /**
     * A cancelled login reports status 2 and deletes the two WebView database files that sit
     * beside the cache directory; cancelled posts report FACEBOOK_DIALOG_CANCELLED.
     */
    public void onCancel() {
        m_connectionState = CNSG_CONNECTION_CANCEL;
        GServeDebug.log("FACEBOOK ~~onCancel");
        if(m_facebookState == FACEBOOK_LOGIN_LOGGING_IN) {
            GluGServeCallback.javaToNativeFacebook(GluGServeCallback.NATIVE_SOCIAL_EVENT_LOGIN_STATUS, 2, null); // Login cancelled
            m_facebookState = FACEBOOK_LOGIN_LOGIN_FAILED;
            
            // Clear Android's webview databases.
            File cachedir = UnityPlayer.currentActivity.getCacheDir();
            // Derives the databases path by replacing every occurrence of /cache in the cache
            // directory path, so /data/data/pkg/cache becomes /data/data/pkg/databases/webview.db.
            File webviewDB = new File( GluGServeUtil.filePathNoEnder(cachedir.getAbsolutePath()).replace("/cache", "/databases/webview.db") );
            File webviewCacheDB = new File( GluGServeUtil.filePathNoEnder(cachedir.getAbsolutePath()).replace("/cache", "/databases/webviewCache.db") );
            if(webviewDB.exists()) {
                webviewDB.delete();
            } else {
                GServeDebug.log("No webview DB to delete.");
            }
            if(webviewCacheDB.exists()) {
                webviewCacheDB.delete();
            } else {
                GServeDebug.log("No webview cache DB to delete.");
            }
        }
        else if(m_facebookState == FACEBOOK_LOGIN_LOGGING_OUT) {
            m_facebookState = FACEBOOK_LOGIN_LOGGED_OUT;
        }
        else if(m_facebookState == FACEBOOK_LOGIN_POSTING_TO_WALL) {
            m_facebookState = FACEBOOK_LOGIN_LOGGED_IN;
            GluGServeCallback.javaToNativeFacebook(GluGServeCallback.NATIVE_SOCIAL_EVENT_DIALOG_STATUS, FACEBOOK_DIALOG_CANCELLED, null); // Post to wall cancelled
        }
    }

    /**
     * The queue setters only store their argument, null included. Nothing is sent until
     * submitQueuedFeed or submitQueuedFriendFeed runs.
     */
    public String m_prompt = null;
    public void queueFeedPrompt( String x ) {
        m_prompt = x;
    }
    public String m_header = null;
    public void queueFeedHeader( String x ) {
        m_header = x;
    }
    public String m_body = null;
    public void queueFeedBody( String x ) {
        m_body = x;
    }
    public String m_feedCaption = null;
    public void queueFeedCaption( String x ) {
        m_feedCaption = x;
    }
    public void submitQueuedFeed() {
        // When the user is not logged in, the queued fields stay set and are used by the next
        // accepted submit.
        if(m_facebookState != FACEBOOK_LOGIN_LOGGED_IN) {
            // Cannot post if not logged in.
            GServeDebug.log("submitQueuedFeed() called while not logged in.");
            return;
        }

        // Hands off to m_viewManipulationHandler, so the dialog opens later on that handler's
        // Looper thread rather than on the caller's thread.
        m_viewManipulationHandler.sendEmptyMessage(MESSAGE_SUBMIT_QUEUED_FEED);
    }
    public String m_friendMessage = null;
    public void queueFriendMessage( String x ) {
        m_friendMessage = x;
    }
    public String m_friendUID = null;
    public void queueFriendUID( String x ) {
        m_friendUID = x;
    }
    public String m_friendLink = null;
    public void queueFriendLink( String x ) {
        m_friendLink = x;
    }
    public String m_friendLinkText = null;
    public void queueFriendLinkText( String x ) {
        m_friendLinkText = x;
    }
    public String m_friendLinkImageURL = null;
    public void queueFriendImageURL( String x ) {
        m_friendLinkImageURL = x;
    }
    public void submitQueuedFriendFeed() {
        // Message and uid are required. This check runs before the login check, and a rejected
        // call leaves every queued friend field in place.
        if(m_friendMessage==null || m_friendUID==null) {
            GServeDebug.log("submitQueuedFriendFeed() with null message or uid...");
            return;
        }
        if(m_facebookState != FACEBOOK_LOGIN_LOGGED_IN) {
            // Cannot post if not logged in.
            GServeDebug.log("submitQueuedFriendFeed() called while not logged in.");
            return;
        }
        GServeDebug.log("GluFBConnect.submitQueuedFriendFeed: "+m_friendMessage);
        // Empty strings become null so that the handler substitutes its defaults: the market page
        // URL for the link, and empty text for the image and the link text.
        if(m_friendLink!=null && m_friendLink.equals(""))
            m_friendLink = null;
        if(m_friendLinkText!=null && m_friendLinkText.equals(""))
            m_friendLinkText = null;
        if(m_friendLinkImageURL!=null && m_friendLinkImageURL.equals(""))
            m_friendLinkImageURL = null;

        m_viewManipulationHandler.sendEmptyMessage(MESSAGE_SUBMIT_QUEUED_FRIEND_MESSAGE);
    }

    /**
     * Message codes for m_viewManipulationHandler; each one selects which queued set of fields
     * becomes a stream.publish dialog.
     */
    private final static int MESSAGE_SUBMIT_QUEUED_FEED = 1;
    private final static int MESSAGE_SUBMIT_QUEUED_FRIEND_MESSAGE = 2;
    /**
     * Both branches set POSTING_TO_WALL before opening the dialog, so the listener callbacks
     * report a dialog status for the post.
     */
    private Handler m_viewManipulationHandler = new Handler() {
        public void handleMessage(Message msg) {
            if(msg.what==MESSAGE_SUBMIT_QUEUED_FEED) {
                    m_facebookState = FACEBOOK_LOGIN_POSTING_TO_WALL;
                    Bundle params = new Bundle();

                    // The plain feed still sends the friend target, link and picture fields, and
                    // clears only prompt, header, body and caption. The friend fields
                    // carry over into later posts.
                    params.putString("target_id" , m_friendUID);
                    params.putString("link"      , m_friendLink);
                    params.putString("picture"   , m_friendLinkImageURL);
                    params.putString("caption"   , m_feedCaption);
                    params.putString("description"   , m_body);
                    params.putString("name"      , m_header);
                    params.putString("user_message_prompt", m_prompt);

                    GServeDebug.log("m_header="+GluGServeUtil.safeString(m_header)+"\nm_prompt="+GluGServeUtil.safeString(m_prompt)+"\nm_body="+GluGServeUtil.safeString(m_body)+"\nm_feedCaption="+GluGServeUtil.safeString(m_feedCaption));
                    m_prompt = null;
                    m_header = null;
                    m_body = null;
                    m_feedCaption = null;
                    m_facebook.dialog(UnityPlayer.currentActivity, "stream.publish", params, GluFBConnect.this);
            } else if(msg.what==MESSAGE_SUBMIT_QUEUED_FRIEND_MESSAGE) {
                    m_facebookState = FACEBOOK_LOGIN_POSTING_TO_WALL;
                    
                    // Builds the attachment as a media list holding one image entry, and
                    // serializes it to JSON with parseMixedHashAsJSON, as it does the action link.
                    MixedHash attachment = new MixedHash();
                    // The default link target is the market details page for this app's package,
                    // used when no friend link was queued.
                    final String MARKET_URL = "https://market.android.com/details?id="+UnityPlayer.currentActivity.getPackageName();
                    GServeDebug.log("MARKET_URL="+MARKET_URL);
                    MixedHash media = new MixedHash();
                    media.putString("type",  "image");
                    media.putString("src",   m_friendLinkImageURL==null?"":m_friendLinkImageURL);
                    media.putString("href",  m_friendLink==null?MARKET_URL:m_friendLink);
                    Vector<MixedHash> mediaContainer = new Vector<MixedHash>();
                    mediaContainer.addElement(media);
                    attachment.putMixedHashVector("media", mediaContainer);

                    MixedHash actionLink = new MixedHash();
                    actionLink.putString("text", m_friendLinkText==null?"":m_friendLinkText);
                    actionLink.putString("href", m_friendLink==null?MARKET_URL:m_friendLink);

                    Bundle params = new Bundle();
                    params.putString("message"   ,  m_friendMessage                                             );
                    params.putString("target_id" ,  m_friendUID                                                 );
                    params.putString("action_links", GluGServeUtil.parseMixedHashAsJSON(actionLink));
                    params.putString("attachment"  ,  GluGServeUtil.parseMixedHashAsJSON(attachment) );
                    
                    GServeDebug.log("action_links: "+params.getString("action_links"));
                    GServeDebug.log("attachment: "+params.getString("attachment"));
                    
                    // All five friend fields are cleared here, so each friend post needs its
                    // fields queued again.
                    m_friendMessage = null;
                    m_friendUID = null;
                    m_friendLink = null;
                    m_friendLinkText = null;
                    m_friendLinkImageURL = null;
                    m_facebook.dialog(UnityPlayer.currentActivity, "stream.publish", params, GluFBConnect.this);
            }
        }
    };
    private void displayPostingToWallFailureModal() {
    }

    private final Handler msgQueue;
    /**
     * Returns null when the picture must be fetched, using the same rule as shouldFileBeReplaced.
     * Otherwise it returns the extension of the cached copy, preferring .png when both exist. The
     * ".wtf" branch is reached only if both files disappear between the two checks.
     */
    private String shouldFileBeReplacedIfNotGetExtension(String saveDirPath, String userUID, long fileTooOldDate) {
        // Figure out if the file should be fetched or not.
        File testFileA = new File( saveDirPath+userUID+".png");
        boolean testFileAYes = !testFileA.exists();
        File testFileB = new File( saveDirPath+userUID+".jpg");
        boolean testFileBYes = !testFileB.exists();

        boolean shouldReplaceFile = (testFileAYes && testFileBYes) || 
                (!testFileAYes && testFileA.lastModified() <= fileTooOldDate) || 
                (!testFileBYes && testFileB.lastModified() <= fileTooOldDate);
        if(!shouldReplaceFile) {
            if( new File(saveDirPath+userUID+".png").exists() ) {
                return ".png";
            } else if( new File(saveDirPath+userUID+".jpg").exists() ) {
                return ".jpg";
            } else {
                return ".wtf";
            }
        } else {
            return null;
        }
    }
    /**
     * Queue entry for one picture request, holding the requested size and the user uid.
     */
    public static class FBItem {
      public String imageSize = null;
      public String imageUser = null;
      public FBItem(String a, String b) {
        this.imageSize = a;
        this.imageUser = b;
      }
      public boolean equals(Object o) {
        // Size is ignored, so a request for a second size of a queued user is dropped.
        return (o instanceof FBItem) && this.imageUser.equals(((FBItem)o).imageUser);
      }
    };
    /**
     * Holds requests whose download threads have not finished. contains and removeElement go
     * through FBItem.equals, so entries match by uid alone, and Vector's synchronized methods let
     * worker threads remove entries while callers add them.
     */
    public Vector<FBItem> m_friendRequestQueue = new Vector<FBItem>();
    /**
     * Sent as the type query value and appended to cache file names; it stays in effect for all
     * later requests until it is changed.
     */
    public String m_nextImageSize = "small";
    public void setNextFriendRequestSize(String type) {
        m_nextImageSize = type;
    }
    public void requestFriendPicsStartingWith(String rawUserUID) {
        // A request is dropped silently when more than 10 are pending. With 10 pending, a request
        // is still added, making 11, and the next one is dropped.
        if(m_friendRequestQueue.size()>10) {
            /* Too many items being downloaded. */
        } else {
            final FBItem fbItem = new FBItem(m_nextImageSize, rawUserUID);
            // A uid that is already pending, at any size, is dropped without a callback.
            if(!m_friendRequestQueue.contains(fbItem)) {
                m_friendRequestQueue.addElement(fbItem);
                // Each accepted request downloads on its own new thread.
                new Thread(new Runnable(){
                    public void run() {
                        // With no current activity, the thread ends at once and sends no callback.
                        if(UnityPlayer.currentActivity==null) {
                            return;
                        }
                        String saveDirPath = GluGServeUtil.filePathWithEnder(GluGServeUtil.getFacebookSaveDirectory());
                        String friendRawUID = fbItem.imageUser;
                        String friendRawGB = fbItem.imageSize;

                        // Files older than 3 days are fetched again.
                        final long fileTooOldDate = System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 3); // 3 days

                        // Cache names carry the size, so uid 123 at size small is looked up as
                        // 123_small.png or 123_small.jpg.
                        String userUID = friendRawUID + "_" + friendRawGB;

                        // The cutoff subtracts 1000*60*60*24*3 = 259,200,000 ms, which stays
                        // within int range before the subtraction widens it to long.
                        String stillNeedsToFetched = shouldFileBeReplacedIfNotGetExtension(saveDirPath, userUID, fileTooOldDate);
            
                        if(stillNeedsToFetched==null) {

                            // Makes up to five attempts, and each failure sleeps 5 s, so an
                            // unreachable picture holds the thread for about 25 s. Setting the
                            // counter to 0 after a usable response ends the loop.
                            for(int doYouWantToRetry = 5; doYouWantToRetry>0; doYouWantToRetry--) {
                                // FETCH THE FILE
                                String BYTE_SIZE_2 = "http://graph.facebook.com/@USERUID1@/picture?type="+friendRawGB;

                                // Here, we'll download the file.
                                String getThisURL = BYTE_SIZE_2.replace("@USERUID1@", friendRawUID);
                                GServeDebug.log("Checking URL: "+getThisURL);
                                byte[] byteArrayContents = GluGServeUtil.getByteArrayContentsFromURL(getThisURL, false);

                                int fileExtensionTypeAsInt = -1;
                                File fileBeingSaved = null;
                                // A null response, or one shorter than 4 bytes, counts as a failed
                                // attempt.
                                if(byteArrayContents==null || byteArrayContents.length<4) {
                                    GServeDebug.log("Failed, will retry in 5sec: "+getThisURL);
                                    GluGServeUtil.sleep(5000);
                                } else {
            
                                    fileExtensionTypeAsInt = GluGServeUtil.getMIMEType(byteArrayContents);
                                    if(fileExtensionTypeAsInt==0x89504e47 || fileExtensionTypeAsInt==0xFFD8) { // 0x89 P N G or 0xFFD8 JPEG SOI marker
                                        // mimeTypeToExtension supplies the extension for the two
                                        // recognized signatures, and any other content is saved as
                                        // .png.
                                        stillNeedsToFetched = GluGServeUtil.mimeTypeToExtension(fileExtensionTypeAsInt);
                                        fileBeingSaved = new File( saveDirPath+userUID+stillNeedsToFetched );
                                    } else {
                                        // Assume PNG
                                        stillNeedsToFetched = ".png";
                                        fileBeingSaved = new File( saveDirPath+userUID+stillNeedsToFetched );                
                                    }
            
                                    if(fileBeingSaved != null) {
                                        try {
                                            // Removes the plain-named copies of this uid, in both
                                            // extensions, before writing the sized file that will
                                            // later be renamed onto that name.
                                            deleteSingleUserFile(saveDirPath, friendRawUID);
                                            FileOutputStream pictureSaver = new FileOutputStream(fileBeingSaved);
                                            GluGServeUtil.writeByteArray(pictureSaver, byteArrayContents);
                                            pictureSaver.close();
                                            byteArrayContents = null;
                                            GServeDebug.log("Successfully changed: "+fileBeingSaved.getAbsolutePath());
                                        } catch(Exception ex) {
                                            GServeDebug.log("Failed to save file for some reason.");
                                        }
                                    }
                                    doYouWantToRetry = 0;
                                }
                            }
                        }
                        // Null only when every attempt failed; in that case the rename is skipped,
                        // but the done callback still fires.
                        final String finalExtension = stillNeedsToFetched;
                        // Native code reads the picture under the plain uid name, such as 123.png,
                        // while the sized name 123_small.png serves only as the download target.
                        final File fileForNative = new File( saveDirPath+friendRawUID+finalExtension );
                        final File specificFile = new File( saveDirPath+userUID+finalExtension );
                        // The entry leaves the queue before the callback is posted, so a new
                        // request for this uid can start at once.
                        m_friendRequestQueue.removeElement(fbItem);

                        // Runs the rename and the callback on msgQueue's thread. The callback
                        // fires for a cached hit, a download and a failed fetch alike.
                        msgQueue.post( new Runnable() { public void run() {
                            if(finalExtension!=null) {
                                specificFile.renameTo(fileForNative);
                            }
                            GluGServeCallback.javaToNativeFacebook(GluGServeCallback.NATIVE_SOCIAL_EVENT_LOADPIC_DONE, 0, null); // Thumbnail has potentially been downloaded.
                        } } );
                    }
                }).start();
            }
        }
    }
}
