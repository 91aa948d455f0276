/*
 * Shows a single article, or a standalone page, in a WebView and lets the reader move through the
 * shared article list, open links and look things up from selected text. Article pages come from a
 * bundled HTML asset that pulls title, content, ad and navigation data through the JsBridge object
 * registered as "View". onCreate picks the page source and setupLayout builds or rebuilds the view
 * tree. The webClient then decides for each page whether the bridge stays or the user's image and
 * script settings apply. Links from the article go through openUrl, either to an external app or
 * to a side WebView split from the article by a draggable divider, and article images are served
 * from local files through request interception.
 */
package holmium.marshalreader;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.view.GestureDetectorCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class ActivityArticle extends AppCompatActivity {

	/**
	 * Side browser history shared by every instance; the bridge's getHistory reads it and the web
	 * client's recordPage appends to it.
	 */
	public static final Storage.History history = Storage.getInstance().getSideHistory();

	/**
	 * Label and URL prefix of the two lookup actions added to the text-selection menu, read once
	 * per instance with an empty default when unset.
	 */
	private final String quoteLabel = Storage.settings.getString("", Storage.Settings.SEARCH_ENGINE1_NAME_KEY);
	private final String quotePrefix = Storage.settings.getString("", Storage.Settings.SEARCH_ENGINE1_PREFIX_KEY);
	private final String shareLabel = Storage.settings.getString("", Storage.Settings.SEARCH_ENGINE2_NAME_KEY);
	private final String sharePrefix = Storage.settings.getString("", Storage.Settings.SEARCH_ENGINE2_PREFIX_KEY);

	private ConstraintLayout mainLayout = null;
	private boolean landscape = false;
	/**
	 * User preferences for outside pages: resetWebView applies the image and script flags, and
	 * openUrl uses the third to choose between the side WebView and an external app.
	 */
	private final boolean loadImages = Storage.settings.getBoolean(true, Storage.Settings.EXTERNAL_PAGES_IMAGE_KEY);
	private final boolean jsEnabled = Storage.settings.getBoolean(true, Storage.Settings.EXTERNAL_PAGES_JS_KEY);
	private final boolean useSideBrowser = Storage.settings.getBoolean(true, Storage.Settings.USE_SIDE_BROWSER_KEY);
	/**
	 * Handed to setResult in onCreate; the article switch methods put the current index on it
	 * under scroll_to.
	 */
	private Intent resultIntent = new Intent();
	private WebView articleView = null;
	private WebView sideBrowserView = null;
	/**
	 * The WebView that last gained focus, which the selection actions read text from.
	 */
	private WebView focusedView = null;
	private ProgressBar progressBar = null;
	/**
	 * True while the article view shows the bridge page: its links are diverted to openUrl and
	 * edge swipes switch articles. Cleared when the feed opens article links directly.
	 */
	private boolean interceptLinks = true;
	private Guideline splitGuideline = null;
	private View divider = null;
	private AdView adView = null;
	private boolean showMenu = false;
	private Menu optionsMenu = null;
	private MenuItem switchBrowserItem = null;
	private MenuItem goBackItem = null;
	private MenuItem goForwardItem = null;
	private MenuItem refreshItem = null;
	/**
	 * Index into ArticleListAdapter.articles, or -1 for a standalone page.
	 */
	private int articleIndex = -1;
	private Storage.Article currentArticle = null;
	private String link = null;
	/**
	 * User script wrapped by onCreate so it runs at most once per page, or null when none is set.
	 */
	private String injectedScript = null;
	/**
	 * Display density used to turn the ad height from pixels into CSS pixels; stays 1 for
	 * standalone pages.
	 */
	private float density = 1;

	private final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener(){
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus){
				focusedView = (WebView)v;
			}
		}
	};


	/**
	 * Selection-menu action that reads the selected text from the focused page and opens the
	 * prefix followed by the URL-encoded text through openUrl.
	 */
	private class SelectionLinkListener implements MenuItem.OnMenuItemClickListener {

		final String linkPrefix;

		public SelectionLinkListener(String prefix){
			linkPrefix = prefix;
		}

		public SelectionLinkListener asListener(){
			return this;
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// Script may be off on outside pages, so it is switched on around the selection query
			// and set back afterwards; bridge pages already have script on.
			if (!jsEnabled && !shouldInjectBridge(focusedView, null)){
				focusedView.getSettings().setJavaScriptEnabled(true);
			}
			// Reads the page selection, falling back to the first iframe that has one, and drops
			// line breaks so the result is a single line.
			String getSelection = "" +
					"(function(){\n" +
					"    var s = window.getSelection().toString();\n" +
					"    if( s.length == 0 ){\n" +
					"        var iframes = document.getElementsByTagName('iframe');\n" +
					"        for (var i = 0; i < iframes.length; i++) {\n" +
					"            var is = iframes[i].contentWindow.document.getSelection().toString(); \n" +
					"            if( is.length > 0 ){\n" +
					"                return is.replace(/[\\r\\n]/g, '');\n" +
					"            }\n" +
					"        }\n" +
					"        return '';\n" +
					"    } else {\n" +
					"        return s.replace(/[\\r\\n]/g, '');\n" +
					"    }\n" +
					"})();\n";
			focusedView.evaluateJavascript(getSelection, new ValueCallback() {
				public void handleSelection(String sel){
					if (sel == null || sel.equals(""))
						return;
					// evaluateJavascript hands back the result JSON-encoded, so a string arrives
					// wrapped in double quotes, which the next step strips.
					String enclosed = sel.replaceAll("[\r\n]","");
					// Strip enclosing quotes.
					String inner = enclosed.substring(1,enclosed.length()-1);
					// For a selection of hello world this opens the prefix followed by
					// hello%20world.
					openUrl(linkPrefix + Uri.encode(inner));
				}

				@Override
				public void onReceiveValue(Object o) {
					handleSelection((String)o);
				}
			});
			if (!jsEnabled && !shouldInjectBridge(focusedView, null)){
				focusedView.getSettings().setJavaScriptEnabled(false);
			}
			return true;
		}
	}

	private final SelectionLinkListener quoteListener = new SelectionLinkListener(quotePrefix);
	private final SelectionLinkListener shareListener = new SelectionLinkListener(sharePrefix);

	/**
	 * Object exposed to bridge pages as the script global View. The page calls its methods on a
	 * WebView background thread, so anything that touches views is posted with runOnUiThread.
	 */
	private class JsBridge {
		private WebView bridgeView;

		JsBridge(WebView view){
			bridgeView = view;
		}

		@JavascriptInterface
		public String getTitle(){
			// Unlike getLink, the article getters dereference currentArticle without a null check,
			// so they need an article to be shown.
			return currentArticle.getString("", "title");
		}

		@JavascriptInterface
		public String getAuthor(){
			String x = currentArticle.getNonEmptyString("author");
			return x == null ? "" : x;
		}

		@JavascriptInterface
		public String getContent(){
			String x = currentArticle.getContent();
			return x == null ? "" : x;
		}

		@JavascriptInterface
		public String getAbstract(){
			String x = currentArticle.getAbstract();
			return x == null ? "" : x;
		}

		@JavascriptInterface
		public String getCopyright(){
			String x = currentArticle.getNonEmptyString("copyright");
			return x == null ? "" : x;
		}

		@JavascriptInterface
		public String getLink(){
			if (currentArticle == null || link == null)
				return "";
			return link;
		}

		@JavascriptInterface
		public String getFeed(){
			return currentArticle.getFeed().getString("", Storage.Feed.TITLE_KEY);
		}

		@JavascriptInterface
		public String getTime(){
			// The timestamp is read as milliseconds since the epoch and formatted in the device's
			// default time zone and locale.
			long t = currentArticle.getTimestamp();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			Date resultDate = new Date(t);
			return sdf.format(resultDate);
		}

		@JavascriptInterface
		public String getBttText(){
			return getString(R.string.back_to_top);
		}

		@JavascriptInterface
		public String getOpenLinkText(){
			return getString(R.string.open_link);
		}

		@JavascriptInterface
		public String getCopyLinkText(){
			return getString(R.string.copy_article_link);
		}

		@JavascriptInterface
		public String getAdText(){
			return getString(R.string.ads_above);
		}

		@JavascriptInterface
		public int getAdHeight(){
			// Returns the banner height in CSS pixels. Before the banner is laid out its height is
			// 0, so the standard 50 dp banner height is used instead: at density 2.0 that is 100
			// px, returned as 50.
			if (adView != null){
				int h = adView.getHeight();
				if (h == 0) {
					h = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
							getResources().getDisplayMetrics());
				}
				return (int)(h / density);
			}
			return 0;
		}

		@JavascriptInterface
		public int getArticleIndex(){
			return articleIndex;
		}

		@JavascriptInterface
		public void unInject(){
			// Removal is done on the UI thread and takes effect for pages loaded afterwards.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					bridgeView.removeJavascriptInterface("View");
				}
			});
		}

		@JavascriptInterface
		public void moveToPrevious(){
			// Called on the bridge thread; the switch methods are synchronized because the swipe
			// handler calls them from the UI thread too.
			showPreviousArticle();
		}

		@JavascriptInterface
		public void moveToNext(){
			showNextArticle();
		}

		@JavascriptInterface
		public void copyLink(){
			copyArticleLink();
		}

		@JavascriptInterface
		public int getListCount(){
			return ArticleListAdapter.articles.size();
		}

		/**
		 * Get the history entry with index 0 being the latest.
		 * @return  Return history information formatted like "title" + "\n" + "url". If the index is
		 * out of range, returns "". If no entry is found, returns "next"
		 */
		@JavascriptInterface
		public String getHistory(int i) {
			// load gives the entry count with the newest entry last, so i counts back from the
			// end: with 5 entries, i = 0 reads entry 4 and i = 4 reads entry 0.
			int listSize = history.load();
			if (i >= listSize) {
				return "";
			}
			Storage.History.HistoryEntry entry = history.getHistoryEntry(listSize - i - 1);
			if (entry == null) {
				return "next";
			}

			// A missing title is stored back as empty so the result always has a title line and a
			// URL line.
			if (entry.title == null) entry.title = "";
			return entry.title + "\n" + entry.url;
		}

		@JavascriptInterface
		public void showAd(){
			// The visibility checks skip posting when the banner is already in the wanted state.
			if (adView == null) return;
			if (adView.getVisibility() == View.VISIBLE) return;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adView.setVisibility(View.VISIBLE);
				}
			});
		}

		@JavascriptInterface
		public void hideAd(){
			if (adView == null) return;
			if (adView.getVisibility() == View.INVISIBLE) return;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adView.setVisibility(View.INVISIBLE);
				}
			});
		}

		@JavascriptInterface
		public void openLink(final boolean scroll){
			// Opens the article link the same way the menu does; with scroll set, the bridge page
			// is then scrolled to its bottom.
			if (link == null) return;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					openUrl(link);
					if (scroll){
						bridgeView.loadUrl("javascript:window.scrollTo(0,document.body.scrollHeight);");
					}
				}
			});
		}

		@JavascriptInterface
		public String getLogcat(){
			// Dumps the current device log with logcat -d and returns each line as an HTML
			// paragraph; a read error gives an empty string.
			StringBuilder b = new StringBuilder();
			Process process = null;
			try {
				process = Runtime.getRuntime().exec("logcat -d");
				BufferedReader bufferedReader = new BufferedReader(
						new InputStreamReader(process.getInputStream()));

				String line = "";
				while ((line = bufferedReader.readLine()) != null) {
					b.append("<p>")
							.append(line.replace("\n", "<br>"))
							.append("</p>");
				}
			} catch (IOException e) {
				return "";
			} finally {
				// Ends the process and closes its streams, the reader's among them.
				if (process != null) process.destroy();
			}
			return b.toString();
		}
	}

	/**
	 * Removes a view from its parent so it can be added to a new layout; null views and views
	 * without a parent are left alone.
	 */
	private void detachView(View v){
		if (v == null) {
			return;
		}
		ViewGroup p = ((ViewGroup) v.getParent());
		if (p != null) {
			p.removeView(v);
		}
	}

	/**
	 * Adds the view beneath the layout's other children with zero size and pins all four edges to
	 * the parent (id 0), so it fills the container.
	 */
	private void attachToLayout(View v, ConstraintLayout layout){
		layout.addView(v, 0, new ConstraintLayout.LayoutParams(0,0));
		ConstraintSet cs = new ConstraintSet();
		cs.connect(v.getId(), ConstraintSet.LEFT, 0, ConstraintSet.LEFT, 0);
		cs.connect(v.getId(), ConstraintSet.RIGHT, 0, ConstraintSet.RIGHT, 0);
		cs.connect(v.getId(), ConstraintSet.TOP, 0, ConstraintSet.TOP, 0);
		cs.connect(v.getId(), ConstraintSet.BOTTOM, 0, ConstraintSet.BOTTOM, 0);
		cs.applyTo(layout);
	}

	/**
	 * Setup shared by both WebViews. Text zoom comes from the same setting the font-size dialog
	 * writes, and both views share the one web client, chrome client and focus listener.
	 */
	private void configureWebView(WebView v){
		WebSettings webSettings = v.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		webSettings.setTextZoom(Storage.settings.getInt(100, "article_font_size"));
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);
		v.setWebViewClient(webClient);
		v.setWebChromeClient(chromeClient);
		v.setOnFocusChangeListener(focusListener);
		CookieManager.getInstance().setAcceptThirdPartyCookies(v, true);
	}

	private void loadArticleHtml(WebView v, String htmlPath, String baseUrl){
		String html = "";
		try {
			InputStream is = getAssets().open(htmlPath);
			html = AppUtils.readStream(is);
		} catch (IOException e){
			ErrorLog.logError(e, true);
		}

		if (baseUrl == null){
			baseUrl = "file:///android_asset/some/fake/path/";
		}
		setupWebView(v, true);
		v.loadDataWithBaseURL(baseUrl, html, "text/html", null, null);
	}

	/**
	 * Enable images and JavaScript in a WebView, optionally injecting the JavaScript bridge.
	 * @param v the WebView to setup.
	 * @param injectBridge true: inject the JavaScript bridge. false: only enable images and JavaScript.
	 */
	private void setupWebView(WebView v, boolean injectBridge){
		WebSettings webSettings = v.getSettings();
		webSettings.setBlockNetworkImage(false);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setJavaScriptEnabled(true);
		if (injectBridge){
			// The bridge keeps the view it was registered on so unInject and openLink can reach
			// it.
			v.addJavascriptInterface(new JsBridge(v), "View");
		}
	}

	/**
	 * Opens a URL either in an external app or in the side WebView, per the side-browser setting.
	 * A null URL only shows the side WebView with whatever page it already had.
	 */
	private void openUrl(String url){
		if (!useSideBrowser){
			String browserId = Storage.settings.getBrowserPreference();
			Intent i = null;
			try{
				Uri uri = Uri.parse(url);
				// With no preferred browser a plain view intent lets the system choose; otherwise
				// the preferred package's launch intent is given the URL. Any failure while
				// building the intent is logged and nothing is started.
				if (browserId == null){
					i = new Intent(Intent.ACTION_VIEW, uri);
				} else {
					i = getPackageManager().getLaunchIntentForPackage(browserId);
					i.setData( uri );
				}
			} catch (Throwable e){
				ErrorLog.logError(e, false);
			}
			if (i != null)
				startActivity( i );
			return;
		}

		// The side WebView is created hidden on first use and kept for the activity's life;
		// setupLayout moves it into each new layout.
		if (sideBrowserView == null){
			sideBrowserView = new WebView(this);
			sideBrowserView.setId(View.generateViewId());
			ConstraintLayout layout = findViewById(R.id.webc);
			attachToLayout(sideBrowserView, layout);
			configureWebView(sideBrowserView);
			sideBrowserView.setVisibility(View.GONE);
		}
		if (sideBrowserView.getVisibility() != View.VISIBLE){
			sideBrowserView.setVisibility(View.VISIBLE);
			divider.setVisibility(View.VISIBLE);
			// The guideline sets where the article pane ends: half the width in landscape, 80% of
			// the height in portrait.
			splitGuideline.setGuidelinePercent(landscape ? 0.5f : 0.8f);
			// The options menu is null while it has not been created yet.
			if (optionsMenu != null){
				switchBrowserItem.setTitle(R.string.switch_side_browser_close);
				goBackItem.setVisible(true);
				goForwardItem.setVisible(true);
				refreshItem.setVisible(true);
			}
		}
		// Local asset pages such as the side browser's start page get the bridge before loading.
		if (url != null && url.startsWith("file:///android_asset")){
			setupWebView(sideBrowserView, true);
		}
		if (url != null){
			sideBrowserView.loadUrl(url);
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	private void setupLayout(boolean ads){
		// Read before setContentView, because re-attaching below needs to know whether the side
		// panel was open.
		int visibility = sideBrowserView == null
				? View.GONE
				: sideBrowserView.getVisibility();

		landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		setContentView(landscape
				? R.layout.activity_article_land
				: R.layout.activity_article);

		mainLayout = findViewById(R.id.main_view);

		if (articleView == null) {
			articleView = new WebView(this);
			configureWebView(articleView);
			articleView.setId(View.generateViewId());
			articleView.setOnTouchListener(new SwipeTouchListener(articleView));
		} else {
			detachView(articleView);
		}
		ConstraintLayout articleLayout = findViewById(R.id.wvc);
		attachToLayout(articleView, articleLayout);

		// The banner is only added for an article and when asked for; it is created and loaded
		// once, then reused.
		if (currentArticle != null && ads) {
			if (adView == null) {
				adView = new AdView(this);
				adView.setAlpha(0.8f);
				AdRequest adRequest = new AdRequest.Builder().build();

				adView.setAdSize(AdSize.BANNER);
				adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
				adView.loadAd(adRequest);
			} else {
				detachView(adView);
			}

			ConstraintLayout adLayout = findViewById(R.id.adc);
			adLayout.addView(adView, 0, AppUtils.wrapContentParams);
		}

		progressBar = findViewById(R.id.web_progress);
		splitGuideline = findViewById(R.id.hline);
		divider = findViewById(R.id.divider);

		// Dragging the divider moves the split guideline. The layout size and screen offset along
		// the split axis are taken on press, and each move maps the finger position to a fraction
		// of that size.
		divider.setOnTouchListener(new View.OnTouchListener() {
			int startSize = 0;
			int startOffset = 0;

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.performClick();
				switch (event.getAction()){
					case MotionEvent.ACTION_DOWN:
						startSize = landscape
								? mainLayout.getWidth()
								: mainLayout.getHeight();
						Rect rect = new Rect();
						mainLayout.getGlobalVisibleRect(rect);
						startOffset = landscape
								? rect.left
								: rect.top;
						divider.setBackgroundResource(R.drawable.divider_pressed);
						return true;
					case MotionEvent.ACTION_MOVE:
						if (startSize != 0){
							int rawPos = (int) (landscape
									? event.getRawX()
									: event.getRawY());
							// With layout height 1000 at screen top 200 and the finger at raw y
							// 700 this gives 0.5. The fraction is kept between 0.1 and 0.9 so
							// neither pane vanishes, and startSize stays 0 until a press is seen,
							// which guards the division.
							float position = (float)(rawPos - startOffset) / startSize;
							position = position < 0.1 ? 0.1f : position;
							position = position > 0.9 ? 0.9f : position;
							splitGuideline.setGuidelinePercent(position);
							return true;
						}
						return true;
					case MotionEvent.ACTION_UP:
						divider.setBackgroundResource(R.drawable.divider);
						return true;
				}
				return false;
			}
		});

		if (sideBrowserView != null){
			detachView(sideBrowserView);
			ConstraintLayout layout = findViewById(R.id.webc);
			attachToLayout(sideBrowserView, layout);
			if (visibility == View.VISIBLE){
				// Show it again so the new layout's divider and guideline match.
				sideBrowserView.setVisibility(View.GONE);
				// With a null URL openUrl only redisplays the panel and loads nothing, so the side
				// page stays as it was.
				openUrl(null);
			}
		}
	}

	/**
	 * Tells whether a page keeps the bridge: local asset pages in the side WebView, and anything
	 * in the article view while links are intercepted. The view's own URL is used when none is
	 * given, and a view with no URL yet counts as a bridge page.
	 */
	private boolean shouldInjectBridge(WebView webView, String urlNow){
		if (urlNow == null){
			urlNow = webView.getUrl();
		}
		if (urlNow == null){
			return true;
		}
		return ((webView == sideBrowserView && urlNow.startsWith("file:///android_asset")) ||
				(webView == articleView && interceptLinks));
	}

	/**
	 * Prepares a view for an outside page by dropping the bridge and applying the user's image and
	 * script preferences.
	 */
	private void resetWebView(WebView webView){
		webView.removeJavascriptInterface("View");
		WebSettings webSettings = webView.getSettings();
		webSettings.setBlockNetworkImage(!loadImages);
		webSettings.setLoadsImagesAutomatically(loadImages);
		webSettings.setJavaScriptEnabled(jsEnabled);
	}

	/**
	 * Page policy for both WebViews: bridge or user settings, injected script, history recording,
	 * local image serving and link diversion.
	 */
	private final WebViewClient webClient = new WebViewClient() {
		private WebResourceResponse cachedResponse = null;

		// One empty 403 response is built lazily and handed out for every blocked request.
		private WebResourceResponse blockedResponse(){
			if (cachedResponse == null){
				String message = "Not allowed to load images";
				Map<String, String> headers = new LinkedHashMap<>();
				headers.put("content-length", "0");
				headers.put("content-type", "text/plain; charset=UTF-8");
				headers.put("status", "403");

				cachedResponse = new WebResourceResponse("text/plain",
						"UTF-8", 403, message, headers,
						new org.apache.commons.io.input.NullInputStream(0L));
			}
			return cachedResponse;
		}

		// Serves an article image from its local file with the type the article reports; a missing
		// file throws and the caller logs it.
		private WebResourceResponse fileResponse(File file) throws FileNotFoundException {
			return streamResponse(new FileInputStream(file),
					currentArticle.getMimeType(file));
		}

		private WebResourceResponse streamResponse(InputStream inputStream, String mimeType){
			LinkedHashMap<String, String> headers = new LinkedHashMap<>();

			return new WebResourceResponse(mimeType, "UTF-8", 200, "Found", headers, inputStream);
		}

		// Pages under the asset folder are not recorded. Both page start and page finish add an
		// entry, and the history is saved only on finish.
		private void recordPage(WebView view, String url, boolean autoSave){
			if (url.startsWith("file:///android_asset"))
				return;
			history.addEntry(url, view.getTitle());
			if (autoSave)
				history.save();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// The user script runs at start and again at finish for outside pages; the
			// once-per-page guard built in onCreate keeps its body from running twice.
			if (!shouldInjectBridge(view, url) && injectedScript != null){
				view.loadUrl(injectedScript);
			}
			recordPage(view, url, true);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

			// Bridge pages get images and script switched on without re-adding the bridge, which
			// is added by whatever code loads the page.
			if (shouldInjectBridge(view, url)){
				setupWebView(view, false);
			} else {
				resetWebView(view);
				if (injectedScript != null){
					view.loadUrl(injectedScript);
				}
			}

			recordPage(view, url, false);
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(final WebView view, WebResourceRequest request) {

			// Runs on a WebView background thread. Only GET requests are considered, and returning
			// null leaves a request to normal loading.
			if (request.getMethod().equalsIgnoreCase("GET"))
			{
				String url = request.getUrl().toString();

				// Marked URLs are article images. When the settings refuse the image, the bundled
				// placeholder is served, or the 403 response if that asset fails to open;
				// otherwise the locally fetched copy is served when it exists as a file.
				if (Storage.Article.hasMarker(url)){
					if (!Storage.settings.shouldLoadImage(url, currentArticle)) {
						try {
							return streamResponse(getAssets().open("placeholder.png"),
									"image/png");
						}catch (Throwable e) {
							ErrorLog.logError(e, false);
							return blockedResponse();
						}
					}
					String urlNoMarker = Storage.Article.stripMarker(url);
					File file = currentArticle.fetchImageFile(urlNoMarker);
					if (file != null && file.isFile()) {
						try {
							return fileResponse(file);
						} catch (Throwable e) {
							ErrorLog.logError(e, false);
						}
					}

				} else if (request.isForMainFrame() && url.endsWith("/favicon.ico")){
					// Main-frame requests for a favicon get the empty 403 response.
					return blockedResponse();
				}
			}

			return null;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return shouldOverrideUrlLoading(view, request.getUrl().toString());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Only links followed inside the article view while intercepting go to openUrl, and
			// returning true keeps the article view on its page. The side WebView and direct-link
			// articles navigate normally; both overloads end up here.
			if (!interceptLinks || view != articleView){
				return false;
			}
			openUrl(url);
			return true;
		}
	};

	private final WebChromeClient chromeClient = new WebChromeClient(){
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Shared by both WebViews: the bar shows on any progress and hides at 100.
			if (progressBar.getVisibility() != View.VISIBLE) {
				progressBar.setVisibility(View.VISIBLE);
			}

			if (newProgress == 100) {
				progressBar.setVisibility(View.GONE);
			} else {
				progressBar.setProgress(newProgress);
			}
		}
	};


	/**
	 * Turns horizontal flings that start within 16 dp of either edge of the article view into
	 * article switches. Touches that start elsewhere are passed back to the WebView untouched.
	 */
	private class SwipeTouchListener implements View.OnTouchListener {

		private final float edgeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
				getResources().getDisplayMetrics());

		private final WebView webView;

		private Toast lastToast = null;

		SwipeTouchListener(WebView view){
			webView = view;
			gestureDetector = new GestureDetectorCompat(ActivityArticle.this, gestureListener);
		}

		private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Flings that travel at least as far vertically as horizontally are left to
				// scrolling.
				double dx = Math.abs(e2.getRawX()-e1.getRawX());
				double dy = Math.abs(e2.getRawY()-e1.getRawY());
				if (dx <= dy){
					return false;
				}
				// A fling starting at the left edge moves to the previous article, one starting at
				// the right edge to the next article.
				int edge = edgeZone(e1.getRawX());
				if (edge < 0){
					// Unlike showPreviousArticle, swipes do not wrap: at either end of the list a
					// toast is shown, replacing any earlier one. After a switch the page's
					// loadArticle function is called to redraw it.
					if (articleIndex > 0){
						showPreviousArticle();
						webView.loadUrl("javascript: loadArticle(); void(0);");
					} else {
						if (lastToast != null){
							lastToast.cancel();
						}
						lastToast = Toast.makeText(ActivityArticle.this,
								R.string.already_the_first, Toast.LENGTH_SHORT);
						lastToast.show();
					}
					return true;
				} else if (edge > 0){
					if (articleIndex < ArticleListAdapter.articles.size() - 1){
						showNextArticle();
						webView.loadUrl("javascript: loadArticle(); void(0);");
					} else {
						if (lastToast != null){
							lastToast.cancel();
						}
						lastToast = Toast.makeText(ActivityArticle.this, R.string.already_the_last,
								Toast.LENGTH_SHORT);
						lastToast.show();
					}
					return true;
				} else {
					return false;
				}
			}
		};

		private final GestureDetectorCompat gestureDetector;
		private boolean swiping = false;

		/**
		 *
		 * @param x in raw coordinate.
		 * @return -1 on the left edge, 1 on the right edge, 0 elsewhere.
		 */
		private int edgeZone(float x) {
			// With the view spanning raw x 0 to 1080 and an edge width of 48 px (16 dp at density
			// 3), x of 48 or less gives -1 and x of 1032 or more gives 1.
			Rect rect = new Rect();
			webView.getGlobalVisibleRect(rect);

			if (x <= rect.left + edgeWidth) {
				return -1;
			} else if (x >= rect.right - edgeWidth){
				return 1;
			} else {
				return 0;
			}
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Swipes only apply while the article page is shown through the bridge.
			if (!interceptLinks){
				return false;
			}
			switch (event.getAction()) {
				case MotionEvent.ACTION_MOVE:
					if (swiping){
						return gestureDetector.onTouchEvent(event);
					}
					return false;
				// A press in an edge zone while an article is shown claims the whole gesture and
				// starts feeding the detector; later events reach it only while swiping.
				case MotionEvent.ACTION_DOWN:
					if (edgeZone(event.getRawX()) == 0){
						return false;
					}
					if(currentArticle == null){
						return false;
					}
					swiping = true;
					gestureDetector.onTouchEvent(event);
					return true;
				case MotionEvent.ACTION_UP:
					if (swiping){
						swiping = false;
						return gestureDetector.onTouchEvent(event);
					} else {
						return false;
					}
				default:
					if (swiping){
						return gestureDetector.onTouchEvent(event);
					}
			}

			return false;
		}
	}

	/**
	 * Seek bar progress is the zoom percentage in steps of 10: zoom 125 gives 12, which maps back
	 * to 120. Progress 0 maps to 1% so the zoom never reaches 0.
	 */
	private int progressFromZoom(int zoom){
		return zoom < 10 ? 0 : zoom / 10;
	}

	private int zoomFromProgress(int progress){
		return progress <= 0 ? 1 : progress * 10;
	}

	/**
	 * Shows a seek bar that applies the zoom live to both WebViews and saves it to settings when
	 * the finger lifts.
	 */
	private void showFontSizeDialog(){

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.adjust_font_size);

		builder.setPositiveButton(R.string.ok, null);
		builder.setCancelable(true);
		builder.setView(R.layout.dialog_adjust_font_size);

		final AlertDialog dialog = builder.create();

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				int orig = Storage.settings.getInt(100, "article_font_size");
				// A mutable holder, since the listener below cannot assign to a local variable.
				final org.apache.commons.lang3.mutable.MutableInt value = new org.apache.commons.lang3.mutable.MutableInt(orig);
				SeekBar seekBar = dialog.findViewById(R.id.progress);
				seekBar.setProgress(progressFromZoom(orig));
				final TextView percentText = dialog.findViewById(R.id.percent_text);
				percentText.setText(String.format("%d", orig) + "%");
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener(){

							@Override
							public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
								int zoom = zoomFromProgress(i);
								articleView .getSettings().setTextZoom(zoom);
								if (sideBrowserView != null){
									sideBrowserView.getSettings().setTextZoom(zoom);
								}
								percentText.setText(String.format("%d", zoom) + "%");
								value.setValue(zoom);
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {

							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
								Storage.settings.putInt(value.getValue().intValue(), "article_font_size");
								Storage.settings.save();
							}
						}
				);
			}
		});
		dialog.show();
	}

	/**
	 * The bridge is added first because an interface only reaches pages loaded after it is added;
	 * canGoBack guarantees that the previous entry read below exists.
	 */
	private void goBackInSideBrowser(){
		if (sideBrowserView != null && sideBrowserView.canGoBack()){
			// Re-inject the bridge before going back to a local asset page.
			WebBackForwardList l = sideBrowserView.copyBackForwardList();
			String urlLater = l.getItemAtIndex(l.getCurrentIndex() - 1).getUrl();
			if (urlLater.startsWith("file:///android_asset")){
				setupWebView(sideBrowserView, true);
			}
			sideBrowserView.goBack();
		}
	}

	/**
	 * Moves to the previous article, wrapping from the first to the last; a null entry closes the
	 * activity. Synchronized because the bridge thread and the UI thread both call it.
	 */
	public synchronized void showPreviousArticle(){
		articleIndex--;
		if (articleIndex < 0){
			articleIndex = ArticleListAdapter.articles.size()-1;
		}
		currentArticle = ArticleListAdapter.articles.get(articleIndex);
		if (currentArticle == null) {
			finish();
			return;
		}
		refreshArticleState();
		resultIntent.putExtra("scroll_to", articleIndex);
	}

	public synchronized void showNextArticle(){
		// Wraps from the last article back to the first: with 3 articles, index 2 becomes 0.
		articleIndex = (articleIndex + 1) % ArticleListAdapter.articles.size();
		currentArticle = ArticleListAdapter.articles.get(articleIndex);
		if (currentArticle == null) {
			finish();
			return;
		}
		refreshArticleState();
		resultIntent.putExtra("scroll_to", articleIndex);
	}

	private void copyArticleLink(){
		if (link == null) return;
		AppUtils.copyToClipboard(this, link);
		Toast.makeText(getApplicationContext(), getString(R.string.copy_done, link), Toast.LENGTH_LONG).show();
	}

	/**
	 * Caches the article link, which may be null, and sets and saves the article's lastStatus
	 * flag.
	 */
	private void refreshArticleState(){

		link = currentArticle.getNonEmptyString("link");

		currentArticle.putBoolean(true, "lastStatus");
		currentArticle.save();
	}

	/**
	 * Stops the side page and gives the article the whole area by moving the guideline to 0; the
	 * side WebView keeps its page for later.
	 */
	private void hideSideBrowser(){
		if (sideBrowserView == null){
			return;
		}
		if (sideBrowserView.getVisibility() == View.VISIBLE){
			sideBrowserView.stopLoading();
			sideBrowserView.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
			splitGuideline.setGuidelinePercent(0);
			// The options menu is null while it has not been created yet.
			if (optionsMenu != null){
				switchBrowserItem.setTitle(R.string.switch_side_browser);
				goBackItem.setVisible(false);
				goForwardItem.setVisible(false);
				refreshItem.setVisible(false);
			}
		}
	}

	/**
	 * The first open loads the side browser start page, a later open redisplays the existing page,
	 * and an open panel is closed.
	 */
	private void toggleSideBrowser(){
		String url = null;
		if (sideBrowserView == null){
			url = "file:///android_asset/side_browser.html";
		} else {
			if (sideBrowserView.getVisibility() == View.VISIBLE){
				hideSideBrowser();
				return;
			}
		}
		openUrl(url);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if (intent == null) {
			finish();
			return;
		}
		ActionBar abar = getSupportActionBar();
		if (abar == null) {
			return;
		}
		abar.setDisplayHomeAsUpEnabled(true);

		injectedScript = Storage.settings.getNonEmptyString(Storage.Settings.EXTERNAL_INJECTED_JS_KEY);
		if (injectedScript != null){
			// A random global name keeps the guard unique. Hyphens become underscores and the
			// leading A keeps it a valid identifier even when the UUID starts with a digit.
			String newName = "A" + UUID.randomUUID().toString().replace('-', '_');
			injectedScript =
					"javascript: \n" +
					"if (typeof window."+ newName + " === 'undefined'){\n" +
					"    window." + newName + " = 1;\n" +
					injectedScript +
					"\n}";
		}

		// A non-negative index shows that article from the shared list; otherwise the intent
		// supplies the page path, menu flag and title.
		articleIndex = intent.getIntExtra("article_index", -1);
		String html_path = null;
		String baseUrl = null;
		if (articleIndex >= 0){
			currentArticle = ArticleListAdapter.articles.get(articleIndex);
		} else {
			currentArticle = null;
		}
		if (currentArticle != null) {
			refreshArticleState();
			DisplayMetrics out = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getRealMetrics(out);
			density = out.density;
			showMenu = true;
			// Feeds set to open links load the article link itself, or a blank page without one,
			// with interception and swipes off. Other feeds render through the article_view.html
			// asset with the link as base URL.
			if (currentArticle.getFeed().getBoolean(false, Storage.Feed.OPEN_LINK_KEY)){
				interceptLinks = false;
				html_path = link == null ? "about:blank" : link;
			} else {
				html_path = "article_view.html";
				baseUrl = link;
			}
		} else {
			html_path = intent.getStringExtra("html_path");
			showMenu = intent.getBooleanExtra("show_menu", false);
			setTitle(intent.getStringExtra("title"));
		}
		// setupLayout creates articleView, so it must run before either load.
		setupLayout(false);
		if (interceptLinks){
			loadArticleHtml(articleView, html_path, baseUrl);
		} else {
			articleView.loadUrl(html_path);
		}
		this.setResult(RESULT_OK, resultIntent);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rebuilds the layout for the new orientation while keeping the existing WebViews and
		// their pages.
		setupLayout(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Items are kept so openUrl and hideSideBrowser can update them. Without the side browser
		// setting, its switch is hidden and the open-link item names the external browser.
		if (showMenu){
			getMenuInflater().inflate(R.menu.activity_article_menu, menu);
			optionsMenu = menu;
			switchBrowserItem = menu.findItem(R.id.menu_switch_side_browser);
			goBackItem = menu.findItem(R.id.menu_go_back);
			goForwardItem = menu.findItem(R.id.menu_go_forward);
			refreshItem = menu.findItem(R.id.menu_refresh);

			if (!useSideBrowser){
				switchBrowserItem.setVisible(false);
				MenuItem openLinkItem = menu.findItem(R.id.menu_article_open_link);
				openLinkItem.setTitle(R.string.open_link_browser);
			}
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()){
			case android.R.id.home:
				finish();
				return true;
			case R.id.menu_article_open_link:
				if (link == null) return true;
				openUrl(link);
				return true;
			case R.id.menu_article_copy_article_link:
				copyArticleLink();
				return true;
			case R.id.menu_article_adjust_font_size:
				showFontSizeDialog();
				return true;
			case R.id.menu_switch_side_browser:
				toggleSideBrowser();
				return true;
			case R.id.menu_go_back:
				goBackInSideBrowser();
				return true;
			case R.id.menu_go_forward:
				sideBrowserView.goForward();
				return true;
			case R.id.menu_refresh:
				sideBrowserView.reload();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		// Each view is detached from its parent before being destroyed.
		if (sideBrowserView != null){
			detachView(sideBrowserView);
			sideBrowserView.destroy();
		}
		if (articleView != null){
			detachView(articleView);
			articleView.destroy();
		}
		if (adView != null){
			adView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onActionModeStarted(ActionMode mode) {
		// Adds the two lookup actions to the selection menu when a WebView holds focus; otherwise
		// the menu is left as it is.
		if (focusedView == null) {
			super.onActionModeStarted(mode);
			return;
		}
		Menu menu = mode.getMenu();
		if (menu == null){
			super.onActionModeStarted(mode);
			return;
		}

		menu.add(quoteLabel).setEnabled(true).setVisible(true).setOnMenuItemClickListener(quoteListener.asListener());
		menu.add(shareLabel).setEnabled(true).setVisible(true).setOnMenuItemClickListener(shareListener.asListener());
		super.onActionModeStarted(mode);
	}

	@Override
	public void onActionModeFinished(ActionMode mode) {
		super.onActionModeFinished(mode);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back first walks the side WebView's history, then closes the side panel, then walks the
		// article view's history; only after that does the default handling apply.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if (sideBrowserView != null && sideBrowserView.getVisibility() == View.VISIBLE){
				if (sideBrowserView.canGoBack()){
					goBackInSideBrowser();
				} else {
					hideSideBrowser();
				}
				return true;
			} else if (articleView != null && articleView.canGoBack()) {
				articleView.goBack();
				return true;
			}
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		// A long back press closes the activity outright.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyLongPress(keyCode, event);
	}
}
