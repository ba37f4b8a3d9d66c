/*
 * Drives the forum browser from a fresh main screen: checks the top-level list, walks down two
 * levels and goes back with the back key until the activity finishes.
 */
package app.forum.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.appyet.activity.MainActivity;
import com.film.noir.movies.R;

import java.util.Arrays;

import org.junit.Test;

public class BrowseTest extends ForumTestBase {
    @Test
    public void startListsTheTopLevelForums() {
        MainActivity activity = startMain();
        assertEquals(Arrays.asList("Classic Noir", "Neo-Noir", "Off Topic", "Empty Reels"), names(frame(activity, R.id.forum_browse_root_frame)));
    }

    @Test
    public void categoriesAndParentForumsOpenNestedBrowsersAndBackReturns() {
        MainActivity activity = startMain();
        // Tapping a parent forum puts a browser of its children into the same frame.
        click(frame(activity, R.id.forum_browse_root_frame), "Neo-Noir");
        assertEquals(Arrays.asList("Modern Noir"), names(frame(activity, R.id.forum_browse_root_frame)));
        click(frame(activity, R.id.forum_browse_root_frame), "Modern Noir");
        assertEquals(Arrays.asList("Streaming Noir"), names(frame(activity, R.id.forum_browse_root_frame)));

        activity.onBackPressed();
        settle();
        assertEquals(Arrays.asList("Modern Noir"), names(frame(activity, R.id.forum_browse_root_frame)));
        activity.onBackPressed();
        settle();
        // Back at the top level, where the four forums are listed again.
        assertEquals(4, names(frame(activity, R.id.forum_browse_root_frame)).size());
        activity.onBackPressed();
        // With no nested browser left, back closes the activity; isFinishing turns true at once,
        // so no settle is needed.
        assertTrue(activity.isFinishing());
    }
}
