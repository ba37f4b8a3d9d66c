package app.forum.topic;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.film.noir.movies.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import model.ForumInfo;
import model.ForumItem;
import standin.ForumServer;

/**
 * Starts the stand-in forum server for each test and points the forum module's URL at it.
 */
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
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    public MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> !names(browseList(activity)).isEmpty());
        return activity;
    }

    public static Object browseList(MainActivity activity) {
        return activity.hostFragment.getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame);
    }

    public static Object topicList(MainActivity activity) {
        return activity.hostFragment.getChildFragmentManager().findFragmentById(R.id.forum_topic_root_frame);
    }

    /**
     * The names of the rows that a browse or topic list fragment shows (forums, then topics).
     */
    public static List<String> names(Object fragment) {
        List<String> names = new ArrayList<>();
        if (fragment instanceof ForumBrowseFragment && ((ForumBrowseFragment) fragment).listView != null
                && ((ForumBrowseFragment) fragment).listView.getAdapter() != null) {
            ForumBrowseFragment browse = (ForumBrowseFragment) fragment;
            for (int i = 0; i < browse.listView.getAdapter().getCount(); i++) {
                names.add(((ForumInfo) browse.listView.getAdapter().getItem(i)).name);
            }
        } else if (fragment instanceof ForumTopicFragment && ((ForumTopicFragment) fragment).adapter != null) {
            ForumTopicFragment topics = (ForumTopicFragment) fragment;
            for (int i = 0; i < topics.adapter.getCount(); i++) {
                ForumItem item = topics.adapter.getItem(i);
                names.add(item.type == ForumItem.ItemType.Forum ? item.forumName : item.title);
            }
        }
        return names;
    }
}
