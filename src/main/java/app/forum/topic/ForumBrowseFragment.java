/*
 * Shows one level of a forum tree. The whole tree is fetched once in the background through the
 * forum manager, kept in allForums, and filtered by parent id for display. A tap pushes either a
 * nested copy of this fragment for the tapped forum or a topic list. Both go through the parent
 * fragment's child fragment manager, so this fragment must be hosted inside another fragment.
 */
package app.forum.topic;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.context.ApplicationContext;
import com.appyet.context.Constants.TopicListMode;
import com.film.noir.movies.R;

import java.util.ArrayList;
import java.util.List;

import helper.BackgroundTask;
import model.ForumInfo;
import util.AppLogger;

/**
 * Lists the forums under the "ForumId" argument (the top level without it) of module "ModuleId".
 * A category, or a forum with sub-forums, opens a nested browse fragment; any other forum opens
 * its topic list. Both go on the host fragment's back stack.
 */
public class ForumBrowseFragment extends Fragment {
    public long moduleId;
    /**
     * Forums whose parentId equals this are listed; it is "-1" when no "ForumId" argument was
     * given.
     */
    public String parentId;
    public ApplicationContext appContext;
    /**
     * Holds the whole tree, not just this level; it is null until loaded or when the load failed.
     */
    public List<ForumInfo> allForums;
    public ListView listView;
    public TextView emptyView;
    /**
     * Set once a load is started, so a rebuilt view does not start a second load.
     */
    public ForumLoadTask loadTask;

    public class ForumLoadTask extends BackgroundTask<Void, Void, List<ForumInfo>> {
        @Override
        public List<ForumInfo> doInBackground(Void... params) {
            try {
                return ForumBrowseFragment.this.appContext.forumManager.getForums(ForumBrowseFragment.this.moduleId);
            } catch (Exception e) {
                // A failed load yields null, which showForums reports with the standard error
                // toast.
                AppLogger.logException(e);
                return null;
            }
        }

        @Override
        public void onPostExecute(List<ForumInfo> forums) {
            ForumBrowseFragment.this.allForums = forums;
            // The result is stored even when the fragment is detached, so the next onCreateView
            // shows it without reloading.
            if (ForumBrowseFragment.this.isAdded()) {
                showForums();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.appContext = (ApplicationContext) getActivity().getApplicationContext();
        this.moduleId = getArguments().getLong("ModuleId");
        this.parentId = getArguments().getString("ForumId", "-1");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.forum_browse, container, false);
        this.listView = view.findViewById(R.id.list);
        this.emptyView = view.findViewById(R.id.empty);
        this.listView.setOnItemClickListener((parent, row, position, id) -> openForum((ForumInfo) parent.getItemAtPosition(position)));
        // A fragment on the back stack keeps its instance, and so allForums, while its view is
        // rebuilt, so the loaded tree is reused.
        if (this.allForums != null) {
            showForums();
        } else if (this.loadTask == null) {
            this.loadTask = new ForumLoadTask();
            this.loadTask.execute();
        }
        return view;
    }

    public void showForums() {
        // Without data the error toast shows and the method still goes on: getChildren returns an
        // empty list, so the empty view is shown.
        if (this.allForums == null) {
            Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
        }
        List<ForumInfo> children = getChildren(this.parentId);
        this.listView.setAdapter(new ForumAdapter(children));
        this.emptyView.setVisibility(children.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public List<ForumInfo> getChildren(String forumId) {
        List<ForumInfo> children = new ArrayList<>();
        if (this.allForums != null) {
            for (ForumInfo forum : this.allForums) {
                // Ids are compared as strings with equals. A forum with parentId "3" appears only
                // where forumId is "3", and a forum with a null parentId never appears.
                if (forumId.equals(forum.parentId)) {
                    children.add(forum);
                }
            }
        }
        return children;
    }

    public void openForum(ForumInfo forum) {
        Fragment fragment;
        int frame;
        Bundle args = new Bundle();
        // A category always opens another browse level, even with no children. A plain forum does
        // so only when the tree has forums under it; otherwise its topics open.
        if (forum.isCategory || !getChildren(forum.forumId).isEmpty()) {
            fragment = new ForumBrowseFragment();
            frame = R.id.forum_browse_root_frame;
            args.putString("ForumId", forum.forumId);
            args.putLong("ModuleId", this.moduleId);
        } else {
            fragment = new ForumTopicFragment();
            frame = R.id.forum_topic_root_frame;
            args.putString("ARG_FORUM_ID", forum.forumId);
            args.putLong("ARG_MODULE_ID", this.moduleId);
            args.putSerializable("ARG_DISPLAY_MODE", TopicListMode.Browse);
        }
        fragment.setArguments(args);
        // The simple class name is both the fragment tag and the back-stack entry name, which
        // MainActivity reads to decide which bars to show.
        String tag = fragment.getClass().getSimpleName();
        getParentFragment().getChildFragmentManager().beginTransaction()
                .replace(frame, fragment, tag)
                .addToBackStack(tag)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
    }

    public class ForumAdapter extends ArrayAdapter<ForumInfo> {
        public ForumAdapter(List<ForumInfo> forums) {
            super(getActivity(), 0, forums);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // The card layout is picked by theme only when a row is inflated; recycled rows keep
            // the layout they were made with.
            if (view == null) {
                boolean dark = ForumBrowseFragment.this.appContext.themeManager.isDarkTheme();
                view = LayoutInflater.from(getContext()).inflate(dark ? R.layout.forum_browse_item_card_dark : R.layout.forum_browse_item_card_light, parent, false);
            }
            ((TextView) view.findViewById(R.id.title)).setText(getItem(position).name);
            return view;
        }
    }
}
