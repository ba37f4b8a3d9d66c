/*
 * Shows a paged list of forum conversations for one module and lets the user open one, refresh the
 * list or start a new conversation. onActivityCreated wires the list with a spacer header, a
 * loading footer and click and endless-scroll listeners, then starts the first
 * ConversationLoadTask. Each task fetches page currentPage + 1 through the forum manager in the
 * background, then on the main thread either shows an error or appends rows to the shared
 * ConversationAdapter and advances currentPage. Refresh and a successful new-conversation result
 * reset currentPage to -1 and clear the adapter before reloading. Selections go to the hosting
 * activity, which must implement ConversationListener.
 */
package app.forum.topic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.film.noir.movies.R;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import api.ForumApi;
import helper.BackgroundTask;
import helper.MenuTintUtils;
import util.AppLogger;
import util.ColorUtils;
import util.DateFormatUtils;
import util.DimensionUtils;
import model.ConversationPage;
import model.ForumConversation;
import model.UserInfo;

public class ForumConversationBoxFragment extends Fragment
{
    /**
     * Implemented by the hosting activity; onAttach casts the activity to it and openConversation
     * calls it with the module id and the chosen conversation's id.
     */
    public static interface ConversationListener
    {
        public void onConversationSelected(Long moduleId, String conversationId);
    }

    /**
     * Index of the last page loaded successfully; -1 means nothing is loaded, so the next task
     * requests page 0. It is incremented only by a successful onPostExecute.
     */
    public int currentPage = -1;
    /**
     * Rows requested per page; a page with fewer rows ends paging, e.g. 13 rows against a size of
     * 20 sets hasMore to false.
     */
    public int pageSize = 20;
    /**
     * Whether another page may exist; the scroll listener loads only while it is true, and
     * onPostExecute removes the footer once it turns false.
     */
    public boolean hasMore = true;

    public boolean loading = false;

    public UserInfo user;
    public ApplicationContext appContext;
    public ConversationAdapter conversationAdapter;
    public TextView emptyView;
    public ListView listView;
    /**
     * The most recent load task; scroll paging and refresh both start a new one only when this one
     * is FINISHED.
     */
    public ConversationLoadTask loadTask;
    /**
     * Loading indicator row at the end of the list; it is removed when the last page arrives and
     * re-added when a reload starts from page 0.
     */
    public View footerView;
    public long moduleId;

    public ConversationListener listener;

    /**
     * Loads one page: onPreExecute and onPostExecute run on the UI thread around doInBackground,
     * which calls the forum manager off it.
     */
    public class ConversationLoadTask extends BackgroundTask<Void, Void, ForumApi.Response<ConversationPage>>
    {
        @Override
        public void onPreExecute()
        {
            emptyView.setVisibility(View.GONE);
            showProgressBar();

            // A reload from page 0 turns paging back on, with the loading footer once at the end
            if (currentPage == -1)
            {
                hasMore = true;
                // Removing before adding keeps exactly one footer whether or not the old one was
                // still attached, and restores it after a finished list removed it.
                listView.removeFooterView(footerView);
                listView.addFooterView(footerView, null, false);
            }
        }

