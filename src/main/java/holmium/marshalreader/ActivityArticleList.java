/*
 * Shows the home list of stored articles and drives network refreshes for it, with a navigation
 * drawer whose menus switch feeds and tags on and off. onCreate loads the shared display flags
 * from settings, then builds the drawer menus and the RecyclerView. It then sets the background
 * alarm and either reloads stored articles or starts a network refresh. A refresh runs as a
 * RefreshController that owns a RefreshTracker and a timer, which reloads articles every 1.5
 * seconds until the tracker finishes. The static refreshController field is non-null only while
 * that refresh is live, and the menus, prompt and subtitle read it. SettingsCallbacks connects the
 * settings screen to Storage.settings and to the static flags.
 */
package holmium.marshalreader;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * An activity representing a list of Articles.
 */
public class ActivityArticleList extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
  /**
   * Settings shared by all user interfaces
   */
  public static boolean showExtract = true;
  /**
   * These flags are static so other screens can read them directly; onCreate reloads them from
   * Storage.settings and SettingsCallbacks.validate overwrites them as soon as the user edits a
   * setting.
   */
  public static boolean collapseRead = true;
  public static boolean markReadAuto = false;
  public static boolean refreshOnlySelected = false;
  public static AdView adView;
  /**
   * Set by the RefreshController constructor and cleared in onTaskFinished, so it also outlives a
   * single activity instance; it blocks a second concurrent refresh and picks the refresh or stop
   * icon and the empty-list text.
   */
  private static RefreshController refreshController;
  /**
   * Null until onCreateOptionsMenu runs, which is why every refresh callback checks it before
   * changing the title or icon.
   */
  private MenuItem refreshItem = null;
  RecyclerView articleList = null;
  RecyclerView.Adapter adapter = null;
  LinearLayoutManager layoutManager = null;
  private Toolbar toolbar = null;
  Button hasNewButton = null;
  Button toTopButton = null;
  /**
   * This is the navigation drawer's menu, not the options menu; onCreate assigns it before
   * populateFeedMenus, which dereferences it.
   */
  public Menu menu = null;

  /**
   * One instance serves every feed row; the tag listener also reuses its enable and disable
   * helpers.
   */
  private FeedToggleListener toggleListener = new FeedToggleListener();

  /**
   * A tag works as a preset: every feed carrying the tag is switched on and every other known feed
   * is switched off, and the list is reloaded once at the end rather than once per feed.
   */
  private MenuItem.OnMenuItemClickListener tagClickListener = new MenuItem.OnMenuItemClickListener() {
    @Override
    public boolean onMenuItemClick(MenuItem item) {
      String tag = item.getTitle().toString();

      MenuItem feedMenuItem = menu.findItem(R.id.menu_feeds_select_by_feed);
      SubMenu feedMenu = feedMenuItem.getSubMenu();
      for (int i = 0; i < feedMenu.size(); i++) {
        MenuItem feedItem = feedMenu.getItem(i);
        View actionView = feedItem.getActionView();
        // Each feed row keeps its uuid in a hidden TextView of its action view; this is the only
        // link from a menu row back to its Feed.
        String uuid = ((TextView) actionView.findViewById(R.id.uuid)).getText().toString();
        // A uuid whose feed is no longer in the store yields null, and that row is left unchanged.
        Storage.Feed feed = FeedListAdapter.feedStore.getFeedNamed(uuid, false);
        if (feed != null) {
          if (feed.hasTag(tag)) {
            toggleListener.enable(actionView);
          } else {
            toggleListener.disable(actionView);
          }
        }
      }
      startRefresh(true);
      return true;
    }
  };

  /**
   * The feed-count case wins: with no feeds the "no feed" text is shown; otherwise the text
   * depends on whether a network refresh is running right now.
   */
  private void showEmptyPrompt(boolean noFeeds) {
    ConstraintLayout controls = findViewById(R.id.controls);
    TextView promptText = controls.findViewById(R.id.text_prompt);
    promptText.setText(noFeeds ? R.string.article_when_empty_no_feed : (refreshController == null ?
        R.string.article_when_empty : R.string.is_refreshing));
    controls.setVisibility(View.VISIBLE);
  }

  /**
   * Set up feeds and tags in menus.
   */
  private void populateFeedMenus() {

    // Each call rebuilds the feed submenu from scratch, so rows for deleted feeds disappear and
    // new feeds appear in FeedListAdapter.feeds order.
    MenuItem feedMenuItem = menu.findItem(R.id.menu_feeds_select_by_feed);
    SubMenu feedMenu = feedMenuItem.getSubMenu();
    feedMenu.clear();

    // This refreshes FeedListAdapter.feeds, which the loop below and the empty prompt in
    // ArticleLoadTask both read.
    FeedListAdapter.loadFeeds();

    for (int i = 0; i < FeedListAdapter.feeds.size(); i++) {
      // A feed with no stored flag counts as shown on the home list.
      boolean enabled = FeedListAdapter.feeds.get(i)
          .getBoolean(true, Storage.Feed.SHOWN_ON_HOME_KEY);
      String name = FeedListAdapter.feeds.get(i).getString(getString(R.string.unnamed), Storage.Feed.TITLE_KEY);
      String uuid = FeedListAdapter.feeds.get(i).getName();

      // All rows share group 0 and item id 0 and differ only by order i, so rows can only be told
      // apart by the uuid written into their action view.
      View actionView = feedMenu.add(0, 0, i, name).
          setActionView(R.layout.left_menu_feeds_select).
          setOnMenuItemClickListener(toggleListener).
          getActionView();
      ((TextView) actionView.findViewById(R.id.uuid)).setText(uuid);
      ((Switch) actionView.findViewById(R.id.switch_widget)).setChecked(enabled);
    }

    Set<String> tags = FeedListAdapter.feedStore.getTags(null);
    // Tags are rebuilt only when the store returns a set; if it returns null, the old tag menu
    // is kept.
    if (tags != null) {
      MenuItem tagMenuItem = menu.findItem(R.id.menu_feeds_select_by_tag);
      SubMenu tagMenu = tagMenuItem.getSubMenu();
      tagMenu.clear();

      for (String tag : tags) {
        // Using the current size as the order keeps tags in the iteration order of the returned
        // set.
        tagMenu.add(0, 0, tagMenu.size(), tag).
            setOnMenuItemClickListener(tagClickListener);
      }
    }
  }

  /**
   * Helpers for showEmptyPrompt
   */
  private void hideEmptyPrompt() {
    (findViewById(R.id.controls)).setVisibility(View.GONE);
  }

  private void updateSubtitle() {
    if (toolbar != null) {
      // The count is whatever the adapter reports, so it follows the list that onProgressUpdate
      // last installed.
      String subtitle = getString(R.string.article_count, adapter.getItemCount());
      toolbar.setSubtitle(subtitle);
    }
  }

  private void showHasNewButton() {
    if (hasNewButton != null && hasNewButton.getVisibility() != View.VISIBLE) {
      hasNewButton.setVisibility(View.VISIBLE);
    }
  }

  /**
   * cancelOld is passed on to the alarm; onCreate passes false, while a settings change passes
   * true. A missing strategy defaults to the never value, so the alarm is cancelled rather than
   * scheduled.
   */
  protected void scheduleRefresh(boolean cancelOld) {
    String neverVal = getString(R.string.triple_never_value);

    if (Storage.settings.getString(neverVal, Storage.Settings.BACKGROUND_REFRESH_STRATEGY_KEY)
        .equals(neverVal)) {
      RefreshingAlarm.cancelAlarm(getApplicationContext());
    } else {
      // The interval is stored in minutes; 120 minutes gives 7,200,000 ms. A missing key defaults
      // to 120, as the settings screen shows it.
      int millis = Storage.settings.getInt(120,
          Storage.Settings.BACKGROUND_REFRESH_INTERVAL_KEY) * 60 * 1000;
      RefreshingAlarm.scheduleAlarm(getApplicationContext(), millis, cancelOld);
    }

  }

  /**
   * Called when an item in the navigation drawer menu is selected.
   *
   * @param item The selected item
   * @return true to display the item as the selected item
   */
  @Override
  public boolean onNavigationItemSelected(MenuItem item) {
    // Handle navigation view item clicks here.
    int id = item.getItemId();

    Intent intent = null;

    switch (id) {
      // The runnable rebuilds the drawer menus after a feed is quickly added, so the new feed gets
      // its switch row.
      case R.id.menu_feeds_add:
        ActivityFeedList.showQuickAddDialog(this, new Runnable() {
          @Override
          public void run() {
            populateFeedMenus();
          }
        });
        break;
      case R.id.side_history:
        // History is a local HTML page shown in the article viewer, with its menu enabled.
        intent = new Intent(this, ActivityArticle.class);
        intent.putExtra("html_path", "side_browser.html");
        intent.putExtra("show_menu", true);
        intent.putExtra("title", getString(R.string.side_browser_history));
        startActivity(intent);
        break;

      case R.id.menu_main_settings:
        // The callbacks must be configured before SettingsActivity starts, because that screen
        // takes them from this static configuration.
        SettingsActivity.configure(R.xml.settings_main, null, new SettingsCallbacks(), false);
        intent = new Intent(this, SettingsActivity.class);
        // Settings, parsers and feeds all use request code 1; onActivityResult tells their results
        // apart only by the extras they return.
        startActivityForResult(intent, 1);
        break;

      case R.id.menu_parsers:
        intent = new Intent(this, ActivityParserList.class);
        startActivityForResult(intent, 1);
        break;

      case R.id.menu_feeds:
        intent = new Intent(this, ActivityFeedList.class);
        startActivityForResult(intent, 1);
        break;

      default:
        // Unhandled items return false, so they are not shown as selected and the drawer stays
        // open.
        return false;
    }

    // The drawer closes only for the items handled above.
    DrawerLayout drawer = findViewById(R.id.main_drawer);
    drawer.closeDrawer(GravityCompat.START);

    return true;
  }

  /**
   * True only reloads stored articles into the list; false starts a
   * network refresh through a new RefreshController, whose constructor registers itself in the
   * static field and does nothing if one is already running.
   */
  protected void startRefresh(boolean reloadOnly) {
    // The prompt is hidden first; render in the load task shows it again if the list is still
    // empty afterwards.
    hideEmptyPrompt();
    if (reloadOnly) {
      // Passing !reloadOnly (always false here) makes the load task replace the displayed
      // list rather than only signal that new articles exist.
      new ArticleLoadTask(!reloadOnly).execute();
    } else {
      // The new instance is not kept here; it stays reachable through the static refreshController
      // field while it runs.
      new RefreshController();
    }
  }

  protected void stopRefresh() {
    if (refreshController != null) {
      refreshController.stop();
    }
  }

  /**
   * The View parameter lets a layout bind this as a click handler. Because reloadOnly is true, the
   * load task runs in replace mode, so the list is swapped for the stored articles and
   * hasNewButton is hidden.
   */
  public void loadNewArticles(View button) {
    startRefresh(true);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only RESULT_OK results are handled, and the extras are independent. For example,
    // refresh_fully plus scroll_to 3 with 10 articles rebuilds the menus, starts a network
    // refresh, redraws the list and scrolls to item 3.
    if (resultCode == RESULT_OK) {
      switch (requestCode) {
        case 1:
          if (data != null) {
            if (data.getBooleanExtra("refresh_fully", false)) {
              populateFeedMenus();
              startRefresh(false);
            }
            if (data.getBooleanExtra("refresh_current", false)) {
              adapter.notifyDataSetChanged();
            }

            // The default of -1 means no scroll; a position at or beyond the list size still
            // redraws the list but does not scroll.
            int scrollTo = data.getIntExtra("scroll_to", -1);
            if (scrollTo >= 0) {
              adapter.notifyDataSetChanged();
              if (scrollTo < ArticleListAdapter.articles.size()) {
                layoutManager.scrollToPosition(scrollTo);
              }
            }

            if (data.getBooleanExtra("refresh_feeds", false)) {
              populateFeedMenus();
            }
          }
          break;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // initApp runs first, ahead of every Storage.settings read further down in this method.
    AppUtils.initApp(this);
    setTheme(R.style.AppTheme_NoActionBar);
    setContentView(R.layout.activity_article_list);

    super.onCreate(savedInstanceState);

    showExtract = Storage.settings.getBoolean(true, Storage.Settings.SHOW_EXTRACT_KEY);
    collapseRead = Storage.settings.getBoolean(true, Storage.Settings.COLLAPSE_READ_KEY);
    markReadAuto = Storage.settings.getBoolean(false, Storage.Settings.MARK_READ_AUTO_KEY);
    refreshOnlySelected = Storage
        .settings.getBoolean(false, Storage.Settings.REFRESH_ONLY_SELECTED_KEY);

    toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    hasNewButton = findViewById(R.id.button_has_new);
    toTopButton = findViewById(R.id.button_to_top);

    NavigationView navigationView = findViewById(R.id.nav_view);
    navigationView.setNavigationItemSelectedListener(this);

    DrawerLayout drawer = findViewById(R.id.main_drawer);
    ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
        this, drawer, toolbar, 0, 0);
    drawer.addDrawerListener(toggle);
    toggle.syncState();

    // This must be assigned before populateFeedMenus runs, because that method dereferences menu.
    menu = navigationView.getMenu();
    populateFeedMenus();

    // Shows the "to top" button while the user scrolls back up the list.
    View.OnTouchListener toTopListener = new View.OnTouchListener() {
      private final float threshold = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
          5.0f, getResources().getDisplayMetrics());

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();

        // Only move events that carry history are checked. The current Y is compared with the
        // oldest Y in this batch: a finger moving down (Y growing) scrolls the list toward the
        // top. For example, a historical Y of 400, a current Y of 420 and a first visible position
        // of 7 show the button; an upward move, or reaching item 0, hides it.
        if (action == MotionEvent.ACTION_MOVE) {
          int controlHistorySize = event.getHistorySize();

          if (toTopButton != null
              && controlHistorySize > 0) {
            if (event.getY() > event.getHistoricalY(0) &&
                layoutManager.findFirstVisibleItemPosition() > 0
            ) {
              if (toTopButton.getVisibility() != View.VISIBLE) {
                toTopButton.setVisibility(View.VISIBLE);
              }
            } else {
              if (toTopButton.getVisibility() == View.VISIBLE) {
                toTopButton.setVisibility(View.GONE);
              }
            }
          }
        }
        // Returning false leaves the touch to RecyclerView, so normal scrolling still works.
        return false;
      }
    };

    articleList = findViewById(R.id.article_list);
    articleList.setOnTouchListener(toTopListener);

      layoutManager = new LinearLayoutManager(this);
      layoutManager.setSmoothScrollbarEnabled(true);
      // ArticleListAdapter renders the static ArticleListAdapter.articles list, which the load
      // task replaces.
      adapter = new ArticleListAdapter(this);

      DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(articleList.getContext(),
          layoutManager.getOrientation());

      articleList.setHasFixedSize(false);
      articleList.setLayoutManager(layoutManager);
      articleList.setAdapter(adapter);
      articleList.addItemDecoration(dividerItemDecoration);

    // Passing false leaves an alarm that is already scheduled in place.
    scheduleRefresh(false);
    // With startup refresh off, reloadOnly is true and only stored articles are shown; with it on,
    // a network refresh starts.
    startRefresh(
        !Storage.settings.getBoolean(false, Storage.Settings.REFRESH_AT_STARTUP_KEY));
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.activity_articlelist_menu, menu);

    // Kept so the refresh callbacks can later switch this one item between refresh and stop.
    this.refreshItem = menu.findItem(R.id.menu_refresh);

    // Because refreshController is static, the options menu can be built while a refresh is
    // already running, so the stop state is restored here.
    if (refreshController != null) {
      // Now refreshing.
      refreshItem.setTitle(R.string.stop);
      refreshItem.setIcon(R.drawable.baseline_stop_24);
    }

    return true;
  }

  @Override
  public void onDestroy() {
    // The controller is an inner class that holds this activity and its views, so a refresh still
    // running after destroy would keep using them.
    if (refreshController != null) {
      refreshController.stop();
    }
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    switch (id) {
      case R.id.menu_refresh:
        // One menu item both starts and stops a refresh, depending on whether a controller is
        // registered.
        if (refreshController == null) {
          startRefresh(false);
        } else {
          stopRefresh();
        }
        return true;

      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  public void scrollToTop(View button) {
    if (ArticleListAdapter.articles.size() > 0) {
      // SNAP_TO_START makes the smooth scroll end with item 0 aligned to the top of the list
      // instead of merely visible.
      RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(this) {
        @Override protected int getVerticalSnapPreference() { return LinearSmoothScroller.SNAP_TO_START; };
      };

      smoothScroller.setTargetPosition(0);
      layoutManager.startSmoothScroll(smoothScroller);
    }

    // The load task passes null here, because it has no button of its own to hide.
    if (button != null) {
      button.setVisibility(View.GONE);
    }
  }

  /**
   * Reads stored articles on a background thread and delivers them to the UI thread through
   * publishProgress. The refreshing flag decides whether the visible list is replaced or
   * hasNewButton is only shown.
   */
  private class ArticleLoadTask extends AsyncTask<Void, Object, Void> {

    File file = null;
    /**
     * accept returns true for articles of feeds whose SHOWN_ON_HOME flag is false; how the result
     * is used is decided by getArticles.
     */
    Storage.Feed.ArticleFilter articleFilter = new Storage.Feed.ArticleFilter() {
      @Override
      public boolean accept(Storage.Feed f, Storage.Article a) {
        return !f.getBoolean(true, Storage.Feed.SHOWN_ON_HOME_KEY);
      }
    };
    private boolean refreshing;

    ArticleLoadTask(boolean refreshing) {
      this.refreshing = refreshing;
    }

    protected Void loadArticles(Void... params) {
      Storage.FeedStore feedStore = FeedListAdapter.feedStore;
      // Articles older than the configured number of days (5 when unset) are pruned before every
      // load, including each timer-driven load during a refresh.
      feedStore.removeOldArticles(null,
          Storage.settings.getInt(5, Storage.Settings.ARTICLE_EXPIRE_DAYS_KEY));

      List<Storage.Article> newArticles =
          feedStore.getArticles(true, true, true, articleFilter);

      // hasNew becomes true on the first loaded article that the current list does not contain, as
      // judged by Article.equals.
      Boolean hasNew = false;

      for (Storage.Article a : newArticles) {
        if (!ArticleListAdapter.articles.contains(a)) {
          hasNew = true;
          break;
        }
      }
      // Index 0 carries the new list and index 1 carries the Boolean, which is the layout
      // onProgressUpdate casts back.
      publishProgress(newArticles, hasNew);
      return null;
    }

    protected void finish(Void _x) {
      render(_x);
    }

    /**
     * render runs both after a normal finish and after cancellation, so the prompt and subtitle
     * stay consistent either way.
     */
    protected void render(Void _x) {
      if (ArticleListAdapter.articles.isEmpty()) {
        showEmptyPrompt(FeedListAdapter.feeds.isEmpty());
      } else {
        hideEmptyPrompt();
      }

      // While a refresh is live, the subtitle shows the progress counter, so refreshing loads
      // leave it alone until the controller clears.
      if (!refreshing || refreshController == null) {
        updateSubtitle();
      }
    }


    @Override
    protected Void doInBackground(Void... params) {
      return loadArticles(params);
    }

    @Override
    protected void onCancelled(Void v) {
      render(v);
    }

    @Override
    protected void onPostExecute(Void v) {
      finish(v);
    }

    @Override
    protected void onPreExecute() {}

    @Override
    protected void onProgressUpdate(Object... params) {
      // The list is replaced when not refreshing, or when it is still empty, so the first articles
      // of a refresh appear at once. Otherwise, for example during a timer tick with 20 articles
      // shown and one new one, only the button appears and the list stays put.
      if (!refreshing || ArticleListAdapter.articles.isEmpty()) {

        ArticleListAdapter.articles = (List) params[0];
          adapter.notifyDataSetChanged();
          // After a replace, the list jumps to the top and hasNewButton is hidden, since the
          // displayed list is now current.
          scrollToTop(null);
          if (hasNewButton != null && hasNewButton.getVisibility() == View.VISIBLE) {
            hasNewButton.setVisibility(View.GONE);
          }

      } else {
        if ((Boolean) params[1]) {
          showHasNewButton();
        }
      }
    }
  }

  /**
   * Runs one network refresh over the selected feeds and reports progress in the toolbar. It
   * exists only between its constructor and onTaskFinished.
   */
  private class RefreshController implements RefreshListener {
    private Timer timer;
    private RefreshTracker task = null;
    /**
     * done counts progress callbacks and total is the number of feeds when the refresh started,
     * giving a subtitle such as 3 of 10.
     */
    private int done;
    private int total;

    /**
     * Fires every 1500 ms while a refresh runs, loading stored articles in refreshing mode so
     * newly fetched articles surface as the has-new button.
     */
    private TimerTask timerTask = new TimerTask() {
      private boolean running = true;

      @Override
      public void run() {
        new ArticleLoadTask(true).execute();
          running = false;
      }
    };

    RefreshController() {
      // If another controller is already registered, this instance does nothing: task stays null
      // and nothing is executed.
      if (refreshController == null) {
        refreshController = this;

        done = 0;
        Storage.FeedStore.FeedFilter filter = new Storage.FeedStore.FeedFilter() {
          @Override
          public boolean accept(Storage.Feed feed) {
            return !feed.getBoolean(true, Storage.Feed.SHOWN_ON_HOME_KEY);
          }
        };
        // With refreshOnlySelected on, the store gets a filter that accepts feeds not shown on
        // home; otherwise it gets null. The store decides what acceptance means.
        List<Storage.Feed> feeds = FeedListAdapter.feedStore.getFeeds(false,
            refreshOnlySelected ? filter : null);

        total = feeds.size();
        task = new RefreshTracker(true, this, feeds);

        // The tracker runs on the thread pool, so it does not queue behind ArticleLoadTask, which
        // execute() places on AsyncTask's default serial executor.
        task.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
      }
    }

    /**
     * This only requests cancellation; the state is cleaned up later in onTaskCancelled, which
     * goes through onTaskFinished.
     */
    public void stop() {
      toolbar.setSubtitle(R.string.is_stopping);
      task.cancel(true);
    }

    @Override
    public boolean start(RefreshTracker task) {
      // Returning false here or below refuses the start, so the timer is never created.
      if (RefreshTracker.refreshLock.isHeldBy("manually refresh")) {
        // Another manual refresh holds the lock: don't start.
        return false;
      }
      // Handed to the lock together with the owner name; when it runs is decided by refreshLock.
      Runnable stopRefresh = new Runnable() {
        @Override
        public void run() {
          RefreshingAlarm.cancelRunningTask();
        }
      };

      if (!RefreshTracker.refreshLock.acquire("manually refresh",
          stopRefresh)) {
        // The lock could not be taken: don't start refresh.
        return false;
      }

      if (refreshItem != null) {
        // Now refreshing.
        refreshItem.setTitle(R.string.stop);
        refreshItem.setIcon(R.drawable.baseline_stop_24);
      }
      if (toolbar != null) {
        String subtitle = getString(R.string.is_refreshing_with_count, done, total);

        toolbar.setSubtitle(subtitle);
      }

      timer = new Timer();
      // A delay of 0 makes the first reload happen immediately, followed by one every 1.5 seconds.
      timer.schedule(timerTask, 0, 1500);

      return true;
    }

    @Override
    public void onTaskProgress(RefreshTracker task) {
      if (toolbar != null) {
        // done is incremented before formatting, so the first progress callback shows 1 of total.
        String subtitle = getString(R.string.is_refreshing_with_count, ++done, total);
        toolbar.setSubtitle(subtitle);
      }

      // The drawer menus are rebuilt after each feed, so titles fetched during the refresh appear
      // in the drawer.
      populateFeedMenus();
    }

    @Override
    public void onTaskCancelled(RefreshTracker task) {
      // Cancellation is treated as a finish, so the lock is released and the static field cleared
      // just the same.
      onTaskFinished(task);
    }

    @Override
    public void onTaskFinished(RefreshTracker task) {
      // The order matters. The timer stops first, so no more refreshing loads are queued.
      // refreshController is cleared before the final load, so its render updates the subtitle
      // instead of skipping it.
      timer.cancel();
      refreshController = null;
      new ArticleLoadTask(true).execute();

      RefreshTracker.refreshLock.release("manually refresh");

      if (refreshItem != null) {
        refreshItem.setTitle(R.string.refresh);
        refreshItem.setIcon(R.drawable.baseline_refresh_24);
      }

      // No toast appears when there are no feeds or while the splash screen is active.
      if (!FeedListAdapter.feeds.isEmpty() && !ActivitySplash.splashActive) {
        AppUtils.showToast(R.string.refresh_done, getApplicationContext());
      }

      updateSubtitle();
    }
  }

  /**
   * enable and disable set the switch and the stored flag without reloading the list, leaving the
   * caller to reload once. onMenuItemClick handles a single row and reloads immediately.
   */
  private class FeedToggleListener implements MenuItem.OnMenuItemClickListener {
    public void enable(View actionView) {
      ((Switch) actionView.findViewById(R.id.switch_widget)).setChecked(true);
      String uuid = ((TextView) actionView.findViewById(R.id.uuid)).getText().toString();
      Storage.Feed feed = FeedListAdapter.feedStore.getFeedNamed(uuid, false);
      // Neither helper checks for a missing feed; the tag listener only calls them after its own
      // lookup has found one.
      feed.putBoolean(true, Storage.Feed.SHOWN_ON_HOME_KEY);
      feed.save();
    }

    public void disable(View actionView) {
      ((Switch) actionView.findViewById(R.id.switch_widget)).setChecked(false);
      String uuid = ((TextView) actionView.findViewById(R.id.uuid)).getText().toString();
      Storage.Feed feed = FeedListAdapter.feedStore.getFeedNamed(uuid, false);
      feed.putBoolean(false, Storage.Feed.SHOWN_ON_HOME_KEY);
      feed.save();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
      View actionView = item.getActionView();
      Switch s = ((Switch) actionView.findViewById(R.id.switch_widget));
      // The switch is toggled first and its new state is then read, so the saved flag always
      // matches what the row shows.
      s.toggle();

      String uuid = ((TextView) actionView.findViewById(R.id.uuid)).getText().toString();
      Storage.Feed feed = FeedListAdapter.feedStore.getFeedNamed(uuid, false);
      feed.putBoolean(s.isChecked(), Storage.Feed.SHOWN_ON_HOME_KEY);
      feed.save();

      startRefresh(true);
      return true;
    }
  }

  /**
   * Links the settings screen to Storage.settings: it supplies stored values, applies edits to the
   * static flags and persists them, and turns a few keys into actions.
   */
  class SettingsCallbacks
      implements holmium.marshalreader.SettingsFragment.SettingsCallback {

    @Override
    public boolean isEnabled(String key) {
      return true;
    }

    @Override
    public boolean isReadOnly(String key) {
      // These keys act as buttons that open a screen; licences, logcat and the group key return
      // true and the new-user key returns false, and SettingsFragment decides what those values
      // mean.
      if (key.equals(getString(R.string.licences_key))) {
        Intent intent = new Intent(ActivityArticleList.this,
            ActivityArticle.class);
        intent.putExtra("html_path", "licenses.html");
        intent.putExtra("title", getString(R.string.licences));
        startActivity(intent);
        return true;
      } else if (key.equals(getString(R.string.logcat_key))) {
        Intent intent = new Intent(ActivityArticleList.this,
            ActivityArticle.class);
        intent.putExtra("html_path", "logcat.html");
        intent.putExtra("title", getString(R.string.logcat));
        startActivity(intent);
        return true;
      } else if (key.equals(getString(R.string.new_user_key))) {
        Intent intent = new Intent(ActivityArticleList.this,
            ActivityNewUser.class);
        startActivity(intent);
        return false;
      } else if (key.equals(getString(R.string.qq_group_key))) {
        /*
         * Join the QQ group.
         */

        String encrypted_key =
            "YOUR_QQ_GROUP_KEY";
        // If no installed app handles the link, startActivity throws, and the error is logged
        // instead of reaching the settings screen.
        try {
          Intent intent = new Intent();
          intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" +
              encrypted_key));
          startActivity(intent);
        } catch (Throwable e) {
          ErrorLog.logError(e, false);
        }
        return true;
      } else {
        return false;
      }
    }

    @Override
    public boolean onMenuItemSelected(MenuItem item,
                                      SettingsActivity ctx) {
      return false;
    }

    @Override
    public Object getStoredValue(String key) {
      // The number settings are stored as ints but returned as strings for the list preferences;
      // unset values become "5" and "120".
      if (key.equals(Storage.Settings.ARTICLE_EXPIRE_DAYS_KEY)) {
        return Integer.toString(
            Storage.settings.getInt(5, key));
      } else if (key.equals(Storage.Settings.BACKGROUND_REFRESH_INTERVAL_KEY)) {
        return Integer.toString(
            Storage.settings.getInt(120, key));
      } else if (key.equals(getString(R.string.version_key))) {
        return getString(R.string.app_name) + " " +
            "0.3.5 Beta";
      } else if (key.equals(Storage.Settings.SHOW_EXTRACT_KEY)) {
        // These four return the in-memory flags, which validate keeps current, rather than
        // rereading storage.
        return showExtract;
      } else if (key.equals(Storage.Settings.COLLAPSE_READ_KEY)) {
        return collapseRead;
      } else if (key.equals(Storage.Settings.MARK_READ_AUTO_KEY)) {
        return markReadAuto;
      } else if (key.equals(Storage.Settings.REFRESH_ONLY_SELECTED_KEY)) {
        return refreshOnlySelected;
      } else if (key.equals(Storage.Settings.REFRESH_AT_STARTUP_KEY)) {
        // Off when unset, as initApp writes it and the start reads it.
        return Storage.settings.getBoolean(false, key);
      } else if (
          key.equals(Storage.Settings.EXTERNAL_PAGES_IMAGE_KEY) ||
              key.equals(Storage.Settings.EXTERNAL_PAGES_JS_KEY) ||
              key.equals(Storage.Settings.USE_SIDE_BROWSER_KEY)
          ) {
        // These three default to true when unset.
        return Storage.settings.getBoolean(true, key);
      } else {
        // Any other key is returned as a string, or null when unset.
        return Storage.settings.getString(null, key);
      }
    }

    @Override
    public void onDirtyChanged(boolean dirty) {
    }

    @Override
    public String validate(PreferenceScreen ps,
                           Preference p, String key, Object value) {
      // The static flags change as soon as the screen validates a value, so other screens see the
      // new value straight away; null is returned for every key.
      if (key.equals(Storage.Settings.SHOW_EXTRACT_KEY)) {
        showExtract = (Boolean) value;
      }

      if (key.equals(Storage.Settings.COLLAPSE_READ_KEY)) {
        collapseRead = (Boolean) value;
      }

      if (key.equals(Storage.Settings.MARK_READ_AUTO_KEY)) {
        markReadAuto = (Boolean) value;
      }

      if (key.equals(Storage.Settings.REFRESH_ONLY_SELECTED_KEY)) {
        refreshOnlySelected = (Boolean) value;
      }

      return null;
    }

    @Override
    public void onScreenReady(PreferenceGroup group) {
      // The choices always start with a system-default entry, followed by every app that resolves
      // a plain http VIEW intent.
      ListPreference mainBrowserPreference =
          group.findPreference(Storage.Settings.BROWSER_PREFERENCE_KEY);

      List<CharSequence> labels = new LinkedList<CharSequence>();
      List<CharSequence> values = new LinkedList<CharSequence>();

      labels.add(getString(R.string.main_browser_preference_system_default));
      values.add(
          getString(R.string.main_browser_preference_system_default_value));

      PackageManager packageManager = getPackageManager();
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.parse("http://www.ietf.org"));
      // Before Android M only activities in the default category are listed; from M on, MATCH_ALL
      // lists every activity that can handle the intent.
      List<ResolveInfo> resInfos = packageManager
          .queryIntentActivities(intent,
              Build.VERSION.SDK_INT < Build.VERSION_CODES.M ?
                  PackageManager.MATCH_DEFAULT_ONLY : PackageManager.MATCH_ALL
          );
      for (ResolveInfo info : resInfos) {
        // Each app is wrapped separately, so one failing label lookup only skips that app instead
        // of aborting the whole list.
        try {
          labels.add(packageManager.getApplicationLabel(
              info.activityInfo.applicationInfo).toString());
          values.add(info.activityInfo.packageName);
        } catch (Throwable e) {
          ErrorLog.logError(e, false);
        }
      }

      mainBrowserPreference.setEntries(labels.toArray(new CharSequence[0]));
      mainBrowserPreference.setEntryValues(values.toArray(new CharSequence[0]));
    }

    @Override
    public void onValueChanged(String key, Object value) {
      // The number keys arrive as strings and are parsed to ints, the listed keys are stored as
      // booleans, and the rest as strings. For example, an interval of "30" is stored as 30,
      // saved, and the alarm is rescheduled at 1,800,000 ms.
      if (key.equals(Storage.Settings.ARTICLE_EXPIRE_DAYS_KEY)) {
        Storage.settings.putInt(
            Integer.parseInt((String) value), key);
      } else if (key.equals(Storage.Settings.BACKGROUND_REFRESH_INTERVAL_KEY)) {
        Storage.settings.putInt(
            Integer.parseInt((String) value), key);
      } else if (key.equals(Storage.Settings.SHOW_EXTRACT_KEY) ||
          key.equals(Storage.Settings.COLLAPSE_READ_KEY) ||
          key.equals(Storage.Settings.MARK_READ_AUTO_KEY) ||
          key.equals(Storage.Settings.EXTERNAL_PAGES_IMAGE_KEY) ||
          key.equals(Storage.Settings.EXTERNAL_PAGES_JS_KEY) ||
          key.equals(Storage.Settings.USE_SIDE_BROWSER_KEY) ||
          key.equals(Storage.Settings.REFRESH_AT_STARTUP_KEY) ||
          key.equals(Storage.Settings.REFRESH_ONLY_SELECTED_KEY)) {
        Storage.settings.putBoolean((Boolean) value, key);
      } else {
        Storage.settings.putString((String) value, key);
      }
      Storage.settings.save();

      // Only a change to the strategy or the interval reschedules the alarm, and the old alarm is
      // cancelled first.
      if (key.equals(Storage.Settings.BACKGROUND_REFRESH_STRATEGY_KEY) ||
          key.equals(Storage.Settings.BACKGROUND_REFRESH_INTERVAL_KEY)) {
        scheduleRefresh(true);
      }
    }
  }
}
