/*
 * Fills the base form with recipient, subject and message hints and passes the three texts, in
 * that order, to the forum manager's newConversation for the current module.
 */
package com.appyet.activity.forum;

import com.film.noir.movies.R;

import api.ForumApi;

/**
 * Starts a private conversation: a recipient, a subject and a message.
 */
public class ForumNewConversationActivity extends ForumFormActivity {
    public ForumNewConversationActivity() {
        super(R.string.new_conversation, R.string.recipient, R.string.subject, R.string.message);
    }

    @Override
    public ForumApi.Response<?> send(String[] values) throws Exception {
        return this.appContext.forumManager.newConversation(this.moduleId, values[0], values[1], values[2]);
    }
}