        @Override
        public ForumApi.Response<ConversationPage> doInBackground(Void... params)
        {
            try
            {
                // Taken from the shared currentPage when the task runs: after pages 0 and 1 have
                // loaded currentPage is 1, so page 2 is requested.
                int nextPageNum = currentPage + 1;

                return appContext.forumManager.getConversations(moduleId, nextPageNum, pageSize);
            }
            catch (Exception ex)
            {
                // Any exception becomes a null result, which onPostExecute handles as a failure.
                AppLogger.logException(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(ForumApi.Response<ConversationPage> result)
        {
            // The fragment can be detached while the request runs; getString and the views would
            // then be unusable, so the result is dropped.
            if (!isAdded())
            {
                return;
            }

            // On failure currentPage is left unchanged, so the next attempt requests the same page
            // again. Rows that earlier pages loaded stay shown.
            if (result == null || !result.success || result.data == null || result.data.conversations == null || result.data.conversations.size() < 0)
            {
                // The list is hidden only when it has no rows; with earlier pages present the rows
                // stay and only the toast appears.
                if (conversationAdapter == null || conversationAdapter.getCount() == 0)
                {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }

                String error;
                // The server's message is preferred; a null or empty one falls back to the generic
                // error string.
                if (result != null && result.message != null && result.message.length() > 0)
                {
                    error = result.message;
                }
                else
                {
                    error = getString(R.string.standard_error_message);
                }

                Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
            }
            else
            {
                // Advancing only on success makes the page just applied the last loaded page; the
                // first page moves currentPage from -1 to 0.
                currentPage++;

                // create adapter once
                if (conversationAdapter == null)
                {
                    // The first page's list becomes the adapter's backing list, and the card
                    // layout is chosen by the theme at the moment the adapter is created.
                    if (appContext.themeManager.isDarkTheme())
                    {
                        conversationAdapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations,
                                R.layout.forum_conversation_box_card_dark);
                    }
                    else
                    {
                        conversationAdapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations,
                                R.layout.forum_conversation_box_card_light);
                    }

                    listView.setAdapter(conversationAdapter);
                }
                else
                {
                    // Later pages are appended to the same adapter, which notifies the list
                    // itself.
                    conversationAdapter.addAll(result.data.conversations);

                    // Reattach the adapter if the list has none
                    if (listView.getAdapter() == null)
                    {
                        listView.setAdapter(conversationAdapter);
                    }
                }

                if (result.data.conversations.size() < pageSize)
                {
                    hasMore = false;
                }

                // Remove the loading indicator from the end
                if (!hasMore)
                {
                    listView.removeFooterView(footerView);
                }

                if (conversationAdapter == null || conversationAdapter.getCount() == 0)
                {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
                else
                {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }

                // After a first page, such as after a refresh, the list jumps to the first row
                // below the spacer header.
                if (currentPage == 0)
                {
                    listView.setSelectionAfterHeaderView();
                }

                loading = false;
                fadeOutProgressBar();
            }

            fadeOutProgressBar();
        }

        @Override
        public void onProgressUpdate(Void... values)
        {
        }
    }

    /**
     * Cached child views of one row, kept as the row view's tag so recycled rows skip the
     * findViewById lookups.
     */
    public class ViewHolder
    {
        public TextView title;
        public TextView author;
        public SimpleDraweeView avatar;
        public TextView content;
        public TextView time;
    }

    /**
     * Binds conversations to rows built from the given card layout; getView inflates layoutResId
     * itself, so the resource passed to the superclass is not used for rows.
     */
    public class ConversationAdapter extends ArrayAdapter<ForumConversation>
    {
        public ApplicationContext appContext;
        public List<ForumConversation> conversations;
        public int layoutResId;
        public LayoutInflater inflater;

        public ConversationAdapter(Context context, int textViewResourceId, List<ForumConversation> conversations, int layoutResId)
        {
            super(context, textViewResourceId, conversations);

            appContext         = (ApplicationContext)context.getApplicationContext();
            // ArrayAdapter keeps the passed list as its storage, so addAll and clear on the
            // adapter change the same list that getView reads by position.
            this.conversations = conversations;
            this.layoutResId   = layoutResId;

            this.inflater      = (LayoutInflater)appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView;
            try
            {
                ViewHolder holder;

                // Only a new row is inflated and given a holder; a recycled row reuses the holder
                // from its tag, which requires every row to have come from this method.
                if (convertView == null)
                {
                    view = inflater.inflate(layoutResId, null, false);

                    holder = new ViewHolder();
                    holder.author = (TextView) view.findViewById(R.id.conversationauthor);
                    holder.time = (TextView) view.findViewById(R.id.conversationtime);
                    holder.title = (TextView) view.findViewById(R.id.conversationtitle);
                    holder.content = (TextView) view.findViewById(R.id.shortcontent);
                    holder.avatar = (SimpleDraweeView) view.findViewById(R.id.usericon);

                    view.setTag(holder);
                }
                else
                {
                    holder = (ViewHolder) view.getTag();
                }

                ForumConversation conversation       = conversations.get(position);
                HashMap<Object, Object> userMap      = null;
                String avatarImageUrl                = null;
                String username                      = null;
                String creator                       = null;
                // userInfo maps an author key to that author's own map, where the name is stored
                // as bytes and decoded with the platform default charset.
                HashMap<Object, Object> userInfoMap  = conversation.userInfo;
                if (userInfoMap != null)
                {
                    if (userInfoMap.containsKey(conversation.author))
                    {
                        // The cast requires each entry to be a HashMap; anything else throws, and
                        // the row is logged and returned only partly bound.
                        userMap = (HashMap<Object, Object>) userInfoMap.get(conversation.author);
                        if (userMap.containsKey("icon_url"))
                        {
                            avatarImageUrl = (String) userMap.get("icon_url");
                        }
                        if (userMap.containsKey("username"))
                        {
                            byte[] bytes = (byte[]) userMap.get("username");
                            username = new String(bytes);
                            creator = username;
                        }
                    }
                }

                // A non-empty icon URL loads through a Fresco controller, and passing the old
                // controller lets a recycled row reuse it. Otherwise a default avatar for the
                // theme is shown, which also replaces a stale image on a recycled row.
                if (avatarImageUrl != null && avatarImageUrl.length() > 0)
                {
                    final Uri uri = Uri.parse(avatarImageUrl);
                    DraweeController controller = Fresco.newDraweeControllerBuilder()
                            .setUri(uri)
                            .setAutoPlayAnimations(true)
                            .setOldController(holder.avatar.getController())
                            .build();
                    holder.avatar.setController(controller);
                }
                else
                {
                    if (appContext.themeManager.isDarkTheme())
                    {
                        holder.avatar.setImageResource(R.drawable.default_avatar_dark);
                    }
                    else
                    {
                        holder.avatar.setImageResource(R.drawable.default_avatar_light);
                    }
                }

                // Fall back to the author key when no user name is known
                if (creator == null)
                {
                    creator = conversation.author;
                }

                holder.author.setText(creator);

                // A date on the current day shows only the time, any other shows only the date,
                // both in the device's default time zone: a post from this morning shows its time,
                // yesterday's shows its date.
                Date conversationDate = conversation.date;
                if (conversationDate != null)
                {
                    holder.time.setVisibility(View.VISIBLE);

                    Date currentDate = new Date();
                    if (DateFormatUtils.isSameDay(conversationDate, currentDate))
                    {
                        holder.time.setText(DateFormatUtils.formatTime(appContext, conversationDate, TimeZone.getDefault()));
                    }
                    else
                    {
                        holder.time.setText(DateFormatUtils.formatDate(appContext, conversationDate, TimeZone.getDefault()));
                    }
                }
                else
                {
                    // Clearing the text keeps a recycled row from showing the previous row's time.
                    holder.time.setVisibility(View.VISIBLE);
                    holder.time.setText("");
                }

                if (appContext.themeManager.isDarkTheme())
                {
                    holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                    holder.time.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    holder.author.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    holder.content.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                }
                else
                {
                    holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                    holder.time.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    holder.author.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    holder.content.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                }

                // Null or empty titles hide the title view; a recycled row whose title was hidden
                // becomes visible again when its conversation has a title.
                if (conversation.title != null && conversation.title.length() > 0)
                {
                    holder.title.setVisibility(View.VISIBLE);
                    holder.title.setText(conversation.title);
                }
                else
                {
                    holder.title.setVisibility(View.GONE);
                }
            }
            catch (Exception ex)
            {
                // A failure while binding is logged and the row is returned as far as it got, so
                // one bad entry does not break the whole list.
                AppLogger.logException(ex);
            }
            return view;
        }
    }

    // Utility methods

    public int getActionBarHeight()
    {
        // Reads the theme's actionBarSize attribute in pixels, with -1 as the fallback, and
        // recycles the attribute array before returning.
        TypedValue tv = new TypedValue();
        int[] actionBarSizeAttr = new int[] { R.attr.actionBarSize };
        TypedArray a = getActivity().obtainStyledAttributes(tv.data, actionBarSizeAttr);
        int actionBarHeight = a.getDimensionPixelSize(0, -1);
        a.recycle();

        return actionBarHeight;
    }

    public final void fadeOutProgressBar()
    {
        // Fades the bar out, and HideProgressListener sets it GONE only when the fade ends; before
        // the view exists nothing happens.
        try
        {
            if (getView() != null)
            {
                final ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);

                Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                fadeOut.setAnimationListener(new HideProgressListener(progressBar));
                progressBar.startAnimation(fadeOut);
            }
        }
        catch (Exception ex)
        {
            AppLogger.logException(ex);
        }
    }

