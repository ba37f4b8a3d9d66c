/*
 * Hands out random UUID strings that are made on the first request for a name and kept in a
 * private preferences file, so later calls and later runs get the same value back.
 */
package com.appyet.manager;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import model.UserInfo;

/**
 * The keys that the app sends when it opens a forum session: one made per install, and one per
 * forum site (board). Both are made once and kept in the app's preferences.
 */
public class KeyStore {
    public final SharedPreferences preferences;

    public KeyStore(Context context) {
        this.preferences = context.getSharedPreferences("forum_keys", Context.MODE_PRIVATE);
    }

    public String getDeviceKey(UserInfo user) {
        return getKey("device_key");
    }

    public String getBoardKey(UserInfo user) {
        return getKey("board_key:" + user.forumUrl);
    }

    /**
     * Synchronized so that two first calls on one KeyStore for the same missing name cannot each
     * store a different UUID.
     */
    public synchronized String getKey(String name) {
        String key = this.preferences.getString(name, null);
        if (key == null) {
            key = UUID.randomUUID().toString();
            this.preferences.edit().putString(name, key).apply();
        }
        return key;
    }
}
