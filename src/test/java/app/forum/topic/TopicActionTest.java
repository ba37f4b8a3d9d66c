/*
 * Drives topic actions through Robolectric against the server field of the base class: opening a
 * topic, the row context menu, posting a new topic, signing in and searching. Each test either
 * starts the main activity or builds a form activity straight from a captured Intent. It then
 * checks the next started activity, the toast, the list contents and the state held by
 * app.forumManager and app.forumState. Some tests sign user 1 in through the manager before the
 * screen loads so that user-only actions work. Stopping the server partway through a test drives
 * the error path.
 */
package app.forum.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.film.noir.movies.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import model.TopicItem;

public class TopicActionTest extends ForumTestBase {
    @Test
    public void tappingATopicOpensItsPageOnTheForumSite() {
        MainActivity activity = startMain();
        click(browseTo(activity, "Classic Noir", "The Forties"), "Laura");
        // The click records the chosen topic in app.forumState as well as starting the view Intent
        // checked next.
        assertEquals("Laura", app.forumState.currentItem.title);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The ids f=2 and t=103 come from the server's loaded data, and the host part from
        // server.url(), so the topic URL follows the server's port.
        assertEquals(server.url() + "/viewtopic.php?f=2&t=103", view.getDataString());
    }

    /**
     * Overrides getMenuInfo so that onContextItemSelected reads the same row info that was used to
     * build the menu, as an item from a real long press would carry it.
     */
    public static RoboMenuItem item(int id, ContextMenu.ContextMenuInfo info) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
    }

    @Test
    public void theRowMenuTitlesSharesAndSubscribesThePressedRow() throws Exception {
        // Signing in first matters because the server refuses subscribe and unsubscribe calls from
        // a session with no user and answers them with the sign-in message.
        app.forumManager.signIn(1, "alice", "noir1944");
        MainActivity activity = startMain();
        ForumTopicFragment topics = browseTo(activity, "Classic Noir", "The Forties");
        // The list position counts the header row; the row below is "Spoiler policy".
        int position = position(topics, "Forum rules");
        // The row is scrolled into view first, so that getVisibleChildView can find it later; the
        // menu info gets that same list position, with a null view and id 0.
        topics.listView.setSelection(position);
        settle();
        AdapterContextMenuInfo info = new AdapterContextMenuInfo(null, position, 0);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The menu is built by calling the fragment directly rather than by a long press; its
        // header must be the pressed row's title.
        topics.onCreateContextMenu(menu, topics.listView, info);
        assertEquals("Forum rules", menu.getHeaderTitle().toString());
        assertTrue(menu.findItem(R.id.menu_toggle_subscribe).isVisible());

        topics.onContextItemSelected(item(R.id.menu_share, info));
        // The started Intent wraps the send Intent in EXTRA_INTENT; its text is the title, a blank
        // line, then the topic URL with t=130.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Forum rules\n\n" + server.url() + "/viewtopic.php?f=2&t=130", send.getStringExtra(Intent.EXTRA_TEXT));

        topics.onContextItemSelected(item(R.id.menu_toggle_subscribe, info));
        settle();
        // The icon on the pressed row must show once the toggle has run, and the server must list
        // the topic among the first 20 subscriptions read back for id 1.
        assertEquals(View.VISIBLE, topics.getVisibleChildView(position).findViewById(R.id.subscribe_icon).getVisibility());
        boolean subscribed = false;
        for (TopicItem topic : app.forumManager.getSubscribedTopics(1, 0, 20)) {
            subscribed |= topic.title.equals("Forum rules");
        }
        assertTrue(subscribed);

        // With the server stopped, the next toggle's call fails, and the only visible sign is the
        // standard error toast.
        server.stop();
        topics.onContextItemSelected(item(R.id.menu_toggle_subscribe, info));
        settle();
        assertEquals(activity.getString(R.string.standard_error_message), toast());
    }

    @Test
    public void newTopicSendsAGuestToSignInAndAPostedTopicReloadsTheList() throws Exception {
        MainActivity activity = startMain();
        ForumTopicFragment topics = browseTo(activity, "Classic Noir", "The Fifties");
        // As a guest the floating button leads to the sign-in screen; that start is recorded on
        // the application, not on the main activity.
        topics.fab.performClick();
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        app.forumManager.signIn(1, "alice", "noir1944");
        // Once signed in, the menu item opens the new-topic form for a result; the captured Intent
        // is used to build the form, so its extras reach it.
        topics.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_thread));
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ForumNewTopicActivity form = Robolectric.buildActivity(ForumNewTopicActivity.class, intent).setup().get();
        // A subject of only a space counts as empty, so it is trimmed before the check; the form
        // must stay open for another try.
        send(form, " ", "", "Kubrick's heist noir.");
        assertEquals("The subject is empty.", toast());
        assertFalse(form.isFinishing());
        send(form, "The Killing", "", "Kubrick's heist noir.");
        // Result code 1 marks a posted topic; the same code is passed back to the main activity
        // below to trigger the reload.
        assertEquals(1, shadowOf(form).getResultCode());
        assertTrue(form.isFinishing());

        // The new topic has the latest post time in the forum, so after the reload it heads the
        // list.
        shadowOf(activity).receiveResult(intent, 1, null);
        settle();
        assertEquals("The Killing", names(topics).get(0));
    }

    @Test
    public void signInChecksTheNameAndPassword() {
        // The module id is passed as a long, 1L, and the form is built straight from this Intent
        // without going through the main activity.
        Intent intent = new Intent(app, ForumSignInActivity.class).putExtra("ARG_MODULE_ID", 1L);
        ForumSignInActivity form = Robolectric.buildActivity(ForumSignInActivity.class, intent).setup().get();
        // A wrong password must leave the manager signed out and the form open, and only the right
        // one finishes the form.
        send(form, "alice", "wrong");
        assertEquals("Wrong user name or password.", toast());
        assertFalse(app.forumManager.getUserInfo(1).isLoggedIn());
        send(form, "alice", "noir1944");
        assertTrue(form.isFinishing());
        assertTrue(app.forumManager.getUserInfo(1).isLoggedIn());
    }

    @Test
    public void searchListsTheMatchingTopics() {
        MainActivity activity = startMain();
        ForumTopicFragment topics = browseTo(activity, "Classic Noir", "The Forties");
        // Clicking the search action must expand the menu item's action view; submitting the query
        // then starts the search activity from the application context.
        activity.findViewById(R.id.app_bar_search).performClick();
        assertTrue(topics.searchMenuItem.isActionViewExpanded());
        topics.searchView.setQuery("femme fatale", true);
        Intent intent = shadowOf(app).getNextStartedActivity();
        ForumSearchActivity search = Robolectric.buildActivity(ForumSearchActivity.class, intent).setup().get();
        settle();
        // The results fragment sits in android.R.id.content; three topics in the data match the
        // query in their title or in a post's text.
        ForumTopicFragment results = (ForumTopicFragment) search.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertEquals(3, names(results).size());
        assertTrue(names(results).contains("Laura"));
    }
}