    // The list has a header row, so list positions are shifted by one
    public final void openConversation(int position)
    {
        // The selection is stored in the shared forum state before the listener is told, so the
        // receiving side can read the whole conversation; list position 3 maps to adapter item 2.
        ForumConversation conversation = conversationAdapter.getItem(position - 1);
        appContext.forumState.currentConversation = conversation;
        listener.onConversationSelected(moduleId, conversation.id);
    }

    public final void showProgressBar()
    {
        try
        {
            // Requires the view to exist; it is called from onPreExecute, so a task started
            // without a view logs the error instead of showing the bar.
            ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        }
        catch (Exception ex)
        {
            AppLogger.logException(ex);
        }
    }

    /**
     * Keeps the bar visible for the whole fade and hides it only when the animation ends.
     */
    public class HideProgressListener implements Animation.AnimationListener
    {
        public ProgressBar progressBar;

        public HideProgressListener(ProgressBar progressBar)
        {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation)
        {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation)
        {
            // Do nothing
        }

        @Override
        public void onAnimationStart(Animation animation)
        {
            // Do nothing
        }
    }

    // Fragment lifecycle

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The view from onCreateView must exist here, since every child below is looked up in it.
        View rootView = getView();

        try
        {
            // An activity that is not an AppCompatActivity, or that has no support action bar,
            // throws here; the catch then logs it and the rest of the setup, including the first
            // load, is skipped.
            ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setHomeButtonEnabled(true);

            // Module id and the user of that module
            moduleId     = getArguments().getLong("ARG_MODULE_ID");
            // Read once and used later by the new-conversation menu item to choose between signing
            // in and composing.
            user         = appContext.forumManager.getUserInfo(moduleId);

            emptyView    = (TextView) rootView.findViewById(R.id.empty);
            emptyView.setVisibility(View.GONE);
            if (appContext.themeManager.isDarkTheme())
            {
                emptyView.setTextColor(this.getResources().getColor(R.color.main_text_dark));
            }
            else
            {
                emptyView.setTextColor(this.getResources().getColor(R.color.main_text_light));
            }

            listView     = (ListView) rootView.findViewById(R.id.list);
            listView.setVisibility(View.GONE);

            // Put empty space header adjusted to action bar height.
            View header  = new View(getActivity());
            // The header is the action bar height plus 2 dp tall, so the first row starts below
            // the action bar; this header is the one-row shift that openConversation subtracts.
            header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DimensionUtils.dpToPx(appContext, 2.0F)));
            header.setMinimumHeight(getActionBarHeight());
            header.setClickable(true);
            listView.addHeaderView(header);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    openConversation(position);
                }
            });

            listView.setOnScrollListener(new AbsListView.OnScrollListener()
            {
                // Fires when the last row, the footer, comes into view; requiring the previous
                // task to be FINISHED stops scroll events from starting overlapping loads, and a
                // null loadTask never loads from here.
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
                {
                    // Handle endless scrolling
                    boolean loadMore = hasMore && visibleItemCount > 0 && totalItemCount > 0
                            && firstVisibleItem + visibleItemCount == totalItemCount
                            && !loading
                            && loadTask != null
                            && loadTask.getStatus() == BackgroundTask.Status.FINISHED;

                    // Load the next page when the end of the list is reached
                    if (loadMore)
                    {
                        loadTask = new ConversationLoadTask();
                        loadTask.execute();
                    }
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState)
                {
                    // Do nothing
                }
            });

            // Add loading bar
            if (hasMore)
            {
                // hasMore starts true, so the footer is normally created here; it must exist
                // before a reload's onPreExecute removes and re-adds it.
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView, null, false);
            }

            // Reuse the results of a finished task, or start loading if there is none yet
            if (loadTask != null)
            {
                // A finished task from an earlier view only reattaches the existing adapter to the
                // new ListView and picks the list or the empty text; a task still running applies
                // its own result when it finishes.
                if (loadTask.getStatus() == BackgroundTask.Status.FINISHED)
                {
                    if (conversationAdapter != null)
                    {
                        if (conversationAdapter.getCount() > 0)
                        {
                            listView.setAdapter(conversationAdapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        }
                        else
                        {
                            listView.setAdapter(conversationAdapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        // No adapter means the earlier load failed, so the empty text is shown.
                        listView.setAdapter(conversationAdapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            }
            else
            {
                loadTask = new ConversationLoadTask();
                loadTask.execute();
            }
        }
        catch (Exception ex)
        {
            AppLogger.logException(ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A new conversation was created: reload from the first page
        if (requestCode == 8 && resultCode == 1)
        {
            // Clearing empties the shared backing list so the reload does not append page 0 after
            // the old rows; both views stay hidden until the new result decides which one to show.
            if (conversationAdapter != null)
            {
                conversationAdapter.clear();
                conversationAdapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }

            // -1 makes the new task request page 0 and re-add the footer in onPreExecute.
            currentPage = -1;
            loadTask = new ConversationLoadTask();
            loadTask.execute();
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try
        {
            // A host that does not implement ConversationListener fails here, with a message
            // naming the interface.
            listener = (ConversationListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement ConversationListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Required for this fragment's option menu callbacks to be called.
        setHasOptionsMenu(true);

        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);

        try
        {
            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            MenuItem newConversationItem = menu.findItem(R.id.menu_new_conversation);

            // Both icons get the white tint when the action bar's contrast colour is white, and
            // grey600 otherwise.
            if (ColorUtils.getContrastColor(appContext.themeManager.getThemeConfig().ActionBarBgColor) == Color.WHITE)
            {
                refreshItem.setIcon(R.drawable.refresh);
                MenuTintUtils.tint(appContext, refreshItem, R.color.white);
                newConversationItem.setIcon(R.drawable.pencil_outline);
                MenuTintUtils.tint(appContext, newConversationItem, R.color.white);
            }
            else
            {
                refreshItem.setIcon(R.drawable.refresh);
                MenuTintUtils.tint(appContext, refreshItem, R.color.grey600);
                newConversationItem.setIcon(R.drawable.pencil_outline);
                MenuTintUtils.tint(appContext, newConversationItem, R.color.grey600);
            }
        }
        catch (Exception ex)
        {
            AppLogger.logException(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The layout must contain the progress, empty and list views that the other methods look
        // up.
        return inflater.inflate(R.layout.forum_conversation_box, null);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_new_conversation:
                // user is set in onActivityCreated; signed-out users go to the sign-in screen,
                // started from the application context without a result.
                if (!user.isLoggedIn())
                {
                    Intent intent = new Intent(appContext, ForumSignInActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    appContext.startActivity(intent);
                }
                else
                {
                    Intent intent = new Intent(appContext, ForumNewConversationActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    // Started through this fragment with request code 8, so the result reaches
                    // onActivityResult, which checks it.
                    startActivityForResult(intent, 8);
                }
                break;
            case R.id.menu_refresh:
                // Ignored while a load is running, so a refresh never overlaps a pending page;
                // otherwise the list is emptied and paging restarts from page 0.
                if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED)
                {
                    if (conversationAdapter != null)
                    {
                        conversationAdapter.clear();
                        conversationAdapter.notifyDataSetChanged();
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                    }

                    currentPage = -1;
                    loadTask = new ConversationLoadTask();
                    loadTask.execute();
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
        refreshItem.setEnabled(true);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        setMenuVisibility(true);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }
}
