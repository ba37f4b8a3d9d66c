package app.forum.topic;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.film.noir.movies.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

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
    public ForumServer server;
    public ApplicationContext app;

    @Before
    public void startServer() throws Exception {
        this.server = ForumServer.start();
        this.app = (ApplicationContext) RuntimeEnvironment.getApplication();
        this.app.moduleManager.getModule(1).forumUrl = this.server.url();
    }

    @After
    public void stopServer() {
        this.server.stop();
    }

    /**
     * Runs the main looper (and its clock) until the condition holds, while background tasks run.
     */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Runs the main looper until no background task is left and their results are shown.
     */
    public static void settle() {
        ThreadPoolExecutor executor = (ThreadPoolExecutor) BackgroundTask.EXECUTOR;
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return executor.getTaskCount() == executor.getCompletedTaskCount() && shadowOf(Looper.getMainLooper()).isIdle();
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    public static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    public static Fragment frame(MainActivity activity, int frameId) {
        return activity.hostFragment.getChildFragmentManager().findFragmentById(frameId);
    }

    /**
     * Picks a MainActivity menu item and returns the list it opens, loaded.
     */
    public static <T extends Fragment> T openList(MainActivity activity, int menuId) {
        activity.onOptionsItemSelected(new RoboMenuItem(menuId));
        settle();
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
        return null;
    }

    /**
     * The names of the rows that a list shows, headers and footers left out.
     */
    public static List<String> names(Fragment fragment) {
        List<String> names = new ArrayList<>();
        ListView list = list(fragment);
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
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(name(list.getItemAtPosition(i)))) {
                return i;
            }
        }
        throw new AssertionError("No row " + name);
    }

    public static void click(Fragment fragment, String name) {
        list(fragment).performItemClick(null, position(fragment, name), 0);
        settle();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
