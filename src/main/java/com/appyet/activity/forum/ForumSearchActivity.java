/*
 * Hosts a single topic list in search mode, filling the whole content area, and opens a picked
 * topic on the forum site through MainActivity's shared viewTopic.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.activity.MainActivity;
import com.appyet.context.Constants.TopicListMode;
import com.film.noir.movies.R;

import app.forum.topic.ForumTopicFragment;

/**
 * Lists the topics of module "ARG_MODULE_ID" that match "ARG_SEARCH_QUERY".
 */
public class ForumSearchActivity extends AppCompatActivity implements ForumTopicFragment.OnForumSelectedListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String query = getIntent().getStringExtra("ARG_SEARCH_QUERY");
        setTitle(getString(R.string.search) + ": " + query);
        // On recreation the framework restores the list fragment itself, so it is added only on
        // the first creation.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            // The module id comes from the intent and defaults to 0.
            args.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
            args.putString("ARG_SEARCH_QUERY", query);
            args.putSerializable("ARG_DISPLAY_MODE", TopicListMode.Search);
            ForumTopicFragment fragment = new ForumTopicFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public void onForumSelected(Long moduleId, String forumId, String topicId) {
        // Relies on forumState.currentItem, as the main screen does.
        MainActivity.viewTopic(this, moduleId, forumId, topicId);
    }
}
