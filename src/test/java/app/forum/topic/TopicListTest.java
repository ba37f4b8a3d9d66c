/*
 * Checks how topic lists load, page and respond in the main activity. It covers the browse order
 * of announcements and stickies, paging until a short page, the empty and error states, and the
 * user lists opened from the options menu. It also covers refresh, the pull-to-refresh gate and
 * hiding the bars on scroll. Each test reaches a ForumTopicFragment through the base class helpers
 * and reads its adapter, list footers, views and flags such as canLoadMore. Tests of user lists
 * sign user 1 in through app.forumManager before startMain, and some stop the server to reach the
 * error path.
 */
package app.forum.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.appyet.activity.MainActivity;
import com.appyet.context.Constants.TopicListMode;
import com.film.noir.movies.R;
import com.github.ksoichiro.android.observablescrollview.ScrollState;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class TopicListTest extends ForumTestBase {
    @Test
    public void browseModePutsAnnouncementsAndStickiesFirstAndPagesToTheEnd() {
        ForumTopicFragment topics = browseTo(startMain(), "Classic Noir", "The Forties");
        // Each group is inserted at the head one by one, so it ends up reversed; the deleted sticky is left out.
        assertEquals(Arrays.asList("Welcome to the Forties", "Film night on Friday", "Forum rules", "Spoiler policy", "The Maltese Falcon"), names(topics).subList(0, 5));
        // After the first load the adapter holds 24 rows and the list keeps one footer, which
        // stays for as long as more can load.
        assertEquals(24, topics.adapter.getCount());
        assertEquals(1, topics.listView.getFooterViewsCount());

        // Selecting the second-to-last list row, just above the footer, must bring in the next
        // page; that page is short, so canLoadMore turns false and the footer goes.
        topics.listView.setSelection(topics.listView.getCount() - 2);
        settle();
        assertEquals("Phantom Lady", names(topics).get(28));
        assertFalse(topics.canLoadMore);
        assertEquals(0, topics.listView.getFooterViewsCount());
    }

    @Test
    public void aShortPageEndsPagingAnEmptyForumShowsTheEmptyViewAndAFailureTheErrorToast() {
        MainActivity activity = startMain();
        ForumTopicFragment topics = browseTo(activity, "Classic Noir", "The Fifties");
        // The Fifties has only three topics, fewer than a full page, so paging ends after the
        // first load with no footer.
        assertEquals(Arrays.asList("Touch of Evil", "Kiss Me Deadly", "The Big Heat"), names(topics));
        assertFalse(topics.canLoadMore);
        assertEquals(0, topics.listView.getFooterViewsCount());

        // Two back presses leave the forum reached through two names, so that the next browseTo
        // starts over from the top list.
        activity.onBackPressed();
        activity.onBackPressed();
        settle();
        // A forum with no topics must hide the list and show the empty view instead.
        ForumTopicFragment empty = browseTo(activity, "Empty Reels");
        assertEquals(View.VISIBLE, empty.emptyView.getVisibility());
        assertEquals(View.GONE, empty.listView.getVisibility());

        activity.onBackPressed();
        settle();
        // With the server stopped the load fails, so the standard error toast appears and the
        // empty view is shown, just as for an empty forum.
        this.server.stop();
        ForumTopicFragment failed = browseTo(activity, "Off Topic");
        assertEquals(activity.getString(R.string.standard_error_message), toast());
        assertEquals(View.VISIBLE, failed.emptyView.getVisibility());
    }

    @Test
    public void theMenuOpensEveryListInTheBrowserFrameAndBackReturns() throws Exception {
        app.forumManager.signIn(1, "alice", "noir1944");
        MainActivity activity = startMain();
        // The items and modes arrays run in parallel: the menu id at each index must open a
        // fragment in the mode at the same index.
        int[] items = {R.id.menu_subscribed, R.id.menu_unread, R.id.menu_participated, R.id.menu_timeline, R.id.menu_started_by, R.id.menu_replied_by};
        TopicListMode[] modes = {TopicListMode.Subscribed, TopicListMode.Unread, TopicListMode.Participated, TopicListMode.Timeline, TopicListMode.StartedBy, TopicListMode.RepliedBy};
        for (int i = 0; i < items.length; i++) {
            ForumTopicFragment topics = openList(activity, items[i]);
            assertEquals(modes[i], topics.displayMode);
            // Each list carries the signed-in user's id as the String "1", even though sign-in
            // used the int 1.
            assertEquals("1", topics.getArguments().getString("ARG_USER_ID"));
        }
        // A single back press after six menu picks returns to the browse fragment, so each pick
        // replaces the previous list rather than stacking on it.
        activity.onBackPressed();
        settle();
        assertTrue(frame(activity, R.id.forum_browse_root_frame) instanceof ForumBrowseFragment);
    }

    @Test
    public void eachListIsTheSignedInUsersOwn() throws Exception {
        app.forumManager.signIn(1, "alice", "noir1944");
        MainActivity activity = startMain();
        // Subscribed forums come first, then the subscribed topics, newest post first.
        assertEquals(Arrays.asList("The Fifties", "Modern Noir", "The Maltese Falcon", "Laura", "Touch of Evil"), names(openList(activity, R.id.menu_subscribed)));
        // The Maltese Falcon must be missing from the unread list, so it is marked read for this
        // user in the server data; the timeline puts it first because it has the newest last post.
        assertFalse(names(openList(activity, R.id.menu_unread)).contains("The Maltese Falcon"));
        assertTrue(names(openList(activity, R.id.menu_participated)).contains("Out of the Past"));
        assertEquals("The Maltese Falcon", names(openList(activity, R.id.menu_timeline)).get(0));
        assertTrue(names(openList(activity, R.id.menu_started_by)).contains("Laura"));
        assertTrue(names(openList(activity, R.id.menu_replied_by)).contains("Out of the Past"));
    }

    @Test
    public void aGuestsStartedByListShowsTheServersMessage() {
        MainActivity activity = startMain();
        // As a guest, the started-by call fails, and the toast shows the server's own result text;
        // the empty view stays visible.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_started_by));
        settle();
        assertEquals("Please sign in first.", toast());
        assertEquals(View.VISIBLE, ((ForumTopicFragment) frame(activity, R.id.forum_browse_root_frame)).emptyView.getVisibility());
    }

    @Test
    public void subscribedForumRowsOpenTheirSubForumsOrTopics() throws Exception {
        app.forumManager.signIn(1, "alice", "noir1944");
        MainActivity activity = startMain();
        ForumTopicFragment subscribed = openList(activity, R.id.menu_subscribed);
        // The search action shows over the subscribed list and hides over a sub-forum list; back
        // must restore both the same fragment instance and the action.
        View search = activity.findViewById(R.id.app_bar_search);
        assertEquals(View.VISIBLE, search.getVisibility());
        click(subscribed, "Modern Noir");
        assertEquals(Arrays.asList("Streaming Noir"), names(frame(activity, R.id.forum_browse_root_frame)));
        assertEquals(View.GONE, search.getVisibility());
        activity.onBackPressed();
        settle();
        assertEquals(subscribed, frame(activity, R.id.forum_browse_root_frame));
        assertEquals(View.VISIBLE, search.getVisibility());

        // A forum row whose children are topics opens them in the separate topic frame; back
        // leaves that frame empty again.
        click(subscribed, "The Fifties");
        assertEquals(3, names(frame(activity, R.id.forum_topic_root_frame)).size());
        activity.onBackPressed();
        settle();
        assertEquals(null, frame(activity, R.id.forum_topic_root_frame));
    }

    @Test
    public void refreshReloadsFromTheFirstPageAndDropsTheSubscribedCache() throws Exception {
        app.forumManager.signIn(1, "alice", "noir1944");
        MainActivity activity = startMain();
        ForumTopicFragment subscribed = openList(activity, R.id.menu_subscribed);
        // The subscription is added through the manager behind the list's back, so only the
        // refresh can bring Noir novels into the shown list.
        app.forumManager.subscribeTopic(1, "502");
        subscribed.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        settle();
        assertTrue(names(subscribed).contains("Noir novels"));

        app.forumManager.unsubscribeTopic(1, "502");
        // The spinner is turned on by hand so the test can see that onRefresh turns it off.
        subscribed.swipeRefresh.setRefreshing(true);
        // Worked number: pageSize 2 reloads only two topics, so there are 2 subscribed forums plus
        // 2 topics, 4 rows, with a footer for the third topic.
        subscribed.pageSize = 2;
        subscribed.onRefresh();
        settle();
        assertEquals(4, subscribed.adapter.getCount());
        assertFalse(subscribed.swipeRefresh.isRefreshing());
        assertEquals(1, subscribed.listView.getFooterViewsCount());
        String session = app.forumManager.getUserInfo(1).session;
        // An unknown token makes the server treat the page request as a guest, and it refuses
        // subscribed topics to guests, so the next page fails; the list must still show.
        app.forumManager.getUserInfo(1).session = "lost";
        subscribed.listView.setSelection(subscribed.listView.getCount() - 2);
        settle();
        assertEquals(View.VISIBLE, subscribed.listView.getVisibility());
        subscribed.onUpOrCancelMotionEvent(ScrollState.UP);
        tap(subscribed.listView, subscribed.listView.getCount() - 1);
        // The saved session is put back before the next settle, so the next page then loads the
        // third topic and the count reaches 5.
        app.forumManager.getUserInfo(1).session = session;
        subscribed.listView.setSelection(subscribed.listView.getCount() - 2);
        settle();
        assertEquals(5, subscribed.adapter.getCount());
    }

    @Test
    public void aPullStartsOnlyWhenTheShownListIsAtItsTop() {
        ForumTopicFragment topics = browseTo(startMain(), "Classic Noir", "The Forties");
        // A pull may start only at the top: after scrolling to row 10 the list can still scroll
        // up, so the refresh layout must not take the gesture.
        assertFalse(topics.swipeRefresh.canChildScrollUp());
        topics.listView.setSelection(10);
        settle();
        assertTrue(topics.swipeRefresh.canChildScrollUp());
    }

    @Test
    public void scrollingUpHidesTheButtonAndTheBarsAndDownOrBackShowsThem() {
        MainActivity activity = startMain();
        ForumTopicFragment topics = browseTo(activity, "Classic Noir", "The Forties");
        // Scrolling up hides the toolbar, the app bar and the floating button together; scrolling
        // down must bring all three back.
        topics.onUpOrCancelMotionEvent(ScrollState.UP);
        assertFalse(activity.isToolbarVisible());
        assertEquals(View.GONE, activity.findViewById(R.id.app_bar).getVisibility());
        assertTrue(topics.fab.isHidden());
        topics.onUpOrCancelMotionEvent(ScrollState.DOWN);
        settle();
        assertTrue(activity.isToolbarVisible());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.app_bar).getVisibility());
        assertFalse(topics.fab.isHidden());

        // Back after a scroll up: the forum list shows both bars, and no search field.
        topics.onUpOrCancelMotionEvent(ScrollState.UP);
        activity.onBackPressed();
        settle();
        assertTrue(activity.isToolbarVisible());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.app_bar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.app_bar_search).getVisibility());
    }
}
