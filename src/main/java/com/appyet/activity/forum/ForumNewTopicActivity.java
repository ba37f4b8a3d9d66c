/*
 * Uses the base form with the middle field hidden (hint 0) and sends the first and third texts as
 * subject and body. The forum id is read from the intent at send time.
 */
package com.appyet.activity.forum;

import com.film.noir.movies.R;

import api.ForumApi;

/**
 * Posts a new topic, a subject and a message, to the forum "ARG_FORUM_ID".
 */
public class ForumNewTopicActivity extends ForumFormActivity {
    public ForumNewTopicActivity() {
        super(R.string.new_topic, R.string.subject, 0, R.string.message);
    }

    @Override
    public ForumApi.Response<?> send(String[] values) throws Exception {
        String forumId = getIntent().getStringExtra("ARG_FORUM_ID");
        return this.appContext.forumManager.newTopic(this.moduleId, forumId, values[0], values[2]);
    }
}
