/*
 * Reuses the two-field form for a user name and password, masks the second field, and signs in
 * through the forum manager.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.InputType;

import com.film.noir.movies.R;

import api.ForumApi;

/**
 * Signs the user in to the module's forum with a user name and password.
 */
public class ForumSignInActivity extends ForumFormActivity {
    public ForumSignInActivity() {
        super(R.string.sign_in, R.string.user_name, R.string.password);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is set after super.onCreate, which is where the fields array is filled.
        this.fields[1].setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    @Override
    public ForumApi.Response<?> send(String[] values) throws Exception {
        return this.appContext.forumManager.signIn(this.moduleId, values[0], values[1]);
    }
}
