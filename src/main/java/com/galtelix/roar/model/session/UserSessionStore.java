package com.galtelix.roar.model.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galtelix.roar.model.roar.UserViewModel;

import java.io.IOException;

/**
 * Keeps the signed-in user in the app's shared preferences, as the user's JSON under one key.
 */
public class UserSessionStore {

    private static final String TAG = UserSessionStore.class.getSimpleName();

    private static final String PREFS_NAME = "user_session";
    private static final String KEY_USER = "user";

    private final ObjectMapper mapper = new ObjectMapper();

    private UserSessionStore() {
    }

    public static UserSessionStore getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Returns the stored user, or null when none is stored or the stored JSON cannot be read.
     */
    public UserViewModel getUser(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String json = prefs.getString(KEY_USER, null);

        if (TextUtils.isEmpty(json)) {
            return null;
        }

        try {
            return mapper.readValue(json, UserViewModel.class);
        } catch (IOException e) {
            Log.e(TAG, null, e);
            return null;
        }
    }

    /**
     * The holder class delays creating the instance until getInstance first runs.
     */
    public static class SingletonHolder {
        public static final UserSessionStore INSTANCE = new UserSessionStore();
    }
}
