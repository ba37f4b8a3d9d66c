/*
 * Hosts the forum browser and routes the menu, Back and list taps. On creation it finds or adds
 * ForumBrowseHostFragment and listens to that fragment's child back stack. The name of the top
 * entry decides, in onBrowseChanged, which bars are shown. Menu items either clear that stack or
 * replace its contents with one topic or conversation list. Picked topics and conversations are
 * opened as web links through an ACTION_VIEW intent.
 */
package com.appyet.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.context.Constants.TopicListMode;
import com.appyet.data.Module;
import com.film.noir.movies.R;

import api.ApiResponse;
import app.forum.topic.ForumBrowseHostFragment;
import app.forum.topic.ForumConversationBoxFragment;
import app.forum.topic.ForumTopicFragment;
import callback.MainActivityCallback;
import model.ForumItem;
import model.UserInfo;

/**
 * The start: shows the forum module's browser, and its menu opens the module's other lists in the
 * browser's frame. A topic or a conversation that is picked opens on the forum site.
 */
public class MainActivity extends AppCompatActivity implements ForumTopicFragment.OnForumSelectedListener, ForumConversationBoxFragment.ConversationListener {
    public ApplicationContext appContext;
    public Module module;
    public ForumBrowseHostFragment hostFragment;
    public MainActivityCallback fragmentCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        this.appContext = (ApplicationContext) getApplicationContext();
        // Hands the app bar view to the shared toolbar helper, which onBrowseChanged then shows
        // and hides.
        this.appContext.toolbarHelper.bar = findViewById(R.id.app_bar);
        // The forum module id comes from an integer resource, so this activity always shows the
        // same module.
        this.module = this.appContext.moduleManager.getModule(getResources().getInteger(R.integer.forum_module_id));
        setTitle(this.module.name);

