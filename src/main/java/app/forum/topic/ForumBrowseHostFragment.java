/*
 * Embeds a ForumBrowseFragment for one module inside this fragment's child fragment manager.
 * onCreateView reads the module id from the "ModuleId" argument before inflating the container
 * layout. onActivityCreated runs later and posts the child transaction, which passes the same id
 * on as the child's "ModuleId" argument. Looking up the "ForumBrowseFragment" tag first keeps a
 * recreated host from adding a second child. onResume registers a MainActivityCallback for this
 * fragment with the hosting MainActivity.
 */
package app.forum.topic;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.film.noir.movies.R;

import callback.MainActivityCallback;
import util.AppLogger;

/**
 * Hosts the forum browse fragment inside its own child fragment manager.
 */
public class ForumBrowseHostFragment extends Fragment
{
    /**
     * Set from the arguments in onCreateView and read by the posted transaction, so it must be
     * assigned before that runnable runs.
     */
    public long moduleId;
    public ApplicationContext appContext;

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        try
        {
            // The handler is bound to the calling main thread; a zero delay still defers the
            // runnable until after onActivityCreated has returned.
            Handler pendingHandler = new Handler();
            pendingHandler.postDelayed(() -> {
                // The fragment can be detached before the runnable runs, and using the child
                // fragment manager then would fail, so nothing is added.
                if (!isAdded())
                {
                    return;
                }

                if (getChildFragmentManager().findFragmentByTag("ForumBrowseFragment") == null)
                {
                    // Add the browse fragment only once
                    Fragment rootFragment = new ForumBrowseFragment();
                    Bundle args = new Bundle();
                    args.putLong("ModuleId", moduleId);
                    rootFragment.setArguments(args);
                    rootFragment.setRetainInstance(true);

                    FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                    ft.replace(R.id.forum_browse_root_frame, rootFragment, "ForumBrowseFragment");
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    ft.commit();
                }
            }, 0L);
        }
        catch (Exception ex)
        {
            AppLogger.logException(ex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The cast requires the application object to be an ApplicationContext; any other class
        // throws ClassCastException here.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // A missing "ModuleId" key yields 0, and a null arguments bundle throws, so the fragment
        // must be created with its arguments set.
        moduleId = getArguments().getLong("ModuleId");
        return inflater.inflate(R.layout.forum_browse_root, container, false);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        try
        {
            setMenuVisibility(true);

            // The cast requires the host to be a MainActivity; otherwise the exception is logged
            // and no callback is registered.
            final MainActivity activity = (MainActivity) getActivity();
            activity.setFragmentCallback(new MainActivityCallback(activity, this));
        }
        catch (Exception ex)
        {
            AppLogger.logException(ex);
        }
    }
}
