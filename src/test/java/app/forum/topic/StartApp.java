/*
 * Starts the main activity in a JUnit test and prints its title, then each name listed in the
 * forum browse frame on its own indented line.
 */
package app.forum.topic;

import com.appyet.activity.MainActivity;
import com.film.noir.movies.R;

import org.junit.Test;

/**
 * The start command (README): MainActivity against the stand-in forum server, printing what its
 * screen lists.
 */
public class StartApp extends ForumTestBase {
    @Test
    public void start() {
        MainActivity activity = startMain();
        System.out.println(activity.getTitle());
        for (String name : names(frame(activity, R.id.forum_browse_root_frame))) {
            System.out.println("  " + name);
        }
    }
}