        // After recreation the framework restores the host fragment under its tag, so a second one
        // is not added.
        this.hostFragment = (ForumBrowseHostFragment) getSupportFragmentManager().findFragmentByTag("ForumBrowseHostFragment");
        if (this.hostFragment == null) {
            this.hostFragment = new ForumBrowseHostFragment();
            Bundle args = new Bundle();
            args.putLong("ModuleId", this.module.id);
            this.hostFragment.setArguments(args);
            // commitNow attaches the host at once, so its child fragment manager can be used on
            // the next line.
            getSupportFragmentManager().beginTransaction().replace(R.id.main_content, this.hostFragment, "ForumBrowseHostFragment").commitNow();
        }
        // The listener is added on every creation, including after recreation, because each new
        // activity instance needs its own.
        this.hostFragment.getChildFragmentManager().addOnBackStackChangedListener(this::onBrowseChanged);
    }

    public void setFragmentCallback(MainActivityCallback fragmentCallback) {
        this.fragmentCallback = fragmentCallback;
    }

    @Override
    public void onBackPressed() {
        // Without a registered callback, or when the child stack is empty, Back falls through to
        // the default and leaves the activity.
        if (this.fragmentCallback == null || !this.fragmentCallback.onBackPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * What the browser shows changed (each entry is named after its fragment's class): the bars
     * show again, the 50 dp bar not over the conversations list, whose header leaves room for the
     * action bar alone. The search field stays only for a topic list, which shows it on resume.
     */
    public void onBrowseChanged() {
        FragmentManager childManager = this.hostFragment.getChildFragmentManager();
        int count = childManager.getBackStackEntryCount();
        // An empty stack is treated as the root browse level.
        String shown = count == 0 ? "ForumBrowseFragment" : childManager.getBackStackEntryAt(count - 1).getName();
        showToolbar(null);
        if (shown.equals("ForumConversationBoxFragment")) {
            this.appContext.toolbarHelper.hide();
        } else {
            this.appContext.toolbarHelper.show();
        }
        // The search field is only hidden here; nothing in this method shows it again.
        if (!shown.equals("ForumTopicFragment")) {
            findViewById(R.id.app_bar_search).setVisibility(View.GONE);
        }
    }

    public boolean isToolbarVisible() {
        return getSupportActionBar().isShowing();
    }

    /**
     * Hides the action bar, then runs endAction when there is one.
     */
    public void hideToolbar(Runnable endAction) {
        getSupportActionBar().hide();
        if (endAction != null) {
            endAction.run();
        }
    }

    public void showToolbar(Runnable endAction) {
        getSupportActionBar().show();
        if (endAction != null) {
            endAction.run();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.menu_forums) {
            // Pops every entry, back to the root forum list.
            this.hostFragment.getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else if (id == R.id.menu_subscribed) {
            openTopicList(TopicListMode.Subscribed);
        } else if (id == R.id.menu_unread) {
            openTopicList(TopicListMode.Unread);
        } else if (id == R.id.menu_participated) {
            openTopicList(TopicListMode.Participated);
        } else if (id == R.id.menu_timeline) {
            openTopicList(TopicListMode.Timeline);
        } else if (id == R.id.menu_started_by) {
            openTopicList(TopicListMode.StartedBy);
        } else if (id == R.id.menu_replied_by) {
            openTopicList(TopicListMode.RepliedBy);
        } else if (id == R.id.menu_conversations) {
            Bundle args = new Bundle();
            args.putLong("ARG_MODULE_ID", this.module.id);
            openList(new ForumConversationBoxFragment(), args);
        } else if (id == R.id.menu_sign_in) {
            startActivity(new Intent(this, ForumSignInActivity.class).putExtra("ARG_MODULE_ID", this.module.id));
        } else {
            return super.onOptionsItemSelected(item);
        }
        // Returning true tells the framework the item was handled here.
        return true;
    }

    /**
     * A list of the signed-in user's (a guest's lists name no user).
     */
    public void openTopicList(TopicListMode mode) {
        // getUserInfo never returns null, but its userName and userId stay null until a sign-in
        // succeeds.
        UserInfo user = this.appContext.forumManager.getUserInfo(this.module.id);
        Bundle args = new Bundle();
        args.putLong("ARG_MODULE_ID", this.module.id);
        args.putSerializable("ARG_DISPLAY_MODE", mode);
        args.putString("ARG_USER_NAME", user.userName);
        args.putString("ARG_USER_ID", user.userId);
        openList(new ForumTopicFragment(), args);
    }

    /**
     * Puts the list into the browser's frame, in place of whatever the browser showed; Back returns
     * to the forums.
     */
    public void openList(Fragment fragment, Bundle args) {
        fragment.setArguments(args);
        String tag = fragment.getClass().getSimpleName();
        FragmentManager childManager = this.hostFragment.getChildFragmentManager();
        // Clearing first keeps at most one list on the stack, so opening Unread after Subscribed
        // replaces it rather than stacking on top of it.
        childManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // The pop and this commit are queued in order, so the pop is done before the list is
        // added.
        childManager.beginTransaction().replace(R.id.forum_browse_root_frame, fragment, tag).addToBackStack(tag).commit();
    }

    @Override
    public void onForumSelected(Long moduleId, String forumId, String topicId) {
        viewTopic(this, moduleId, forumId, topicId);
    }

    @Override
    public void onConversationSelected(Long moduleId, String conversationId) {
        // The link is built from the user of the module passed in, not from this activity's module
        // field.
        UserInfo user = this.appContext.forumManager.getUserInfo(moduleId);
        view(this, ApiResponse.buildConversationLink(user, conversationId));
    }

    /**
     * Opens the topic that the list stored in forumState on the forum site.
     */
    public static void viewTopic(Activity activity, Long moduleId, String forumId, String topicId) {
        ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
        // currentItem must be set before this call. Its title is passed but not used in the link,
        // and isAnnouncement picks the link form.
        ForumItem item = appContext.forumState.currentItem;
        UserInfo user = appContext.forumManager.getUserInfo(moduleId);
        view(activity, ApiResponse.buildShareLink(user, topicId, item.title, forumId, item.isAnnouncement));
    }

    public static void view(Activity activity, String link) {
        // ACTION_VIEW hands the link to whatever app the system resolves for it.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }
}
