/*
 * Shows one forum module's topics as a paged, pull-to-refresh list, and in Subscribed mode the
 * subscribed forums as well. The display mode comes from the fragment arguments. onCreate fetches
 * the application context, onViewCreated wires the swipe layout, and onActivityCreated reads the
 * arguments, builds the header, footer and floating button, then starts a TopicLoadTask. Each task
 * fetches one page off the main thread, turns TopicItem and ForumInfo results into ForumItem rows
 * and appends them to TopicListAdapter. The fields page, canLoadMore, loading, loadTask and
 * adapter are shared by the task, the scroll listener and every refresh path. Each refresh sets
 * page back to -1 before it starts a new task.
 */
package app.forum.topic;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.context.Constants.ScreenName;
import com.appyet.context.Constants.TopicListMode;
import com.appyet.data.Module;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.film.noir.movies.R;
import com.github.clans.fab.FloatingActionButton;

import model.ForumInfo;
import model.ForumItem;
import model.TopicItem;
import model.UserInfo;
import util.AppLogger;
import util.ColorUtils;
import util.DateFormatUtils;
import util.DimensionUtils;
import api.ApiResponse;
import api.ForumApi;
import helper.BackgroundTask;
import helper.ColorShades;
import helper.MenuTintUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ForumTopicFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {
    /**
     * Request code sent with startActivityForResult when opening the new-topic screen;
     * onActivityResult reloads the list only when this code comes back.
     */
    public final static int REQUEST_CODE_NEW_THREAD = 4;
    /**
     * A Handler built with no looper argument binds to the looper of the thread that constructs
     * the fragment; here it only delays hiding the pull-to-refresh spinner.
     */
    public final Handler handler = new Handler();
    public long moduleId;
    /**
     * Set in onAttach from the hosting activity and called by openTopic; it is never null once the
     * fragment is attached.
     */
    public OnForumSelectedListener listener;
    public TopicListAdapter adapter;
    public Module module;
    public UserInfo user;
    public TextView emptyView;
    public ObservableListView listView;
    /**
     * Stays null until onCreateOptionsMenu runs; onQueryTextSubmit checks for null, but the app
     * bar search click listener set in onResume dereferences it directly.
     */
    public MenuItem searchMenuItem = null;
    /**
     * Null means no load has been started yet. Every path that starts a new load first checks that
     * this is null or has status FINISHED, so only one TopicLoadTask runs at a time.
     */
    public TopicLoadTask loadTask;
    public ApplicationContext appContext;
    /**
     * Cleared when a page comes back shorter than pageSize, or after the single-request StartedBy
     * and RepliedBy modes. It is set back to true in onPreExecute when a reload starts from page
     * -1.
     */
    public boolean canLoadMore = true;
    /**
     * True from onPreExecute to onPostExecute of a TopicLoadTask; the scroll listener reads it to
     * avoid starting a second page request.
     */
    public boolean loading = false;
    public View footerView;
    public String userId;
    public String userName;
    public String searchQuery;
    public SearchView searchView;
    public String forumId;
    public TopicListMode displayMode;
    /**
     * Index of the last page loaded, with -1 meaning none. The next request asks for page + 1. For
     * example, after the first successful load page is 0 and the next scroll to the end requests
     * 1.
     */
    public int page = -1;
    /**
     * Number of header rows in the ListView, either 0 or 1. ListView positions count the header,
     * so callers subtract this to get an adapter index. With a header, list position 3 is adapter
     * item 2.
     */
    public int headerCount;
    public View headerView;
    public FloatingActionButton fab;
    public MultiSwipeRefreshLayout swipeRefresh;
    public MainActivity mainActivity;
    /**
     * Number of items asked for per request, and the threshold that TopicLoadTask.onPostExecute
     * uses to decide whether more pages exist.
     */
    public int pageSize = 20;
    public int loadOffset = 0;
    /**
     * Set in onCreateOptionsMenu to true only in Browse mode. onActivityCreated and
     * onUpOrCancelMotionEvent read it to decide whether the floating button may be shown.
     */
    public boolean fabEnabled = false;

    /**
     * Resolves the theme's actionBarSize attribute in pixels through the activity theme. It
     * returns -1 when the attribute has no dimension. The TypedArray is recycled because the
     * framework pools these arrays.
     */
    public int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        int[] attrs = new int[]{R.attr.actionBarSize};
        TypedArray ta = getActivity().obtainStyledAttributes(tv.data, attrs);
        int actionBarHeight = ta.getDimensionPixelSize(0, -1);
        ta.recycle();
        return actionBarHeight;
    }

    /**
     * ListView only keeps child views for rows on screen, so an absolute list position is turned
     * into a child index by subtracting the first visible position. For example, with rows 5 to 9
     * visible, position 7 gives child 2. It returns null for an off-screen row or when an
     * exception is caught.
     */
    public final View getVisibleChildView(int pos) {
        try {
            if (pos >= this.listView.getFirstVisiblePosition() && pos <= this.listView.getLastVisiblePosition()) {
                return this.listView.getChildAt(pos - this.listView.getFirstVisiblePosition());
            }
        } catch (Exception e) {
            AppLogger.logException(e);
        }

        return null;
    }

    /**
     * Fades the progress bar out instead of hiding it at once. HideProgressListener sets it to
     * GONE only when the animation ends, so the bar stays in the layout until then. Nothing
     * happens if the fragment has no view.
     */
    public final void hideProgress() {
        try {
            if (this.getView() != null) {
                ProgressBar progress = this.getView().findViewById(R.id.progress);
                Animation hideProgressAnimation = AnimationUtils.loadAnimation(this.getActivity(), R.anim.fade_out_fast);
                hideProgressAnimation.setAnimationListener(new HideProgressListener(progress));
                progress.startAnimation(hideProgressAnimation);
            }

        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }

    /**
     * Looks up the forum in the module's forum list and returns silently if it is unknown.
     * Categories and forums that have child forums open a ForumBrowseFragment; other forums open a
     * new ForumTopicFragment in Browse mode. Both replace a frame in the parent fragment's child
     * FragmentManager and go on the back stack, so Back returns here. The two fragments read
     * different argument keys: "ForumId"/"ModuleId" versus the ARG_ keys that onActivityCreated
     * reads.
     */
    public void openForumContent(Long moduleId, String forum, String parent) {
        try {
            boolean hasSubForums = false;
            UserInfo userInfo = this.appContext.forumManager.getUserInfo(moduleId);
            ForumInfo forumInfo = this.appContext.forumManager.getForum(moduleId, forum);
            if (forumInfo == null) {
                return;
            }

            // A forum that is the parent of another forum is opened in the browse view
            if (!forumInfo.isCategory) {
                // Scans every forum of the signed-in user and stops at the first one whose
                // parentId equals this forum's id; one child is enough to send the user to the
                // browse view.
                for (ForumInfo subForumInfo : userInfo.forums) {
                    if (subForumInfo.parentId.equals(forum)) {
                        hasSubForums = true;
                        break;
                    }
                }
            }

            // openForum always passes "-1" as the parent, so the choice of destination rests on
            // the category flag and the child-forum scan.
            if ((forumInfo.isCategory || hasSubForums) && parent != forum) {
                ForumBrowseFragment fragment = new ForumBrowseFragment();
                Bundle args = new Bundle();
                args.putString("ForumId", forum);
                args.putLong("ModuleId", moduleId);
                fragment.setArguments(args);
                FragmentManager fragmentManager = this.getParentFragment().getChildFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
                fragmentTransaction.addToBackStack("ForumBrowseFragment");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.commit();
            } else {
                ForumTopicFragment fragment = new ForumTopicFragment();
                Bundle args = new Bundle();
                args.putString("ARG_FORUM_ID", forum);
                args.putLong("ARG_MODULE_ID", moduleId);
                args.putSerializable("ARG_DISPLAY_MODE", TopicListMode.Browse);
                fragment.setArguments(args);
                FragmentManager fragmentManager = this.getParentFragment().getChildFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment");
                fragmentTransaction.addToBackStack("ForumTopicFragment");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.commit();
            }

        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }

    /**
     * The position is already an adapter index, because the item click listener subtracts
     * headerCount before calling this.
     */
    public final void openForum(int position) {
        try {
            ForumItem forumItem = this.adapter.getItem(position);
            this.openForumContent(this.moduleId, forumItem.forumId, "-1");
        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }

    /**
     * Forum rows and missing items are ignored. For a topic, the item is stored in the shared
     * forumState before the listener is called, so the hosting activity can read the selected item
     * alongside the ids it is passed.
     */
    public final void openTopic(int position) {
        try {
            ForumItem topic = this.adapter.getItem(position);
            if (topic != null && topic.type == ForumItem.ItemType.Topic) {
                this.appContext.forumState.currentItem = topic;
                this.listener.onForumSelected(this.moduleId, topic.forumId, topic.topicId);
            }
        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }

    /**
     * Ties the SearchView to the searchable configuration of the hosting activity, when the system
     * search service is available, and makes this fragment its listener. As a result a submitted
     * query reaches onQueryTextSubmit.
     */
    public final void setupSearchView() {
        try {
            this.searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            this.searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            this.searchView.setIconifiedByDefault(true);
            this.searchView.setQueryHint(this.getString(R.string.search));
            SearchManager searchManager = (SearchManager) this.appContext.getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                SearchableInfo info = searchManager.getSearchableInfo(this.getActivity().getComponentName());
                this.searchView.setSearchableInfo(info);
            }

            this.searchView.setOnQueryTextListener(this);
            this.searchView.setOnCloseListener(this);
        } catch (Exception e) {
            AppLogger.logException(e);
        }

    }

    /**
     * Only topic rows can be shared. The text is the title, a blank line, then the link built by
     * ApiResponse.buildShareLink from the user, topic and forum ids. Errors as well as exceptions
     * are caught and logged.
     */
    public final void shareTopic(int position) {
        try {
            ForumItem topic = this.adapter.getItem(position);
            if (topic == null) {
                return;
            }

            if (topic.type != ForumItem.ItemType.Topic) {
                return;
            }

            String shareStr = ApiResponse.buildShareLink(this.user, topic.topicId, topic.title, topic.forumId, topic.isAnnouncement);
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, topic.title);
            sendIntent.putExtra(Intent.EXTRA_TEXT, topic.title + "\n\n" + shareStr);
            sendIntent.setType("text/plain");
            this.startActivity(Intent.createChooser(sendIntent, this.getString(R.string.share)));
        } catch (Exception e) {
            AppLogger.logException(e);
        } catch (Error e) {
            AppLogger.logError(e);
        }

    }

    /**
     * Makes the bar visible at once, with no animation. If the fragment has no view, the resulting
     * exception is caught and logged.
     */
    public final void showProgress() {
        try {
            ProgressBar progress = this.getView().findViewById(R.id.progress);
            progress.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            AppLogger.logException(e);
        }

    }

    /**
     * Updates the row optimistically: the subscribe icon is flipped from the current flag before
     * the request starts. SubscribeTask then flips the flag and sends the request. The adapter
     * index has headerCount added back to find the on-screen row. For example, item 0 with a
     * header is list position 1.
     */
    public final void toggleSubscribe(int position) {
        try {
            ForumItem topic = this.adapter.getItem(position);
            if (topic.isSubscribed) {
                ImageView subscribeIcon = (ImageView) this.getVisibleChildView(position + this.headerCount).findViewById(R.id.subscribe_icon);
                subscribeIcon.setVisibility(View.GONE);
            } else {
                ImageView subscribeIcon = (ImageView) this.getVisibleChildView(position + this.headerCount).findViewById(R.id.subscribe_icon);
                subscribeIcon.setVisibility(View.VISIBLE);
            }

            new SubscribeTask(position).execute();
        } catch (Exception e) {
            AppLogger.logException(e);
        } catch (Error e) {
            AppLogger.logError(e);
        }

    }

    /**
     * Hands the query to the search activity for this module and collapses the expanded search
     * item. Returning true tells SearchView the submit was handled, so it takes no default action.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        Intent intent = new Intent(this.appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", this.moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        this.appContext.startActivity(intent);
        if (this.searchMenuItem != null && this.searchMenuItem.isActionViewExpanded()) {
            this.searchMenuItem.collapseActionView();
        }

        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public boolean onClose() {
        // Returning false lets SearchView carry out its normal close behaviour.
        return false;
    }

    @Override
    public void onRefresh() {
        // The spinner is cleared after one second whatever the load does. The list's own progress
        // bar reports the actual load.
        this.handler.postDelayed(new Runnable() {
            public void run() {
                ForumTopicFragment.this.swipeRefresh.setRefreshing(false);
            }
        }, 1000L);
        // A pull while a task is still running only shows the spinner briefly and does not start a
        // second load.
        if (this.loadTask == null || this.loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
            if (this.displayMode == TopicListMode.Subscribed) {
                this.appContext.forumManager.clearSubscribedCache(this.moduleId);
            }

            if (this.adapter != null) {
                this.adapter.clear();
                this.adapter.notifyDataSetChanged();
                this.listView.setVisibility(View.GONE);
                this.emptyView.setVisibility(View.GONE);
            }

            // Setting page back to -1 makes the next task request page 0. It also makes
            // onPreExecute turn paging back on and put the footer back.
            this.page = -1;
            this.loadTask = new TopicLoadTask();
            this.loadTask.execute();
        }

    }

    /**
     * Reads every argument on each call. Missing string keys come back null, and a missing display
     * mode matches none of the branches in doInBackground, so that task ends with no topics and
     * the empty view. forumId changes only when ARG_FORUM_ID is present. All of this runs inside
     * one try block, so any failure logs and leaves the rest of setup undone.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            Bundle args = this.getArguments();
            this.moduleId = args.getLong("ARG_MODULE_ID");
            this.userName = args.getString("ARG_USER_NAME");
            this.userId = args.getString("ARG_USER_ID");
            this.searchQuery = args.getString("ARG_SEARCH_QUERY");
            this.module = this.appContext.moduleManager.getModule(this.moduleId);
            this.user = this.appContext.forumManager.getUserInfo(this.moduleId);
            this.displayMode = (TopicListMode) args.getSerializable("ARG_DISPLAY_MODE");
            if (args.containsKey("ARG_FORUM_ID")) {
                this.forumId = args.getString("ARG_FORUM_ID");
            }

            View view = this.getView();
            this.emptyView = view.findViewById(R.id.empty);
            this.listView = view.findViewById(R.id.list);
            this.headerCount = 0;
            // Inside the search activity or MainActivity the list gets one blank header row, so
            // the first real row starts below the toolbar overlaid on the list. The header is the
            // action bar height plus (toolbarSize + 4) dp, that is 54 dp more in MainActivity and
            // 4 dp more in the search activity.
            if (this.getActivity() instanceof ForumSearchActivity || this.getActivity() instanceof MainActivity) {
                this.headerCount = 1;
                int toolbarSize = 0;
                if (this.getActivity() instanceof MainActivity) {
                    toolbarSize = 50;
                }

                this.headerView = new View(this.getActivity());
                this.headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, this.getActionBarHeight() + DimensionUtils.dpToPx(this.appContext, toolbarSize + 4)));
                this.headerView.setMinimumHeight(this.getActionBarHeight());
                this.headerView.setClickable(true);
                this.listView.addHeaderView(this.headerView);
            }

            this.listView.setScrollViewCallbacks(this);
            this.fab = view.findViewById(R.id.float_action_button);
            // A separate try ensures that a theme colour that fails to parse only leaves the
            // button in its default colours. Setup then goes on. The pressed colour is the normal
            // colour passed through ColorShades.shade with 0.2.
            try {
                this.fab.setColorNormal(Color.parseColor(this.appContext.themeManager.getThemeConfig().FloatActionButtonBgColor));
                this.fab.setColorPressed(ColorShades.shade(Color.parseColor(this.appContext.themeManager.getThemeConfig().FloatActionButtonBgColor), 0.2D));
            } catch (Exception e) {
                AppLogger.logException(e);
            }

            // fabEnabled holds the value from the most recent onCreateOptionsMenu, and is false
            // before that method has run.
            if (this.fabEnabled) {
                this.fab.setVisibility(View.VISIBLE);
                this.fab.show(false);
            } else {
                this.fab.setVisibility(View.GONE);
                this.fab.hide(false);
            }

            // Signed-out users are sent to the sign-in screen. Signed-in users open the new-topic
            // screen for this forum with REQUEST_CODE_NEW_THREAD, so a returned result can reload
            // the list.
            this.fab.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intent;
                    if (!ForumTopicFragment.this.user.isLoggedIn()) {
                        intent = new Intent(ForumTopicFragment.this.appContext, ForumSignInActivity.class);
                        intent.putExtra("ARG_MODULE_ID", ForumTopicFragment.this.moduleId);
                        ForumTopicFragment.this.appContext.startActivity(intent);
                    } else {
                        intent = new Intent(ForumTopicFragment.this.appContext, ForumNewTopicActivity.class);
                        intent.putExtra("ARG_MODULE_ID", ForumTopicFragment.this.moduleId);
                        intent.putExtra("ARG_FORUM_ID", ForumTopicFragment.this.forumId);
                        ForumTopicFragment.this.startActivityForResult(intent, REQUEST_CODE_NEW_THREAD);
                    }

                }
            });
            this.listView.setVisibility(View.GONE);
            this.emptyView.setVisibility(View.GONE);
            // Registering the list makes a long press call onCreateContextMenu and then
            // onContextItemSelected with an AdapterContextMenuInfo.
            this.registerForContextMenu(this.listView);
            if (this.appContext.themeManager.isDarkTheme()) {
                this.emptyView.setTextColor(this.getResources().getColor(R.color.main_text_dark));
            } else {
                this.emptyView.setTextColor(this.getResources().getColor(R.color.main_text_light));
            }

            // The row type is read through the ListView, whose positions include the header.
            // headerCount is subtracted only when the call is handed to openForum or openTopic,
            // which expect adapter indexes.
            this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (((ForumItem) parent.getItemAtPosition(position)).type == ForumItem.ItemType.Forum) {
                        ForumTopicFragment.this.openForum(position - ForumTopicFragment.this.headerCount);
                    } else {
                        ForumTopicFragment.this.openTopic(position - ForumTopicFragment.this.headerCount);
                    }

                }
            });
            this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                // Asks for the next page once the last row, which is the footer while paging is
                // on, comes into view. For example, with a header, 20 items and the footer,
                // totalItemCount is 22. Showing rows 15 to 21 gives 15 + 7 = 22 and triggers a
                // load. The loading flag and the FINISHED status both prevent a second load while
                // one is running.
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (ForumTopicFragment.this.canLoadMore && visibleItemCount > 0 && totalItemCount > 0) {
                        if (firstVisibleItem + visibleItemCount == totalItemCount && !ForumTopicFragment.this.loading && ForumTopicFragment.this.loadTask != null && ForumTopicFragment.this.loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                            ForumTopicFragment.this.loadTask = new TopicLoadTask();
                            ForumTopicFragment.this.loadTask.execute();
                        }

                    }
                }
            });
            if (this.canLoadMore) {
                // The footer is added as a non-selectable row and stays at the end of the list
                // until paging stops.
                this.footerView = LayoutInflater.from(this.getActivity()).inflate(R.layout.footer_loading, this.listView, false);
                this.listView.addFooterView(this.footerView, null, false);
            }

            // When the view is rebuilt but the fragment instance is kept, as on return from the
            // back stack, a finished task and its adapter are attached again instead of reloading.
            // If a task is still running, nothing happens here and its onPostExecute fills the
            // list. Only a fragment that never loaded starts a task.
            if (this.loadTask != null) {
                if (this.loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                    if (this.adapter != null) {
                        if (this.adapter.getCount() > 0) {
                            this.listView.setAdapter(this.adapter);
                            this.listView.setVisibility(View.VISIBLE);
                            this.emptyView.setVisibility(View.GONE);
                        } else {
                            this.listView.setAdapter(this.adapter);
                            this.listView.setVisibility(View.GONE);
                            this.emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        this.listView.setAdapter(this.adapter);
                        this.listView.setVisibility(View.GONE);
                        this.emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                this.loadTask = new TopicLoadTask();
                this.loadTask.execute();
            }
        } catch (Exception e) {
            AppLogger.logException(e);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 1 from the new-topic screen triggers a reload; any other result leaves
        // the list as it is. The reload clears the rows and restarts from page 0, just as a
        // refresh does.
        if (requestCode == REQUEST_CODE_NEW_THREAD && resultCode == 1) {
            if (this.adapter != null) {
                this.adapter.clear();
                this.adapter.notifyDataSetChanged();
                this.listView.setVisibility(View.GONE);
                this.emptyView.setVisibility(View.GONE);
            }

            this.page = -1;
            this.loadTask = new TopicLoadTask();
            this.loadTask.execute();
        }

    }

    /**
     * The hosting activity must implement OnForumSelectedListener. Otherwise the cast fails and
     * the exception is rethrown with the activity named, so attaching fails.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            this.listener = (OnForumSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnForumSelectedListener");
        }
    }

    /**
     * Context item events are offered to each fragment in turn. Returning false when this fragment
     * is not the visible one lets the event reach the fragment that opened the menu. info.position
     * includes the header row, so headerCount is subtracted before toggleSubscribe or shareTopic
     * is called.
     */
    public boolean onContextItemSelected(MenuItem item) {
        if (!this.getUserVisibleHint()) {
            return false;
        } else {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

            try {
                if (item.getItemId() == R.id.menu_toggle_subscribe) {
                    this.toggleSubscribe(info.position - this.headerCount);
                    return true;
                }

                if (item.getItemId() == R.id.menu_share) {
                    this.shareTopic(info.position - this.headerCount);
                    return true;
                }

                // The three jump items are consumed here with no action.
                if (item.getItemId() == R.id.menu_jump_to_original_post) {
                    return true;
                }

                if (item.getItemId() == R.id.menu_jump_to_first_unread) {
                    return true;
                }

                if (item.getItemId() == R.id.menu_jump_to_most_recent) {
                    return true;
                }
            } catch (Exception e) {
                AppLogger.logException(e);
                return super.onContextItemSelected(item);
            }

            return super.onContextItemSelected(item);
        }
    }

    /**
     * appContext is set here because almost every later callback reads it. setHasOptionsMenu is
     * what makes the framework call onCreateOptionsMenu for this fragment at all.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        if (this.getActivity() instanceof MainActivity) {
            this.mainActivity = (MainActivity) this.getActivity();
        }

        this.appContext = (ApplicationContext) this.getActivity().getApplicationContext();
    }

    /**
     * The menu title comes from the pressed row. A long press on the header gives index -1, so
     * getItem throws; the exception is logged and the menu is left without items. The subscribe
     * toggle is hidden for guests.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            String title = this.adapter.getItem(info.position - this.headerCount).title;
            if (title != null) {
                menu.setHeaderTitle(title);
            }

            this.getActivity().getMenuInflater().inflate(R.menu.forum_topic_context_menu, menu);
            MenuItem toggleSubscribe = menu.findItem(R.id.menu_toggle_subscribe);
            if (!this.user.isLoggedIn()) {
                toggleSubscribe.setVisible(false);
            }
        } catch (Exception e) {
            AppLogger.logException(e);
        }

    }

    /**
     * Rules for the search item: style 1 first makes it visible, but the sign-in check that
     * follows always overrides that. The final result is visible only when the user is signed in
     * or guest search is allowed and the host is MainActivity. Only in that case is the SearchView
     * set up.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_topic_option_menu, menu);

        try {
            MenuItem newTopic = menu.findItem(R.id.menu_new_thread);
            this.searchMenuItem = menu.findItem(R.id.menu_search);
            if (this.appContext.configManager.getSearchBarStyle() == 1) {
                this.searchMenuItem.setVisible(true);
            }

            if (this.user.isLoggedIn() || this.user.isGuestSearchAllowed()) {
                this.searchMenuItem.setVisible(true);
                if (!(this.getActivity() instanceof MainActivity)) {
                    this.searchMenuItem.setVisible(false);
                } else {
                    this.searchView = (SearchView) this.searchMenuItem.getActionView();
                    this.setupSearchView();
                    this.searchMenuItem.setVisible(true);
                }
            } else {
                this.searchMenuItem.setVisible(false);
            }

            MenuItem refresh = menu.findItem(R.id.menu_refresh);
            // The new-thread item and the floating button are shown only in Browse mode.
            // fabEnabled records the choice for later scroll handling.
            newTopic.setVisible(this.displayMode == TopicListMode.Browse);
            this.fabEnabled = this.displayMode == TopicListMode.Browse;
            if (this.fabEnabled) {
                this.fab.show(false);
            } else {
                this.fab.hide(false);
            }

            // When the action bar's contrast colour is white the icons are tinted white,
            // otherwise grey.
            if (ColorUtils.getContrastColor(this.appContext.themeManager.getThemeConfig().ActionBarBgColor) == Color.WHITE) {
                refresh.setIcon(R.drawable.refresh);
                MenuTintUtils.tint(this.appContext, refresh, R.color.white);
                newTopic.setIcon(R.drawable.pencil_outline);
                MenuTintUtils.tint(this.appContext, newTopic, R.color.white);
                this.searchMenuItem.setIcon(R.drawable.magnify);
                MenuTintUtils.tint(this.appContext, this.searchMenuItem, R.color.white);
            } else {
                refresh.setIcon(R.drawable.refresh);
                MenuTintUtils.tint(this.appContext, refresh, R.color.grey600);
                newTopic.setIcon(R.drawable.pencil_outline);
                MenuTintUtils.tint(this.appContext, newTopic, R.color.grey600);
                this.searchMenuItem.setIcon(R.drawable.magnify);
                MenuTintUtils.tint(this.appContext, this.searchMenuItem, R.color.grey600);
            }

            // The subscribe toggle in the options menu is always hidden; subscribing is offered
            // only per topic through the context menu.
            MenuItem toggleSubscribe = menu.findItem(R.id.menu_toggle_subscribe);
            toggleSubscribe.setVisible(false);
        } catch (Exception e) {
            AppLogger.logException(e);
        }

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null root means the layout parameters of the XML root are not applied
        // against the container.
        return inflater.inflate(R.layout.forum_topic_card, null);
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public void onDownMotionEvent() {
    }

    /**
     * New thread behaves the same as the floating button. Refresh repeats onRefresh without the
     * spinner timer and is ignored while a task is still running. The result of the superclass
     * call is always returned, even for items handled here.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_new_thread) {
            Intent intent;
            if (!this.user.isLoggedIn()) {
                intent = new Intent(this.appContext, ForumSignInActivity.class);
                intent.putExtra("ARG_MODULE_ID", this.moduleId);
                this.appContext.startActivity(intent);
            } else {
                intent = new Intent(this.appContext, ForumNewTopicActivity.class);
                intent.putExtra("ARG_MODULE_ID", this.moduleId);
                intent.putExtra("ARG_FORUM_ID", this.forumId);
                this.startActivityForResult(intent, REQUEST_CODE_NEW_THREAD);
            }
        } else if (itemId == R.id.menu_refresh &&
                (this.loadTask == null || this.loadTask.getStatus() == BackgroundTask.Status.FINISHED)) {
            if (this.displayMode == TopicListMode.Subscribed) {
                this.appContext.forumManager.clearSubscribedCache(this.moduleId);
            }

            if (this.adapter != null) {
                this.adapter.clear();
                this.adapter.notifyDataSetChanged();
                this.listView.setVisibility(View.GONE);
                this.emptyView.setVisibility(View.GONE);
            }

            this.page = -1;
            this.loadTask = new TopicLoadTask();
            this.loadTask.execute();
        }

        return super.onOptionsItemSelected(item);
    }

    public void onPause() {
        super.onPause();
    }

    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
        // The refresh item is enabled again each time the menu is prepared.
        refreshItem.setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    public void onResume() {
        super.onResume();
        this.appContext.analytics.trackScreen(ScreenName.FeedArticleView);
        // The app bar search view belongs to the activity, so it may be absent. When present, a
        // tap expands searchMenuItem. It is shown only when getSearchBarStyle returns 2.
        View appBarSearch = this.getActivity().findViewById(R.id.app_bar_search);
        if (appBarSearch != null) {
            appBarSearch.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    ForumTopicFragment.this.searchMenuItem.expandActionView();
                }
            });
            if (this.appContext.configManager.getSearchBarStyle() == 2) {
                appBarSearch.setVisibility(View.VISIBLE);
            } else {
                appBarSearch.setVisibility(View.GONE);
            }
        }

        this.setMenuVisibility(true);
    }

    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    /**
     * Called by ObservableListView when a touch gesture ends. The UP state hides the floating
     * button and the MainActivity toolbar; the DOWN state shows them. The button changes only in
     * Browse mode, and toolbarHelper is updated together with the activity toolbar.
     */
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (this.fabEnabled && !this.fab.isHidden()) {
                this.fab.hide(true);
            }
        } else if (scrollState == ScrollState.DOWN && this.fabEnabled && this.fab.isHidden()) {
            this.fab.show(true);
        }

        if (this.mainActivity != null) {
            if (scrollState == ScrollState.UP) {
                if (this.mainActivity.isToolbarVisible()) {
                    this.mainActivity.hideToolbar(null);
                    this.appContext.toolbarHelper.hide();
                }
            } else if (scrollState == ScrollState.DOWN && !this.mainActivity.isToolbarVisible()) {
                this.mainActivity.showToolbar(null);
                this.appContext.toolbarHelper.show();
            }
        }

    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.swipeRefresh = view.findViewById(R.id.swipe_container);
        this.swipeRefresh.setOnRefreshListener(this);
        this.swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
        // The refresh spinner is pushed down by the action bar height plus 50 dp, so it appears
        // below the toolbars overlaying the list instead of behind them.
        int swipeStart = this.getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int swipeEnd = this.getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        int topMargin = this.getActionBarHeight() + DimensionUtils.dpToPx(this.getContext(), 50.0F);
        this.swipeRefresh.setProgressViewOffset(false, swipeStart + topMargin, swipeEnd + topMargin);
        // Passes both the list and the empty view to setSwipeableChildren, so the refresh gesture
        // has a target whichever of them is on screen.
        this.swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);
        if (this.appContext.themeManager.isDarkTheme()) {
            this.swipeRefresh.setBackgroundColor(this.getResources().getColor(R.color.main_background_dark));
        } else {
            this.swipeRefresh.setBackgroundColor(this.getResources().getColor(R.color.main_background_light));
        }

    }

    /**
     * Implemented by the hosting activity and called from openTopic with the module, forum and
     * topic ids of the tapped topic.
     */
    public interface OnForumSelectedListener {
        void onForumSelected(Long moduleId, String forumId, String topicId);
    }

    /**
     * Holds the progress bar that hideProgress is fading out, so it can be set to GONE when the
     * fade-out finishes.
     */
    public class HideProgressListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public HideProgressListener(ProgressBar pb) {
            this.progressBar = pb;
        }

        public void onAnimationEnd(Animation animation) {
            this.progressBar.setVisibility(View.GONE);
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Sends one subscribe or unsubscribe request for the topic at the given adapter index. It
     * pairs with toggleSubscribe, which has already flipped the row's icon.
     */
    public class SubscribeTask extends BackgroundTask<Void, Void, ForumApi.Response<Void>> {
        public int position;
        public ForumItem topicItem;

        public SubscribeTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            ForumTopicFragment.this.showProgress();

            try {
                // Only topic rows are valid targets. A missing item or a forum row leads to
                // cancel(false).
                this.topicItem = ForumTopicFragment.this.adapter.getItem(this.position);
                if (this.topicItem == null || this.topicItem.type != ForumItem.ItemType.Topic) {
                    this.cancel(false);
                }
            } catch (Exception e) {
                AppLogger.logException(e);
            }

        }

        @Override
        public ForumApi.Response<Void> doInBackground(Void... voids) {
            try {
                if (this.topicItem.isSubscribed) {
                    this.topicItem.isSubscribed = false;
                    return ForumTopicFragment.this.appContext.forumManager.unsubscribeTopic(ForumTopicFragment.this.moduleId, this.topicItem.topicId);
                } else {
                    this.topicItem.isSubscribed = true;
                    return ForumTopicFragment.this.appContext.forumManager.subscribeTopic(ForumTopicFragment.this.moduleId, this.topicItem.topicId);
                }
            } catch (Exception e) {
                AppLogger.logException(e);
                return null;
            }
        }

        @Override
        public void onPostExecute(ForumApi.Response<Void> result) {
            // The progress bar is always faded out first. On success nothing else changes, because
            // the flag and icon already show the new state. On failure, notifyDataSetChanged
            // redraws the rows from the restored flag.
            ForumTopicFragment.this.hideProgress();
            // A failure shows the server's message when there is one, otherwise the generic error,
            // and flips the flag and the row icon back. A null result means doInBackground threw.
            if (result == null || !result.success) {
                this.topicItem.isSubscribed = !this.topicItem.isSubscribed;
                ForumTopicFragment.this.adapter.notifyDataSetChanged();
                if (result != null && !TextUtils.isEmpty(result.message)) {
                    Toast.makeText(ForumTopicFragment.this.getActivity(), result.message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(ForumTopicFragment.this.getActivity(), ForumTopicFragment.this.getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
            }

        }
    }

    /**
     * Loads one page for the current display mode and appends it to the list. The result lists
     * exist only for one run. success and errorMessage change only in the StartedBy and RepliedBy
     * modes, which get a response object. For every other mode success stays true, and failures
     * show up as an exception and a false result.
     */
    public class TopicLoadTask extends BackgroundTask<Void, Void, Boolean> {
        public List<TopicItem> topics;
        public List<ForumInfo> forums;
        public List<TopicItem> stickyTopics;
        public List<TopicItem> announcements;
        public boolean success = true;
        public String errorMessage;

        public TopicLoadTask() {
        }

        @Override
        public void onPreExecute() {
            // The loading flag stops the scroll listener from starting a second task. The spinner
            // appears only while the list has no rows, so when more pages are appended the
            // existing rows stay on screen. A reload from page 0 turns paging back on, with the
            // loading footer once at the end.
            ForumTopicFragment.this.loading = true;
            if (ForumTopicFragment.this.page == -1) {
                ForumTopicFragment.this.canLoadMore = true;
                ForumTopicFragment.this.listView.removeFooterView(ForumTopicFragment.this.footerView);
                ForumTopicFragment.this.listView.addFooterView(ForumTopicFragment.this.footerView, null, false);
            }
            if (ForumTopicFragment.this.adapter == null || ForumTopicFragment.this.adapter.getCount() == 0) {
                ForumTopicFragment.this.showProgress();
            }
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // The page to request is one past the last one loaded, so the first load after a
                // reset sends -1 + 1 = 0.
                int offset = ForumTopicFragment.this.page + 1;
                // The server config is loaded and a session opened only when the user object lacks
                // them. Device and board keys are set on the manager first if it has none, so the
                // session can be opened.
                if (ForumTopicFragment.this.user.serverConfig == null) {
                    ForumTopicFragment.this.appContext.forumManager.loadServerConfig(ForumTopicFragment.this.moduleId);
                }

                if (ForumTopicFragment.this.user.session == null) {
                    if (!ForumTopicFragment.this.appContext.forumManager.hasKeys()) {
                        String deviceKey = ForumTopicFragment.this.appContext.keyStore.getDeviceKey(ForumTopicFragment.this.user);
                        String boardKey = ForumTopicFragment.this.appContext.keyStore.getBoardKey(ForumTopicFragment.this.user);
                        ForumTopicFragment.this.appContext.forumManager.setKeys(deviceKey, boardKey);
                    }

                    ForumTopicFragment.this.appContext.forumManager.openSession(ForumTopicFragment.this.moduleId);
                }

                // In Browse mode the first page also fetches the "TOP" and "ANN" lists.
                // onPostExecute marks them sticky and announcement and puts them ahead of the
                // regular topics.
                if (ForumTopicFragment.this.displayMode == TopicListMode.Browse) {
                    if (offset == 0) {
                        this.stickyTopics = ForumTopicFragment.this.appContext.forumManager.getTopics(ForumTopicFragment.this.moduleId, ForumTopicFragment.this.forumId, offset, ForumTopicFragment.this.pageSize, "TOP");
                        this.announcements = ForumTopicFragment.this.appContext.forumManager.getTopics(ForumTopicFragment.this.moduleId, ForumTopicFragment.this.forumId, offset, ForumTopicFragment.this.pageSize, "ANN");
                    }

                    this.topics = ForumTopicFragment.this.appContext.forumManager.getTopics(ForumTopicFragment.this.moduleId, ForumTopicFragment.this.forumId, offset, ForumTopicFragment.this.pageSize, "");
                } else if (ForumTopicFragment.this.displayMode == TopicListMode.Subscribed) {
                    // Only the first Subscribed page syncs and loads the subscribed forums. They
                    // become forum rows above the topics, and later pages carry topics only.
                    this.topics = ForumTopicFragment.this.appContext.forumManager.getSubscribedTopics(ForumTopicFragment.this.moduleId, offset, ForumTopicFragment.this.pageSize);
                    if (offset == 0) {
                        ForumTopicFragment.this.appContext.forumManager.syncSubscribedForums(ForumTopicFragment.this.moduleId);
                        this.forums = ForumTopicFragment.this.appContext.forumManager.getSubscribedForums(ForumTopicFragment.this.moduleId);
                    }
                } else if (ForumTopicFragment.this.displayMode == TopicListMode.Participated) {
                    this.topics = ForumTopicFragment.this.appContext.forumManager.getParticipatedTopics(ForumTopicFragment.this.moduleId, offset, ForumTopicFragment.this.pageSize, ForumTopicFragment.this.userName, ForumTopicFragment.this.userId);
                } else if (ForumTopicFragment.this.displayMode == TopicListMode.Unread) {
                    this.topics = ForumTopicFragment.this.appContext.forumManager.getUnreadTopics(ForumTopicFragment.this.moduleId, offset, ForumTopicFragment.this.pageSize);
                } else if (ForumTopicFragment.this.displayMode == TopicListMode.Timeline) {
                    this.topics = ForumTopicFragment.this.appContext.forumManager.getTimelineTopics(ForumTopicFragment.this.moduleId, offset, ForumTopicFragment.this.pageSize);
                } else if (ForumTopicFragment.this.displayMode == TopicListMode.StartedBy) {
                    // StartedBy and RepliedBy make one request with no offset, so paging is turned
                    // off. A null response leaves topics null, which onPostExecute shows as the
                    // empty view.
                    ForumApi.Response<List<TopicItem>> response = ForumTopicFragment.this.appContext.forumManager.getTopicsStartedBy(ForumTopicFragment.this.moduleId, ForumTopicFragment.this.userName, ForumTopicFragment.this.userId);
                    if (response != null) {
                        this.topics = response.data;
                        this.success = response.success;
                        this.errorMessage = response.message;
                    }

                    ForumTopicFragment.this.canLoadMore = false;
                } else if (ForumTopicFragment.this.displayMode == TopicListMode.RepliedBy) {
                    ForumApi.Response<List<TopicItem>> response = ForumTopicFragment.this.appContext.forumManager.getTopicsRepliedBy(ForumTopicFragment.this.moduleId, ForumTopicFragment.this.userName, ForumTopicFragment.this.userId);
                    if (response != null) {
                        this.topics = response.data;
                        this.success = response.success;
                        this.errorMessage = response.message;
                    }

                    ForumTopicFragment.this.canLoadMore = false;
                } else if (ForumTopicFragment.this.displayMode == TopicListMode.Search) {
                    this.topics = ForumTopicFragment.this.appContext.forumManager.searchTopics(ForumTopicFragment.this.moduleId, offset, ForumTopicFragment.this.pageSize, ForumTopicFragment.this.searchQuery);
                }

                // true is returned even when no mode branch matched; in that case topics stays
                // null and the empty view is shown.
                return true;
            } catch (Exception e) {
                AppLogger.logException(e);
                return false;
            }
        }

        /**
         * Nothing is touched once the fragment is detached, because isAdded guards every view
         * access. Outcomes: success false shows the server message; result false, meaning an
         * exception, shows the generic error; topics and forums both null shows the empty view;
         * otherwise rows are appended.
         */
        @Override
        public void onPostExecute(Boolean result) {
            // Whatever the outcome, the load is over, so scrolling to the end can ask again.
            ForumTopicFragment.this.loading = false;
            try {
                if (ForumTopicFragment.this.isAdded()) {
                    if (this.success) {
                        if (result != null && result.booleanValue()) {
                            if (this.topics == null && this.forums == null) {
                                ForumTopicFragment.this.listView.setVisibility(View.GONE);
                                ForumTopicFragment.this.emptyView.setVisibility(View.VISIBLE);
                                ForumTopicFragment.this.hideProgress();
                            } else {
                                // page advances only when data arrived. For example, -1 becomes 0
                                // on the first load, so the next scroll requests page 1.
                                ForumTopicFragment.this.page++;
                                // Sticky topics and announcements are each inserted at index 0 one
                                // at a time, so each list ends up reversed, with announcements
                                // above sticky topics. For example, sticky A,B and announcements
                                // C,D give D,C,B,A followed by the regular topics. Deleted entries
                                // are skipped.
                                if (ForumTopicFragment.this.page == 0) {
                                    if (this.stickyTopics != null && this.stickyTopics.size() > 0) {
                                        for (TopicItem topic : this.stickyTopics) {
                                            if (!topic.isDeleted) {
                                                topic.isSticky = true;
                                                this.topics.add(0, topic);
                                            }
                                        }
                                    }

                                    if (this.announcements != null && this.announcements.size() > 0) {
                                        for (TopicItem topic : this.announcements) {
                                            if (!topic.isDeleted) {
                                                topic.isAnnouncement = true;
                                                this.topics.add(0, topic);
                                            }
                                        }
                                    }
                                }

                                // Forum rows go first, then the topics, so in Subscribed mode the
                                // forums on page 0 lead the list.
                                List<ForumItem> newItems = new ArrayList<>();
                                if (this.forums != null && this.forums.size() > 0) {
                                    for (ForumInfo forumInfo : this.forums) {
                                        ForumItem forumItem = new ForumItem();
                                        forumItem.type = ForumItem.ItemType.Forum;
                                        forumItem.forumId = forumInfo.forumId;
                                        forumItem.forumName = forumInfo.name;
                                        forumItem.forumDescription = forumInfo.description;
                                        forumItem.isUnread = forumInfo.isUnread;
                                        forumItem.forumLogoUrl = forumInfo.logoUrl;
                                        newItems.add(forumItem);
                                    }
                                }

                                // Each TopicItem is copied field by field into a new ForumItem, so
                                // the adapter never holds the task's TopicItem objects.
                                for (TopicItem topic : this.topics) {
                                    ForumItem item = new ForumItem();
                                    item.type = ForumItem.ItemType.Topic;
                                    item.forumId = topic.forumId;
                                    item.topicId = topic.topicId;
                                    item.title = topic.title;
                                    item.isSticky = topic.isSticky;
                                    item.isAnnouncement = topic.isAnnouncement;
                                    item.isClosed = topic.isClosed;
                                    item.isDeleted = topic.isDeleted;
                                    item.replyCount = topic.replyCount;
                                    item.isUnread = topic.isUnread;
                                    item.viewCount = topic.viewCount;
                                    item.authorName = topic.authorName;
                                    item.authorDisplayName = topic.authorDisplayName;
                                    item.authorLoginName = topic.authorLoginName;
                                    item.likeCount = topic.likeCount;
                                    item.lastReplyTime = topic.lastReplyTime;
                                    item.postTime = topic.postTime;
                                    item.shortContent = topic.shortContent;
                                    item.avatarUrl = topic.avatarUrl;
                                    item.isSubscribed = topic.isSubscribed;
                                    item.isApproved = topic.isApproved;
                                    item.canDelete = topic.canDelete;
                                    item.isMoved = topic.isMoved;
                                    item.canClose = topic.canClose;
                                    item.canStick = topic.canStick;
                                    item.canMove = topic.canMove;
                                    item.canApprove = topic.canApprove;
                                    item.canRename = topic.canRename;
                                    newItems.add(item);
                                }

                                // The first successful load creates the adapter with the card
                                // layout for the current theme. Later loads append to it and
                                // attach it again if the list has none, for instance after the
                                // view was rebuilt.
                                if (ForumTopicFragment.this.adapter == null) {
                                    if (ForumTopicFragment.this.appContext.themeManager.isDarkTheme()) {
                                        ForumTopicFragment.this.adapter = new TopicListAdapter(ForumTopicFragment.this.appContext, R.layout.forum_topic, newItems, R.layout.forum_topic_item_card_dark);
                                    } else {
                                        ForumTopicFragment.this.adapter = new TopicListAdapter(ForumTopicFragment.this.appContext, R.layout.forum_topic, newItems, R.layout.forum_topic_item_card_light);
                                    }

                                    ForumTopicFragment.this.listView.setAdapter(ForumTopicFragment.this.adapter);
                                } else {
                                    ForumTopicFragment.this.adapter.addAll(newItems);
                                    if (ForumTopicFragment.this.listView.getAdapter() == null) {
                                        ForumTopicFragment.this.listView.setAdapter(ForumTopicFragment.this.adapter);
                                    }
                                }

                                // A short page means the server has no more. For example, 13
                                // topics with a pageSize of 20 stops paging. On page 0 the count
                                // includes any sticky topics and announcements added above, so 15
                                // regular topics plus 5 sticky ones gives 20 and keeps paging on.
                                if (this.topics.size() < ForumTopicFragment.this.pageSize) {
                                    ForumTopicFragment.this.canLoadMore = false;
                                }

                                if (!ForumTopicFragment.this.canLoadMore) {
                                    ForumTopicFragment.this.listView.removeFooterView(ForumTopicFragment.this.footerView);
                                }

                                if (ForumTopicFragment.this.adapter != null && ForumTopicFragment.this.adapter.getCount() != 0) {
                                    ForumTopicFragment.this.listView.setVisibility(View.VISIBLE);
                                    ForumTopicFragment.this.emptyView.setVisibility(View.GONE);
                                } else {
                                    ForumTopicFragment.this.listView.setVisibility(View.GONE);
                                    ForumTopicFragment.this.emptyView.setVisibility(View.VISIBLE);
                                }

                                // After the first page, the list is scrolled to the first row
                                // below the header.
                                if (ForumTopicFragment.this.page == 0) {
                                    ForumTopicFragment.this.listView.setSelectionAfterHeaderView();
                                }

                                ForumTopicFragment.this.hideProgress();
                            }
                        } else {
                            // This branch is reached when doInBackground threw.
                            Toast.makeText(ForumTopicFragment.this.getActivity(), ForumTopicFragment.this.getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                            // As below, a failed load after earlier pages keeps the rows shown.
                            if (ForumTopicFragment.this.adapter == null || ForumTopicFragment.this.adapter.getCount() == 0) {
                                ForumTopicFragment.this.listView.setVisibility(View.GONE);
                                ForumTopicFragment.this.emptyView.setVisibility(View.VISIBLE);
                            }

                            ForumTopicFragment.this.hideProgress();
                        }
                    } else {
                        // This branch is reached only when a StartedBy or RepliedBy response
                        // reported failure. The message is shown only if the server sent one. The
                        // rows loaded so far are kept.
                        if (!TextUtils.isEmpty(this.errorMessage)) {
                            Toast.makeText(ForumTopicFragment.this.appContext, this.errorMessage, Toast.LENGTH_LONG).show();
                        }

                        if (ForumTopicFragment.this.adapter != null && ForumTopicFragment.this.adapter.getCount() > 0) {
                            ForumTopicFragment.this.emptyView.setVisibility(View.GONE);
                            ForumTopicFragment.this.listView.setVisibility(View.VISIBLE);
                        } else {
                            ForumTopicFragment.this.emptyView.setVisibility(View.VISIBLE);
                            ForumTopicFragment.this.listView.setVisibility(View.GONE);
                        }

                        ForumTopicFragment.this.hideProgress();
                    }
                }
            } catch (Exception e) {
                AppLogger.logException(e);
            }

        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Holds ForumItem rows of two kinds, forums and topics, and inflates a different card for
     * each. Dark and light layouts are chosen from the theme when the adapter is built and when
     * rows are inflated.
     */
    public class TopicListAdapter extends ArrayAdapter<ForumItem> {
        public ApplicationContext applicationContext;
        public int itemLayoutId;
        public LayoutInflater inflater;

        /**
         * resource is the row layout handed to ArrayAdapter. itemLayoutId is the themed card layout
         * that is actually inflated for topic rows.
         */
        public TopicListAdapter(Context context, int resource, List<ForumItem> items, int itemLayoutId) {
            super(context, resource, items);
            this.applicationContext = (ApplicationContext) context.getApplicationContext();
            this.itemLayoutId = itemLayoutId;
            this.inflater = (LayoutInflater) this.applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getItemViewType(int position) {
            // Uses the ItemType ordinal as the view type and reads the item through the fragment's
            // adapter field. It therefore relies on that field pointing to this adapter.
            return ForumTopicFragment.this.adapter.getItem(position).type.ordinal();
        }

        public int getViewTypeCount() {
            // ListView gives a recycled view only to rows of the same type, so a forum card never
            // receives a topic ViewHolder. The count of 2 requires every ItemType ordinal to be 0
            // or 1.
            return 2;
        }

        /**
         * Follows the view-holder pattern: a new view gets its child views looked up once and
         * stored in its tag; a recycled view reuses the stored holder. Every visibility is set on
         * every call, because recycled views keep what the previous row set. An exception is
         * logged and the view is returned as far as it was filled.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;
            ViewHolder forumHolder;
            if (this.getItemViewType(position) == ForumItem.ItemType.Forum.ordinal()) {
                try {
                    if (view == null) {
                        if (this.applicationContext.themeManager.isDarkTheme()) {
                            view = this.inflater.inflate(R.layout.forum_browse_item_card_dark, null, false);
                        } else {
                            view = this.inflater.inflate(R.layout.forum_browse_item_card_light, null, false);
                        }

                        forumHolder = new ViewHolder();
                        forumHolder.icon = (ImageView) view.findViewById(R.id.icon);
                        forumHolder.title = (TextView) view.findViewById(R.id.title);
                        view.setTag(forumHolder);
                    } else {
                        forumHolder = (ViewHolder) view.getTag();
                    }

                    ForumItem forumItem = ForumTopicFragment.this.adapter.getItem(position);
                    forumHolder.title.setText(forumItem.forumName);
                    // Read forums are dimmed to the footer colour only when the server supports
                    // unread state and the user is signed in; otherwise every forum gets the title
                    // colour.
                    if (!this.applicationContext.themeManager.isDarkTheme()) {
                        if (ForumTopicFragment.this.user.isUnreadSupported() && ForumTopicFragment.this.user.isLoggedIn() && !forumItem.isUnread) {
                            forumHolder.title.setTextColor(this.applicationContext.getResources().getColor(R.color.theme_light_footer));
                            forumHolder.icon.setColorFilter(this.applicationContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            forumHolder.title.setTextColor(this.applicationContext.getResources().getColor(R.color.theme_light_title));
                            forumHolder.icon.setColorFilter(this.applicationContext.getResources().getColor(R.color.theme_light_title));
                        }
                    } else if (ForumTopicFragment.this.user.isUnreadSupported() && ForumTopicFragment.this.user.isLoggedIn() && !forumItem.isUnread) {
                        forumHolder.title.setTextColor(this.applicationContext.getResources().getColor(R.color.theme_dark_footer));
                        forumHolder.icon.setColorFilter(this.applicationContext.getResources().getColor(R.color.theme_dark_footer));
                    } else {
                        forumHolder.title.setTextColor(this.applicationContext.getResources().getColor(R.color.theme_dark_title));
                        forumHolder.icon.setColorFilter(this.applicationContext.getResources().getColor(R.color.theme_dark_title));
                    }
                } catch (Exception e) {
                    AppLogger.logException(e);
                }
            } else {
                try {
                    if (view == null) {
                        view = this.inflater.inflate(this.itemLayoutId, null, false);
                        holder = new ViewHolder();
                        holder.topicTitle = (TextView) view.findViewById(R.id.topictitle);
                        holder.replyNum = (TextView) view.findViewById(R.id.reply_num);
                        holder.replyIcon = (ImageView) view.findViewById(R.id.reply_icon);
                        holder.breaker = (ImageView) view.findViewById(R.id.breaker);
                        holder.likeNum = (TextView) view.findViewById(R.id.like_num);
                        holder.likeIcon = (ImageView) view.findViewById(R.id.like_icon);
                        holder.breaker3 = (ImageView) view.findViewById(R.id.breaker3);
                        holder.viewNum = (TextView) view.findViewById(R.id.view_num);
                        holder.viewIcon = (ImageView) view.findViewById(R.id.view_icon);
                        holder.breaker2 = (ImageView) view.findViewById(R.id.breaker2);
                        holder.subscribeIcon = (ImageView) view.findViewById(R.id.subscribe_icon);
                        holder.topicAuthor = (TextView) view.findViewById(R.id.topicauthor);
                        holder.shortContent = (TextView) view.findViewById(R.id.shortcontent);
                        holder.topicTime = (TextView) view.findViewById(R.id.topictime);
                        holder.userIcon = (SimpleDraweeView) view.findViewById(R.id.usericon);
                        holder.stickyIcon = (ImageView) view.findViewById(R.id.topic_sticky);
                        holder.annIcon = (ImageView) view.findViewById(R.id.topic_ann);
                        holder.closeIcon = (ImageView) view.findViewById(R.id.close);
                        holder.forumTitleLayout = (RelativeLayout) view.findViewById(R.id.forumtitle_lay);
                        holder.forumTitle = (TextView) view.findViewById(R.id.forumtitle);
                        view.setTag(holder);
                    } else {
                        holder = (ViewHolder) view.getTag();
                    }

                    ForumItem forumItem = ForumTopicFragment.this.adapter.getItem(position);
                    if (!this.applicationContext.themeManager.isDarkTheme()) {
                        // Topic titles follow the same rule as forum titles: dimmed when known to
                        // be read, full title colour otherwise.
                        if (ForumTopicFragment.this.user.isUnreadSupported() && ForumTopicFragment.this.user.isLoggedIn() && !forumItem.isUnread) {
                            holder.topicTitle.setTextColor(this.applicationContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            holder.topicTitle.setTextColor(this.applicationContext.getResources().getColor(R.color.theme_light_title));
                        }
                    } else if (ForumTopicFragment.this.user.isUnreadSupported() && ForumTopicFragment.this.user.isLoggedIn() && !forumItem.isUnread) {
                        holder.topicTitle.setTextColor(this.applicationContext.getResources().getColor(R.color.theme_dark_footer));
                    } else {
                        holder.topicTitle.setTextColor(this.applicationContext.getResources().getColor(R.color.theme_dark_title));
                    }

                    // Deleted topics are shown struck through
                    if (forumItem.isDeleted) {
                        // OR-ing the flag in leaves the other paint flags as they are.
                        holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        // This clears only the strike-through bit. This is needed because a
                        // recycled row may still carry it from a deleted topic.
                        holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    }

                    holder.topicTitle.setText(forumItem.title);
                    if (!this.applicationContext.themeManager.isDarkTheme()) {
                        holder.topicAuthor.setTextColor(this.applicationContext.getResources().getColor(R.color.theme_light_footer));
                        holder.replyNum.setTextColor(this.applicationContext.getResources().getColor(R.color.theme_light_footer));
                        holder.likeNum.setTextColor(this.applicationContext.getResources().getColor(R.color.theme_light_footer));
                        holder.viewNum.setTextColor(this.applicationContext.getResources().getColor(R.color.theme_light_footer));
                        holder.topicTime.setTextColor(this.applicationContext.getResources().getColor(R.color.theme_light_footer));
                        holder.shortContent.setTextColor(this.applicationContext.getResources().getColor(R.color.theme_light_footer));
                    } else {
                        holder.topicAuthor.setTextColor(this.applicationContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.replyNum.setTextColor(this.applicationContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.viewNum.setTextColor(this.applicationContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.likeNum.setTextColor(this.applicationContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.topicTime.setTextColor(this.applicationContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.shortContent.setTextColor(this.applicationContext.getResources().getColor(R.color.theme_dark_footer));
                    }

                    // The author shown is the first non-null of authorName, authorDisplayName and
                    // authorLoginName; if all are null the text is cleared, so a recycled row does
                    // not keep another topic's author.
                    String lastPostAuthor = forumItem.authorName;
                    if (lastPostAuthor == null) {
                        lastPostAuthor = forumItem.authorDisplayName;
                    }

                    if (lastPostAuthor == null) {
                        lastPostAuthor = forumItem.authorLoginName;
                    }

                    if (lastPostAuthor == null) {
                        holder.topicAuthor.setText("");
                    } else {
                        holder.topicAuthor.setText(lastPostAuthor);
                    }

                    // View, reply and like counts are hidden together with their icons when zero.
                    // The like separator follows the like count.
                    int viewCount = forumItem.viewCount;
                    if (viewCount > 0) {
                        holder.viewNum.setText(String.valueOf(viewCount));
                        holder.viewNum.setVisibility(View.VISIBLE);
                        holder.viewIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.viewNum.setVisibility(View.GONE);
                        holder.viewIcon.setVisibility(View.GONE);
                    }

                    int replyCount = forumItem.replyCount;
                    if (replyCount > 0) {
                        holder.replyNum.setText(String.valueOf(replyCount));
                        holder.replyNum.setVisibility(View.VISIBLE);
                        holder.replyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.replyNum.setVisibility(View.GONE);
                        holder.replyIcon.setVisibility(View.GONE);
                    }

                    int likeNum = forumItem.likeCount;
                    if (likeNum > 0) {
                        holder.likeNum.setText(String.valueOf(likeNum));
                        holder.likeNum.setVisibility(View.VISIBLE);
                        holder.likeIcon.setVisibility(View.VISIBLE);
                        holder.breaker3.setVisibility(View.VISIBLE);
                    } else {
                        holder.likeNum.setVisibility(View.GONE);
                        holder.likeIcon.setVisibility(View.GONE);
                        holder.breaker3.setVisibility(View.GONE);
                    }

                    // The reply time is preferred over the post time. Today's dates show only the
                    // time; older ones show the date, both in the device's default time zone.
                    Date lastPostTime = forumItem.lastReplyTime;
                    if (lastPostTime == null) {
                        lastPostTime = forumItem.postTime;
                    }

                    if (lastPostTime != null) {
                        holder.topicTime.setVisibility(View.VISIBLE);
                        if (DateFormatUtils.isSameDay(lastPostTime, new Date())) {
                            holder.topicTime.setText(DateFormatUtils.formatTime(this.applicationContext, lastPostTime, TimeZone.getDefault()));
                        } else {
                            holder.topicTime.setText(DateFormatUtils.formatDate(this.applicationContext, lastPostTime, TimeZone.getDefault()));
                        }
                    } else {
                        // With no time at all, the field stays VISIBLE but empty, so the separator
                        // count below always counts the time.
                        holder.topicTime.setVisibility(View.VISIBLE);
                        holder.topicTime.setText("");
                    }

                    String shortContent = forumItem.shortContent;
                    if (shortContent != null && shortContent.length() > 0) {
                        holder.shortContent.setText(forumItem.shortContent);
                        holder.shortContent.setVisibility(View.VISIBLE);
                    } else {
                        holder.shortContent.setVisibility(View.GONE);
                    }

                    // A non-empty avatar URL is loaded from the web. Otherwise a default avatar
                    // for the current theme is shown, which also replaces a previous row's picture
                    // on a recycled view.
                    String userIconUrl = forumItem.avatarUrl;
                    if (userIconUrl != null && userIconUrl.length() > 0) {
                        Uri imageUri = Uri.parse(forumItem.avatarUrl);
                        holder.userIcon.setImageURI(imageUri);
                    } else if (this.applicationContext.themeManager.isDarkTheme()) {
                        holder.userIcon.setImageResource(R.drawable.default_avatar_dark);
                    } else {
                        holder.userIcon.setImageResource(R.drawable.default_avatar_light);
                    }

                    if (forumItem.isClosed) {
                        holder.closeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.closeIcon.setVisibility(View.GONE);
                    }

                    if (forumItem.isSticky) {
                        holder.stickyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.stickyIcon.setVisibility(View.GONE);
                    }

                    if (forumItem.isAnnouncement) {
                        holder.annIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.annIcon.setVisibility(View.GONE);
                    }

                    // Separators are shown only between visible footer entries
                    holder.breaker.setVisibility(View.GONE);
                    holder.breaker2.setVisibility(View.GONE);
                    // Counts the visible reply count, view count and time. The time is always
                    // visible, so the count is 1 to 3. With 3, both separators show. With 2, only
                    // breaker2 shows, because the replies-and-views-without-time case never
                    // occurs. For example, 3 replies and 0 views gives 2.
                    int rightIconsVisible = 0;
                    if (holder.replyNum.getVisibility() == View.VISIBLE) {
                        ++rightIconsVisible;
                    }

                    if (holder.viewNum.getVisibility() == View.VISIBLE) {
                        ++rightIconsVisible;
                    }

                    if (holder.topicTime.getVisibility() == View.VISIBLE) {
                        ++rightIconsVisible;
                    }

                    if (rightIconsVisible == 3) {
                        holder.breaker.setVisibility(View.VISIBLE);
                        holder.breaker2.setVisibility(View.VISIBLE);
                    } else if (rightIconsVisible == 2) {
                        if (holder.replyNum.getVisibility() == View.VISIBLE && holder.viewNum.getVisibility() == View.VISIBLE && holder.topicTime.getVisibility() == View.GONE) {
                            holder.breaker.setVisibility(View.VISIBLE);
                            holder.breaker2.setVisibility(View.GONE);
                        } else {
                            holder.breaker.setVisibility(View.GONE);
                            holder.breaker2.setVisibility(View.VISIBLE);
                        }
                    }

                    // The icon follows the item's flag, which SubscribeTask flips and its
                    // onPostExecute restores on failure, so a redraw always shows the current
                    // state.
                    if (forumItem.isSubscribed) {
                        holder.subscribeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.subscribeIcon.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    AppLogger.logException(e);
                }
            }

            return view;
        }
    }

    /**
     * One holder class serves both row kinds. Forum cards fill only title and icon; topic cards
     * fill the other fields.
     */
    public class ViewHolder {
        public SimpleDraweeView userIcon;
        public TextView topicTitle;
        public TextView topicTime;
        public TextView topicAuthor;
        public TextView shortContent;
        public ImageView replyIcon;
        public ImageView likeIcon;
        public ImageView viewIcon;
        public ImageView breaker;
        public ImageView breaker2;
        public ImageView breaker3;
        public ImageView stickyIcon;
        public ImageView annIcon;
        public ImageView subscribeIcon;
        public ImageView closeIcon;
        public TextView replyNum;
        public TextView likeNum;
        public TextView viewNum;
        public RelativeLayout forumTitleLayout;
        public TextView forumTitle;
        public TextView title;
        public ImageView icon;
    }
}
