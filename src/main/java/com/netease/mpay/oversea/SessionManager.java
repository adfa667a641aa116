/*
 * Keeps one process-wide SessionManager that lazily loads a UserSession and reports login state as
 * a JSON string. The first fetchLoginState call loads the session on a background executor and
 * answers on the main thread. Later calls reuse the cached session and answer at once on the
 * caller's thread. startLogin hands the login data to ActivityNavigator.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.netease.mpay.oversea.ui.TransmissionData;

import org.json.JSONObject;

public class SessionManager {
    private static SessionManager instance = null;
    private SessionManager(){}
    /**
     * Double-checked creation: the lock is taken only while instance is still null.
     */
    public static SessionManager getInstance() {
        if (instance == null) {
            synchronized (SessionManager.class) {
                if (instance == null) {
                    instance = new SessionManager();
                }
            }
        }
        return instance;
    }
    UserSession session;

    public void fetchLoginState(Context context, DataCallback callback){
        if(session == null) {
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // The session is loaded off the main thread, then the callback is posted to
                    // the main looper.
                    session = UserSession.load(context);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject state = new JSONObject();
                            try {
                                // hasLocalGuest is written as the negation of session.localGuest,
                                // so a localGuest of false reports true.
                                state.put("hasLocalGuest",!session.localGuest);
                                state.put("uid",session.uid);
                            } catch (Exception e) {
                            }
                            callback.onResult(new Result(state.toString()));
                        }
                    });
                }
            });
        } else {
            JSONObject state = new JSONObject();
            try {
                state.put("hasLocalGuest",!session.localGuest);
                state.put("uid",session.uid);
            } catch (Exception e) {
            }
            callback.onResult(new Result(state.toString()));
        }
    }
    public void startLogin(Activity activity, TransmissionData.LoginData data){
       ActivityNavigator.launchDataPage(activity,data);
    }
}
