/*
 * Exercises the conversation list opened from the main menu: its rows and bars for a member, a
 * guest's refusal, opening a conversation on the site, reloading after a send and a refresh, and
 * icon tint for light and dark bars. Members are signed in straight through forumManager, so no
 * sign-in form is involved.
 */
package app.forum.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.film.noir.movies.R;

import java.util.Arrays;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import util.DateFormatUtils;

public class ConversationTest extends ForumTestBase {
    /**
     * Reads a row's TextView by id; a view of another type throws ClassCastException.
     */
    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsShowAuthorTimeOrDateAndTitleBelowTheActionBarAloneAndUpGoesBack() throws Exception {
        // Signing in before startMain means the screen starts out signed in.
        app.forumManager.signIn(1, "alice", "noir1944");
        MainActivity activity = startMain();
        ForumConversationBoxFragment box = openList(activity, R.id.menu_conversations);
        // Opening the list shows the toolbar and hides app_bar; Up later reverses the latter.
        assertTrue(activity.isToolbarVisible());
        assertEquals(View.GONE, activity.findViewById(R.id.app_bar).getVisibility());
        assertEquals(Arrays.asList("Screening of Laura", "Poster swap", "Festival tickets"), names(box));
        // A null convertView makes the adapter inflate a fresh row, so it can be read without
        // being on screen.
        View today = box.conversationAdapter.getView(0, null, box.listView);
        assertEquals("bob", text(today, R.id.conversationauthor));
        // A row from today shows only its time, an older row only its date, both in the default
        // zone.
        assertEquals(DateFormatUtils.formatTime(app, box.conversationAdapter.getItem(0).date, TimeZone.getDefault()), text(today, R.id.conversationtime));
        View older = box.conversationAdapter.getView(1, null, box.listView);
        assertEquals("carol", text(older, R.id.conversationauthor));
        assertEquals(DateFormatUtils.formatDate(app, box.conversationAdapter.getItem(1).date, TimeZone.getDefault()), text(older, R.id.conversationtime));

        // android.R.id.home is the Up button.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        settle();
        assertTrue(frame(activity, R.id.forum_browse_root_frame) instanceof ForumBrowseFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.app_bar).getVisibility());
    }

    @Test
    public void aGuestGetsTheServersRefusal() {
        MainActivity activity = startMain();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_conversations));
        settle();
        // The refusal reaches the user as a toast.
        assertEquals("Please sign in first.", toast());
    }

    @Test
    public void tappingAConversationOpensItsPageOnTheForumSite() throws Exception {
        app.forumManager.signIn(1, "alice", "noir1944");
        MainActivity activity = startMain();
        click(openList(activity, R.id.menu_conversations), "Poster swap");
        // The tapped conversation is stored in the shared forum state before its page is opened.
        assertEquals("2", app.forumState.currentConversation.id);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The page address is the forum URL, which the base class aimed at the test server, plus
        // conversation.php and the id.
        assertEquals(server.url() + "/conversation.php?id=2", view.getDataString());
    }

    @Test
    public void aSentConversationAndRefreshReloadTheList() throws Exception {
        MainActivity activity = startMain();
        ForumConversationBoxFragment box = openList(activity, R.id.menu_conversations);
        box.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_conversation));
        // As a guest, New starts the sign-in activity, and it is started from the application
        // rather than the activity.
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        app.forumManager.signIn(1, "alice", "noir1944");
        box.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_conversation));
        // Signed in, New starts the form for a result; that intent is then used to build a real
        // form activity.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ForumNewConversationActivity form = Robolectric.buildActivity(ForumNewConversationActivity.class, intent).setup().get();
        send(form, "bob", "Noir marathon", "Saturday at six?");
        assertEquals(1, shadowOf(form).getResultCode());
        // The form reports code 1; handing that code back to the activity brings on the reload
        // checked next.
        shadowOf(activity).receiveResult(intent, 1, null);
        settle();
        assertEquals("Noir marathon", names(box).get(0));

        // A conversation made outside the screen shows up only after an explicit refresh.
        app.forumManager.newConversation(1, "carol", "Late show", "Tonight?");
        // A page size of 2 leaves more conversations than one page holds, so the list gets a
        // load-more footer.
        box.pageSize = 2;
        box.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        settle();
        // Newest first: the refreshed list shows the outside conversation above the one sent.
        assertEquals(Arrays.asList("Late show", "Noir marathon"), names(box).subList(0, 2));
        assertEquals(1, box.listView.getFooterViewsCount());
        // The session is replaced before the next page is asked for, and the list must stay shown
        // through the scroll that follows.
        app.forumManager.getUserInfo(1).session = "lost";
        box.listView.setSelection(box.listView.getCount() - 2);
        settle();
        assertEquals(View.VISIBLE, box.listView.getVisibility());
        // The last position is the footer, tapped through touch events rather than an item click.
        tap(box.listView, box.listView.getCount() - 1);
    }

    @Test
    public void menuIconsAreWhiteOnlyWhereTheBarsContrastColourIsWhite() {
        MainActivity activity = startMain();
        ForumConversationBoxFragment box = openList(activity, R.id.menu_conversations);
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.app_bar)).getMenu();
        // The theme config is live, so changing it before onCreateOptionsMenu changes the tint
        // chosen.
        app.themeManager.getThemeConfig().ActionBarBgColor = "#FFFFFF";
        box.onCreateOptionsMenu(menu, activity.getMenuInflater());
        // A white bar's contrast colour is black, so icons get grey600 rather than white.
        assertEquals(new PorterDuffColorFilter(activity.getColor(R.color.grey600), PorterDuff.Mode.SRC_IN), menu.findItem(R.id.menu_refresh).getIcon().getColorFilter());

        // Cleared so the second inflate does not leave two copies of each item.
        menu.clear();
        // A dark bar, YIQ 47, whose contrast colour is white, so icons are tinted white.
        app.themeManager.getThemeConfig().ActionBarBgColor = "#263238";
        box.onCreateOptionsMenu(menu, activity.getMenuInflater());
        assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN), menu.findItem(R.id.menu_new_conversation).getIcon().getColorFilter());
    }
}
