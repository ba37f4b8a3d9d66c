/*
 * Shared Robolectric setup and helpers for the forum UI tests: each test gets a fresh server with
 * module 1 aimed at it, then drives MainActivity through list clicks, menu picks and form sends.
 * Every helper that acts ends with settle, which drains both the BackgroundTask pool and the main
 * looper, so assertions see finished loads. Rows are named by their type, so one set of helpers
 * reads browser, topic and conversation lists alike.
 */
package app.forum.topic;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumFormActivity;
import com.appyet.context.ApplicationContext;
import com.film.noir.movies.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import helper.BackgroundTask;
import model.ForumConversation;
import model.ForumInfo;
import model.ForumItem;
import standin.ForumServer;

/**
 * Starts the stand-in forum server for each test and points the forum module's URL at it.
 */
@SuppressWarnings("unchecked")
@RunWith(RobolectricTestRunner.class)
public abstract class ForumTestBase {
    /**
     * Started fresh before each test and stopped after it.
     */
    public ForumServer server;
    public ApplicationContext app;

    @Before
    public void startServer() throws Exception {
        this.server = ForumServer.start();
        this.app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // Module id 1 is assumed; if the resource id differs, getModule gives null and setup fails
        // with a NullPointerException.
        this.app.moduleManager.getModule(1).forumUrl = this.server.url();
    }

    @After
    public void stopServer() {
        this.server.stop();
    }

    /**
     * Runs the main looper until no background task is left and their results are shown.
     */
    public static void settle() {
        // The cast holds because EXECUTOR comes from newCachedThreadPool, which builds a
        // ThreadPoolExecutor.
        ThreadPoolExecutor executor = (ThreadPoolExecutor) BackgroundTask.EXECUTOR;
        // Quiet for a second of the looper's clock: a task just handed to a worker is not counted
        // for a moment, and the refresh indicator clears after a second.
        for (int quiet = 0, i = 0; quiet < 10 && i < 400; i++) {
            // Each round moves the looper clock 100 ms and sleeps 10 ms of real time for the
            // workers; the loop stops after 10 quiet rounds in a row, or after 400 rounds (40 s of
            // looper time) without failing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep();
            // Equal task and completed counts mean nothing is queued or running; the active count
            // also catches a task mid-run.
            boolean idle = executor.getActiveCount() == 0 && executor.getTaskCount() == executor.getCompletedTaskCount();
            // Any busy round resets the count, so a result posted late starts the quiet second
            // over.
            quiet = idle && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
        }
    }

    public static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // Wrapped unchecked so that settle and its callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    public MainActivity startMain() {
        // setup() takes the activity through create, start, resume and visible, so the first loads
        // begin here.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    /**
     * Opens a forum's topic list the way a user does: through the browser.
     */
    public static ForumTopicFragment browseTo(MainActivity activity, String... path) {
        for (String name : path) {
            // Each name must be in the current browse list, or position throws AssertionError.
            click(frame(activity, R.id.forum_browse_root_frame), name);
        }
        // The cast fails if the last name was a parent or category, since that opens another
        // browser rather than a topic list.
        return (ForumTopicFragment) frame(activity, R.id.forum_topic_root_frame);
    }

    /**
     * Fills a form's fields and sends it.
     */
    public static void send(ForumFormActivity form, String... values) {
        for (int i = 0; i < values.length; i++) {
            // Values fill the fields in order; more values than fields throws
            // ArrayIndexOutOfBoundsException.
            form.fields[i].setText(values[i]);
        }
        form.findViewById(R.id.send).performClick();
        settle();
    }

    public static Fragment frame(MainActivity activity, int frameId) {
        // The screens live in hostFragment's child manager, not the activity's, so they are looked
        // up there.
        return activity.hostFragment.getChildFragmentManager().findFragmentById(frameId);
    }

    /**
     * Picks a MainActivity menu item and returns the list it opens, loaded.
     */
    public static <T extends Fragment> T openList(MainActivity activity, int menuId) {
        activity.onOptionsItemSelected(new RoboMenuItem(menuId));
        settle();
        // The list opens in the browse frame, replacing the browser; with erasure the unchecked
        // cast only fails where the caller assigns the result.
        return (T) frame(activity, R.id.forum_browse_root_frame);
    }

    public static ListView list(Fragment fragment) {
        if (fragment instanceof ForumBrowseFragment) {
            return ((ForumBrowseFragment) fragment).listView;
        } else if (fragment instanceof ForumTopicFragment) {
            return ((ForumTopicFragment) fragment).listView;
        } else if (fragment instanceof ForumConversationBoxFragment) {
            return ((ForumConversationBoxFragment) fragment).listView;
        }
        // Any other fragment gives null, which names reads as an empty list.
        return null;
    }

    public static String name(Object row) {
        if (row instanceof ForumInfo) {
            return ((ForumInfo) row).name;
        } else if (row instanceof ForumItem) {
            ForumItem item = (ForumItem) row;
            return item.type == ForumItem.ItemType.Forum ? item.forumName : item.title;
        } else if (row instanceof ForumConversation) {
            return ((ForumConversation) row).title;
        }
        // Anything else, a null header or footer item included, is unnamed and skipped by names.
        return null;
    }

    /**
     * The names of the rows that a list shows, headers and footers left out.
     */
    public static List<String> names(Fragment fragment) {
        List<String> names = new ArrayList<>();
        ListView list = list(fragment);
        // Once headers or footers are added the adapter's count includes them; their rows name to
        // null and are dropped below.
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (name(list.getItemAtPosition(i)) != null) {
                names.add(name(list.getItemAtPosition(i)));
            }
        }
        return names;
    }

    /**
     * The list position of the named row.
     */
    public static int position(Fragment fragment, String name) {
        ListView list = list(fragment);
        // Unlike names, this needs a list and adapter, and throws NullPointerException without
        // them.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(name(list.getItemAtPosition(i)))) {
                return i;
            }
        }
        throw new AssertionError("No row " + name);
    }

    public static void click(Fragment fragment, String name) {
        // performItemClick calls the listener directly, with no view and id 0, skipping touch
        // handling.
        list(fragment).performItemClick(null, position(fragment, name), 0);
        settle();
    }

    /**
     * Taps a shown list row the way a finger does, so a row that is no item ignores it.
     */
    public static void tap(ListView list, int position) {
        // Touches one pixel below the row's top edge at mid width; the row must be on screen,
        // since getChildAt indexes only the shown children.
        int x = list.getWidth() / 2, y = list.getChildAt(position - list.getFirstVisiblePosition()).getTop() + 1;
        // Both events carry time 0, so the pair reads as an instant tap rather than a long press.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    public static String toast() {
        // The latest toast of the whole test, or null if none was shown.
        return ShadowToast.getTextOfLatestToast();
    }
}
