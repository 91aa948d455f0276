/*
 * Static helpers for an Android feed-reader app: startup setup, dialogs and toasts, HTTP fetching,
 * file handling, URL resolution, time parsing and a tag-owned lock. The static initializer runs
 * first on any use, so the application context from ContextHelper must already exist. It fills the
 * cache and files paths and builds the one shared HTTP client. fetchResponse is the single entry
 * point to that client; downloadToFile and fetchText build on it and close what it returns.
 * initApp seeds default settings and the built-in parsers, whose '|||'-separated date formats are
 * later split and tried in order by parseTimeAny.
 */
package holmium.marshalreader;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.ads.MobileAds;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import holmium.marshalreader.Storage.Parser;
import holmium.marshalreader.Storage.Parser.ParserMarkers;
import holmium.marshalreader.Storage.Settings;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import org.joda.time.DateTime;

@SuppressWarnings("unused")
final class AppUtils {
    
    /**
     * One shared params instance, so every view given these params holds the same object rather
     * than its own copy.
     */
    public static final ConstraintLayout.LayoutParams wrapContentParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
    /**
     * Built once in the static initializer and used by every fetch, so its timeouts and disk cache
     * apply to all requests.
     */
    public static final OkHttpClient httpClient;
    // Matches "prefix{{{num|start,end,step}}}suffix" range templates
    private static final Pattern rangePattern;
    /**
     * Both paths end with a separator after static init, so callers can append a file name
     * directly.
     */
    public static String cachePath;
    public static String filesPath;
    public static boolean storageReady;

    static {
        // The application context is used rather than an activity, so these paths do not depend on
        // any activity's lifetime.
        Context context = ContextHelper.getAppContext();
        cachePath = context.getCacheDir().getAbsolutePath();
        if(!cachePath.endsWith(File.separator))
            cachePath += File.separatorChar;

        filesPath = context.getFilesDir().getAbsolutePath();
        if(!filesPath.endsWith(File.separator))
            filesPath += File.separatorChar;

        // Connect and read each time out after 5 seconds. Responses are cached on disk in an
        // "okhttp" folder under the cache directory, capped at 5 MiB.
        httpClient = new OkHttpClient.Builder()
              .connectTimeout(5, TimeUnit.SECONDS)
              .readTimeout(5, TimeUnit.SECONDS)
              .cache(new Cache(new File(cachePath, "okhttp"), 5 * 1024 * 1024))
              .build();

        // The greedy first group makes the last template in a string match first. Groups 2 to 4
        // are start, end and step, and group 5 is the text after the template.
        rangePattern = Pattern.compile("(.*)\\{\\{\\{num\\|([0-9]+),([0-9]+),([0-9]+)\\}\\}\\}(.*)");
    }

    /**
     * Must run with an activity that can start others. A missing "last_version" key means a first
     * run, which opens the new-user screen for a result with request code 1. Otherwise the splash
     * screen opens, and a stored version other than 18 counts as an upgrade. Both cases fill
     * settings defaults and rewrite the built-in parsers.
     */
    public static void initApp(final AppCompatActivity activity) {
        storageReady = isExternalStorageReady(activity);

        WifiConnectivityReceiver.getInstance(activity);
        MobileAds.initialize(activity, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");

        boolean showTutorial;
        if(!Storage.settings.has("last_version")) {
            activity.startActivityForResult(new Intent(activity, ActivityNewUser.class), 1);
            showTutorial = true;
        } else {
            activity.startActivity(new Intent(activity, ActivitySplash.class));
            // A missing or unreadable value falls back to 0, which differs from 18, so it is
            // treated as an upgrade.
            int lastVersion = Storage.settings.getInt(0, "last_version");
            showTutorial = (lastVersion != 18);
            // The version is only written on the upgrade path; a first run leaves "last_version"
            // unset here.
            if(showTutorial)
                Storage.settings.putInt(18, "last_version");
        }

        // Each default is written only when its key is absent, so values the user already chose
        // survive upgrades.
        if(showTutorial) {
            if(!Storage.settings.has(Settings.ARTICLE_EXPIRE_DAYS_KEY))
                Storage.settings.putInt(5, Settings.ARTICLE_EXPIRE_DAYS_KEY);

            if(!Storage.settings.has(Settings.IMAGE_LOAD_STRATEGY_KEY))
                Storage.settings.putString(activity.getString(R.string.triple_smart_value), Settings.IMAGE_LOAD_STRATEGY_KEY);

            if(!Storage.settings.has(Settings.IMAGE_PRE_CACHE_STRATEGY_KEY))
                Storage.settings.putString(activity.getString(R.string.triple_smart_value), Settings.IMAGE_PRE_CACHE_STRATEGY_KEY);

            if(!Storage.settings.has(Settings.BACKGROUND_REFRESH_STRATEGY_KEY))
                Storage.settings.putString(activity.getString(R.string.triple_smart_value), Settings.BACKGROUND_REFRESH_STRATEGY_KEY);

            if(!Storage.settings.has(Settings.BACKGROUND_REFRESH_INTERVAL_KEY))
                Storage.settings.putInt(120, Settings.BACKGROUND_REFRESH_INTERVAL_KEY);

            if(!Storage.settings.has(Settings.REFRESH_AT_STARTUP_KEY))
                Storage.settings.putBoolean(false, Settings.REFRESH_AT_STARTUP_KEY);

            if(!Storage.settings.has(Settings.REFRESH_ONLY_SELECTED_KEY))
                Storage.settings.putBoolean(false, Settings.REFRESH_ONLY_SELECTED_KEY);

            if(!Storage.settings.has(Settings.USE_SIDE_BROWSER_KEY))
                Storage.settings.putBoolean(true, Settings.USE_SIDE_BROWSER_KEY);

            if(!Storage.settings.has(Settings.BROWSER_PREFERENCE_KEY))
                Storage.settings.putString(activity.getString(R.string.main_browser_preference_system_default_value), Settings.BROWSER_PREFERENCE_KEY);

            if(!Storage.settings.has(Settings.SHOW_EXTRACT_KEY))
                Storage.settings.putBoolean(true, Settings.SHOW_EXTRACT_KEY);

            if(!Storage.settings.has(Settings.COLLAPSE_READ_KEY))
                Storage.settings.putBoolean(true, Settings.COLLAPSE_READ_KEY);

            if(!Storage.settings.has(Settings.MARK_READ_AUTO_KEY))
                Storage.settings.putBoolean(false, Settings.MARK_READ_AUTO_KEY);

            if(!Storage.settings.has(Settings.EXTERNAL_PAGES_IMAGE_KEY))
                Storage.settings.putBoolean(true, Settings.EXTERNAL_PAGES_IMAGE_KEY);

            if(!Storage.settings.has(Settings.EXTERNAL_PAGES_JS_KEY))
                Storage.settings.putBoolean(true, Settings.EXTERNAL_PAGES_JS_KEY);

            if(!Storage.settings.has(Settings.SEARCH_ENGINE1_NAME_KEY))
                Storage.settings.putString("Bing", Settings.SEARCH_ENGINE1_NAME_KEY);

            if(!Storage.settings.has(Settings.SEARCH_ENGINE1_PREFIX_KEY))
                Storage.settings.putString("https://www.bing.com/search?q=", Settings.SEARCH_ENGINE1_PREFIX_KEY);

            if(!Storage.settings.has(Settings.SEARCH_ENGINE2_NAME_KEY))
                Storage.settings.putString("Baidu", Settings.SEARCH_ENGINE2_NAME_KEY);

            if(!Storage.settings.has(Settings.SEARCH_ENGINE2_PREFIX_KEY))
                Storage.settings.putString("https://www.baidu.com/s?word=", Settings.SEARCH_ENGINE2_PREFIX_KEY);

            // Settings are saved once after all defaults are written, not after each put.
            Storage.settings.save();

            // Built-in parsers use fixed ids. Every tutorial run looks up the same entries and
            // overwrites their name, type and markers with these values.
            Parser parser = Storage.getInstance().getParserStore().findParser("INTERNAL:rss", false);
            parser.putString(activity.getString(R.string.rss_parser), Parser.NAME_KEY);
            parser.putString(activity.getString(R.string.parser_type_xml_single_page_value), Parser.TYPE_KEY);
            ParserMarkers markers = parser.getMarkers();
            markers.putString("channel title", ParserMarkers.TITLE_MARKER_KEY);
            markers.putString("channel image url", ParserMarkers.IMAGE_URL_MARKER_KEY);
            markers.putString("channel description", ParserMarkers.DESCRIPTION_MARKER_KEY);
            markers.putString("channel copyright", ParserMarkers.COPYRIGHT_MARKER_KEY);
            markers.putString("channel item", ParserMarkers.ARTICLES_MARKER_KEY);

            markers.putString("title", ParserMarkers.ARTICLE_TITLE_MARKER_KEY);
            markers.putString("media|thumbnail", ParserMarkers.ARTICLE_HEAD_IMAGE_MARKER_KEY);
            markers.putString("url", ParserMarkers.ARTICLE_HEAD_IMAGE_ATTR_KEY);
            markers.putString("link", ParserMarkers.ARTICLE_LINK_MARKER_KEY);
            markers.putString("guid", ParserMarkers.ARTICLE_GUID_MARKER_KEY);
            markers.putString("description", ParserMarkers.ARTICLE_CONTENT_ALT_MARKER_KEY);
            markers.putString("content, content|encoded", ParserMarkers.ARTICLE_CONTENT_MARKER_KEY);
            markers.putString("dc|creator", ParserMarkers.ARTICLE_AUTHOR_MARKER_KEY);
            markers.putString("pubDate", ParserMarkers.ARTICLE_UPDATE_TIME_MARKER_KEY);
            // Several formats are joined with "|||"; parseTimeAny splits them and returns the
            // first that parses to a non-negative time.
            markers.putString("EEE, d MMM yyyy HH:mm:ss Z ||| " +
                    "yyyy-MM-dd HH:mm:ss ||| " +
                    "yyyy/MM/dd HH:mm:ss ||| " +
                    "yyyy-MM-dd HH:mm:ss Z ||| " +
                    "yyyy/MM/dd HH:mm:ss Z", ParserMarkers.ARTICLE_UPDATE_TIME_FORMAT_KEY);

            // Each parser is saved on its own after its markers are set.
            parser.save();

            parser = Storage.getInstance().getParserStore().findParser("INTERNAL:atom", false);
            parser.putString(activity.getString(R.string.atom_parser), Parser.NAME_KEY);
            parser.putString(ContextHelper.getAppContext().getString(R.string.parser_type_xml_single_page_value), Parser.TYPE_KEY);
            markers = parser.getMarkers();
            markers.putString("feed title", ParserMarkers.TITLE_MARKER_KEY);
            markers.putString("feed logo", ParserMarkers.IMAGE_URL_MARKER_KEY);
            markers.putString("feed subtitle", ParserMarkers.DESCRIPTION_MARKER_KEY);
            markers.putString("feed rights", ParserMarkers.COPYRIGHT_MARKER_KEY);
            markers.putString("feed entry", ParserMarkers.ARTICLES_MARKER_KEY);

            markers.putString("title", ParserMarkers.ARTICLE_TITLE_MARKER_KEY);
            markers.putString("link", ParserMarkers.ARTICLE_LINK_MARKER_KEY);
            markers.putString("href", ParserMarkers.ARTICLE_LINK_ATTR_KEY);
            markers.putString("id", ParserMarkers.ARTICLE_GUID_MARKER_KEY);
            markers.putString("summary", ParserMarkers.ARTICLE_CONTENT_ALT_MARKER_KEY);
            markers.putString("content", ParserMarkers.ARTICLE_CONTENT_MARKER_KEY);
            markers.putString("author name", ParserMarkers.ARTICLE_AUTHOR_MARKER_KEY);
            markers.putString("updated", ParserMarkers.ARTICLE_UPDATE_TIME_MARKER_KEY);
            markers.putString("yyyy-MM-dd'T'HH:mm:ssZ ||| " +
                    "yyyy-MM-dd HH:mm:ss ||| " +
                    "yyyy/MM/dd HH:mm:ss ||| " +
                    "yyyy-MM-dd HH:mm:ss Z ||| " +
                    "yyyy/MM/dd HH:mm:ss Z ||| " +
                    "EEE, d MMM yyyy HH:mm:ss Z", ParserMarkers.ARTICLE_UPDATE_TIME_FORMAT_KEY);

            parser.save();

            // Example parser keyed by a fixed UUID, so reruns update the same entry instead of
            // adding another.
            parser = Storage.getInstance().getParserStore().findParser("36471059-6809-4553-81bd-52527c2ab461", false);
            parser.putString(activity.getString(R.string.example_parser), Parser.NAME_KEY);
            parser.putString(activity.getString(R.string.example_parser_description), Parser.DESCRIPTION_KEY);
            parser.putString(ContextHelper.getAppContext().getString(R.string.parser_type_paged_list_get_value), Parser.TYPE_KEY);
            // URL mask that matches either scheme for pages on this site.
            parser.putString("(https|http)://www.theverge.com/*", Parser.URL_MASK_KEY);
            markers = parser.getMarkers();
            markers.putString("title", ParserMarkers.TITLE_MARKER_KEY);
            markers.putString("h2.c-entry-box--compact__title a", ParserMarkers.ARTICLES_MARKER_KEY);
            markers.putString("h1.c-page-title", ParserMarkers.ARTICLE_TITLE_MARKER_KEY);
            markers.putString("div.c-entry-content", ParserMarkers.ARTICLE_CONTENT_MARKER_KEY);
            markers.putString("div.c-byline span.c-byline__item a", ParserMarkers.ARTICLE_AUTHOR_MARKER_KEY);
            markers.putString("time.c-byline__item", ParserMarkers.ARTICLE_UPDATE_TIME_MARKER_KEY);
            markers.putString("datetime", ParserMarkers.ARTICLE_UPDATE_TIME_ATTR_KEY);
            markers.putString("yyyy-MM-dd'T'HH:mm:ssZ", ParserMarkers.ARTICLE_UPDATE_TIME_FORMAT_KEY);

            parser.save();
        }
    }

    /**
     * Before Android M, storage permission is granted at install, so only the mount state is
     * checked. From M on, the runtime grant must also be present.
     */
    private static boolean isExternalStorageReady(Context context) {
        String state = Environment.getExternalStorageState();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // we can read/write if the media is mounted.
            return "mounted".equals(state);
        } else {
            // we can read/write if the media is mounted and we have sdcard write permission.
            return "mounted".equals(state) &&
                  context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * The runnable runs whether the user presses OK or cancels with back or outside touch, so the
     * caller gets one callback for either way of closing.
     */
    public static void showConfirmDialog(int messageRes, Context context, final Runnable runnable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(messageRes);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(runnable != null)
                    runnable.run();

                dialog.dismiss();
            }
        });
        // Cancelling does not go through the OK listener, so the runnable is also called here.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if(runnable != null)
                    runnable.run();
            }
        });
        builder.create().show();
    }

    /**
     * Shows a long toast from a string resource.
     */
    public static void showToast(int stringId, Context context) {
        Toast.makeText(context, stringId, Toast.LENGTH_LONG).show();
    }

    /**
     * Shows an edit-text dialog and returns it so callers can read the text or dismiss it. A
     * button appears only when its listener is non-null. Clicks go straight to the caller's
     * listener, so the dialog stays open until the caller dismisses it.
     */
    public static Dialog showEditDialog(Context context, String title, final String hint, boolean requestFocus, DialogInterface.OnClickListener onClickOk, DialogInterface.OnClickListener onClickCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(title);
        if(onClickOk != null) {
            // A null listener makes the button exist; the click handler is attached in onShow so
            // the builder's automatic dismiss is bypassed.
            builder.setPositiveButton(R.string.ok, null);
        }
        if(onClickCancel != null) {
            builder.setNegativeButton(R.string.cancel, null);
        }

        builder.setCancelable(requestFocus);
        builder.setView(R.layout.dialog_edittext_ok_cancel);

        final AlertDialog dialog = builder.create();

        // Asks for the soft keyboard to show when the dialog appears.
        Window window = dialog.getWindow();
        if(window != null)
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // Buttons and the inflated layout only exist once the dialog is shown, so the hint and
        // click handlers are set here.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                EditText textView = dialog.findViewById(R.id.text);
                textView.setHint(hint);
                // getButton returns null for a button that was never added, which happens when its
                // listener was null.
                Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (button != null) {
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onClickOk.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        }
                    });
                }

                Button cancelButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                if (cancelButton != null) {
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onClickCancel.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                    });
                }
            }
        });

        dialog.show();
        return dialog;
    }

    /**
     * No-op if the clipboard service is unavailable. The first argument to newPlainText is the
     * clip's label, not its content.
     */
    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
        if(clipboard == null)
            return;

        ClipData clip = ClipData.newPlainText("MarshalReader", text);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Local time in the device's default time zone; the English locale keeps month and digit
     * output fixed regardless of device language.
     */
    public static String currentTimestamp() {
        return (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date()));
    }

    /**
     * Decodes the whole stream as UTF-8 and leaves closing it to the caller. Returns null for a
     * null stream or after logging an I/O error.
     */
    public static String readStream(InputStream inputStream) {
        if(inputStream == null)
            return null;

        try {
            return org.apache.commons.io.IOUtils.toString(inputStream, "UTF-8");
        } catch (IOException e) {
            ErrorLog.logError(e, false);
        }

        return null;
    }

    /**
     * Converts each element with toString into a list sized to the array.
     */
    public static List<String> toStringList(CharSequence[] value) {
        List<String> result = new ArrayList<>(value.length);
        for(CharSequence cs: value)
            result.add(cs.toString());

        return result;
    }

    // Expands range templates recursively into every matching string
    public static List<String> expandRange(String pattern, List<String> result) {
        // Recursive calls pass the same list, so all expansions gather in one result.
        if(result == null)
            result = new LinkedList<>();

        Matcher m = rangePattern.matcher(pattern);
        // A string with no template is a finished expansion and is added as is.
        if(m.matches()) {
            String prefix = m.group(1);
            int start = Integer.valueOf(m.group(2));
            int end = Integer.valueOf(m.group(3));
            // A zero step counts as one, so the loop always advances.
            int step = Math.max(1, Integer.valueOf(m.group(4)));
            String suffix = m.group(5);
            // Inclusive range: "p{{{num|1,5,2}}}s" gives p1s, p3s, p5s. When start exceeds end
            // nothing is added. With two templates the later one is the outer loop, so
            // "a{{{num|1,2,1}}}b{{{num|1,2,1}}}" gives a1b1, a2b1, a1b2, a2b2.
            for(int i = start; i <= end; i += step)
                expandRange(prefix + i + suffix, result);
        } else {
            result.add(pattern);
        }
        return result;
    }

    /**
     * Returns epoch milliseconds, or Long.MIN_VALUE when no method parses the value.
     */
    public static long parseTime(String value, String format) {
        // Special format name for Unix seconds: "1500000000" becomes 1500000000000 ms.
        if(format.equals("timestamp_sec")) {
            try {
                return Long.valueOf(value) * 1000;
            } catch (NumberFormatException ignored) {
                return Long.MIN_VALUE;
            }
        }

        // Joda-Time is tried first with English names for days and months. Any exception,
        // including an invalid pattern, falls through to the next attempt.
        try {
            return DateTime.parse(value, org.joda.time.format.DateTimeFormat.forPattern(format).withLocale(Locale.ENGLISH)).getMillis();
        } catch (Throwable ignored) {}

        // Fallback using the platform parser with US locale for values Joda rejects.
        try {
            return (new SimpleDateFormat(format, Locale.US)).parse(value).getTime();
        } catch (Throwable ignored) {}

        return Long.MIN_VALUE;
    }

    /**
     * Lowercase hex, two characters per byte, high nibble first.
     */
    public static String toHex(byte[] buf) {
        char[] HEX_CHARS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

        StringBuilder result = new StringBuilder("");
        int length = buf.length;

        for(int i = 0; i < length; ++i) {
            // The mask after the unsigned shift drops sign-extension bits. Byte 0xAB (-85) gives
            // index 10 then 11, i.e. "ab".
            result.append(HEX_CHARS[(buf[i] >>> 4) & 0x0f]);
            result.append(HEX_CHARS[buf[i] & 0x0f]);
        }

        return result.toString();
    }

    /**
     * Hex MD5 of the text (32 lowercase characters), or null for null input.
     */
    public static String md5Hex(String text) {
        return text != null ? toHex(org.apache.commons.codec.digest.DigestUtils.md5(text)) : null;
    }

    /**
     * Runs a blocking GET and returns the open response, or null after logging any failure. The
     * caller must close a non-null response. When effectiveUrl is given, it is overwritten with
     * the final URL after redirects.
     */
    public static Response fetchResponse(String url, String userAgent, StringBuilder effectiveUrl) {
        Request.Builder builder;
        try {
            // Lets the cache serve a stored response up to 20 seconds old. A malformed URL throws
            // inside this try, is logged, and makes the method return null.
            builder = new Request.Builder()
                  .cacheControl(new CacheControl.Builder().maxAge(20, TimeUnit.SECONDS).build())
                  .url(url);

            // A browser-like User-Agent is sent when the caller gives none.
            if (userAgent == null) {
                userAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/601.7.7 (KHTML, like Gecko) Version/9.1.2 Safari/601.7.7";
            }
        } catch (Throwable e) {
            ErrorLog.logError(e, false);
            return null;
        }

        builder.header("User-Agent", userAgent);

        Request request = builder.build();
        try {
            // Network calls on Android's main thread throw, and that throw is caught below, so
            // callers should run this off the UI thread.
            Response response = httpClient.newCall(request).execute();
            Request resultRequest = response.request();
            if(effectiveUrl != null && resultRequest != null) {
                // The builder is cleared first so it holds only the final URL.
                effectiveUrl.setLength(0);
                effectiveUrl.append(response.request().url().toString());
            }

            return response;

        } catch (Throwable e) {
            ErrorLog.logError(e, false);
        }

        return null;
    }

    /**
     * Close failures are logged instead of thrown, so cleanup in finally blocks cannot mask the
     * real outcome.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable t) {
                ErrorLog.logError(t, false);
            }
        }
    }

    /**
     * Streams a successful response body into outputFile and optionally writes the bare MIME type
     * to mimeFile. Returns the body's declared content length, not a count of bytes written, and
     * -1 on request failure or a non-2xx status.
     */
    public static long downloadToFile(String url, File outputFile, String userAgent, File mimeFile, StringBuilder effectiveUrl) {
        Response response = fetchResponse(url, userAgent, effectiveUrl);
        ResponseBody body = null;

        BufferedSource inputStream = null;
        BufferedSink outputStream = null;
        PrintWriter mimeWriter = null;
        long result = -1;

        try {
            // The return inside try still runs the finally block, which closes the response.
            if (response == null || !response.isSuccessful())
                return -1;

            body = response.body();
            if(body != null) {
                // Length is read before the copy; writeAll then drains the whole source regardless
                // of this value.
                result = body.contentLength();
                inputStream = body.source();
                outputStream = Okio.buffer(Okio.sink(outputFile));
                outputStream.writeAll(inputStream);
                if(mimeFile != null) {
                    mimeWriter = new PrintWriter(mimeFile);
                    // Parameters are dropped: "text/html; charset=utf-8" becomes "text/html". A
                    // type with no ';' is written whole, and a missing type writes an empty file.
                    String contentType = body.contentType() == null ? "" : body.contentType().toString();
                    int semIndex = contentType.indexOf(';');
                    if(semIndex > 0)
                        contentType = contentType.substring(0, semIndex).trim();

                    mimeWriter.print(contentType);
                }
            }

        } catch (Throwable t) {
            // A failed copy removes the partial output so callers never see a truncated file.
            if(outputFile.isFile())
                outputFile.delete();

            ErrorLog.logError(t, false);
            return -1;
        } finally {
            // Streams are closed before the body and response that own them. Each close is
            // independent, so one failure does not skip the rest.
            closeQuietly(outputStream);
            closeQuietly(inputStream);
            closeQuietly(body);
            closeQuietly(response);
            closeQuietly(mimeWriter);
        }

        return result;
    }

    /**
     * Decodes Base64 text; the bytes become a String in the platform default charset, which is
     * UTF-8 on Android.
     */
    public static String decodeBase64(String text) {
        return new String(org.apache.commons.codec.binary.Base64.decodeBase64(text.getBytes(StandardCharsets.UTF_8)));
    }

    public static String encodeBase64(String text)
    {
        return new String(org.apache.commons.codec.binary.Base64.encodeBase64(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Returns a random UUID-named path in the folder that does not exist at the time of the check.
     * The file is not created, and the loop retries only on a name collision.
     */
    public static File reserveUniqueFile(File folder) {
        while(true) {
            File result = new File(folder, UUID.randomUUID().toString());
            if(result.exists())
                continue;

            return result;
        }
    }

    /**
     * Tries each "|||"-separated format after trimming both value and format. A result below zero,
     * which includes times before 1970 and the MIN_VALUE failure mark, moves on to the next
     * format.
     */
    public static long parseTimeAny(String textValue, String formats) {
        if(textValue != null && formats != null) {
            for(String format: formats.split("\\|\\|\\|")) {
                long value = parseTime(textValue.trim(), format.trim());
                if(value >= 0)
                    return value;
            }
        }
        return Long.MIN_VALUE;
    }

    /**
     * Same closing behaviour as showConfirmDialog, but takes the message as text rather than a
     * resource id.
     */
    public static void showMessageDialog(String message, Context context, final Runnable runnable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(runnable != null)
                    runnable.run();

                dialog.dismiss();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if(runnable != null)
                    runnable.run();
            }
        });
        builder.create().show();
    }

    /**
     * Shows a long toast with literal text.
     */
    public static void showToastText(String text, Context context) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Picks a random UUID-named path not present in the folder, retrying on collision; nothing is
     * written to disk.
     */
    public static File createUniqueFile(File folder) {
        while(true) {
            File result = new File(folder, UUID.randomUUID().toString());
            if(result.exists())
                continue;

            return result;
        }
    }

    public static String resolveUrl(String urlText, String baseUrl) {
        if(!(urlText.startsWith("http://") || urlText.startsWith("https://") || urlText.startsWith("file://"))) {
            if(urlText.startsWith("//"))
                urlText = "https:" + urlText;
            else if(urlText.startsWith("/"))
                urlText = urlOrigin(baseUrl) + urlText.substring(1);
            else
                urlText = urlDirectory(baseUrl) + urlText;
        }
        return urlText;
    }

    /**
     * Returns null when there is nothing to process: a missing folder (which is then created), an
     * empty folder, or one that cannot be listed.
     */
    public static File[] listNonEmptyFiles(File folder) {
        if(!folder.exists()) {
            folder.mkdirs();
            return null;
        }

        File[] files = folder.listFiles();
        if(files == null || files.length == 0) {
            return null;
        }

        return files;
    }

    /**
     * Returns the file's text as UTF-8, or null if it cannot be opened or read; the stream is
     * closed here because readStream leaves it open.
     */
    public static String readFileText(File file) {
        FileInputStream fis;
        try {
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            return null;
        }

        String text = readStream(fis);
        closeQuietly(fis);
        return text;
    }

    /**
     * Returns the URL up to and including the last '/' after the scheme, or null when the URL is
     * null or has no "://". A URL with no path gets a trailing '/'.
     */
    public static String urlDirectory(String url) {
        if(url == null)
            return null;

        int baseStart = url.indexOf("://");
        if(baseStart < 0)
            return null;

        baseStart += 3;
        int baseEnd = url.substring(baseStart).lastIndexOf('/');
        if(baseEnd < 0)
            return url + "/";

        return url.substring(0, baseEnd + baseStart) + "/";
    }

    public static String urlOrigin(String url) {
        if(url == null)
            return null;

        int baseStart = url.indexOf("://");
        if(baseStart < 0)
            return null;

        baseStart += 3;
        int baseEnd = url.substring(baseStart).indexOf('/');
        if(baseEnd < 0)
            return url + "/";

        return url.substring(0, baseEnd + baseStart) + "/";
    }

    /**
     * Returns the body of a successful response as text, or null on any failure. The response is
     * always closed before returning.
     */
    public static String fetchText(String url, String userAgent, String forcedEncoding, StringBuilder effectiveUrl) {
        Response response = fetchResponse(url, userAgent, effectiveUrl);
        ResponseBody body = null;

        try {
            if(response == null || !response.isSuccessful())
                return null;

            body = response.body();
            if(body != null) {
                // Without a forced encoding OkHttp picks the charset from the Content-Type header.
                // With one, the raw bytes are decoded by that charset name, and an unsupported
                // name is logged and yields null.
                if(forcedEncoding == null)
                    return body.string();

                return new String(body.bytes(), forcedEncoding);
            }

        } catch (Throwable t) {
            ErrorLog.logError(t, false);
        } finally {
            closeQuietly(body);
            closeQuietly(response);
        }

        return null;
    }

    /**
     * A yes/no test that subclasses supply through check().
     */
    public static abstract class Condition {
        public abstract boolean check();
    }

    /**
     * Merges any number of values of one type into one.
     */
    public interface Combiner<T> {
        T combine(T ... values);
    }

    /**
     * A non-reentrant busy flag tagged with its holder's name. A second acquire with the same tag
     * waits like any other.
     */
    public static final class TagLock {
        private final Object lock;
        /**
         * Volatile so release, which does not take the monitor, is seen by a thread polling in
         * acquire.
         */
        private volatile boolean busy = false;
        private String lockedBy = null;

        public TagLock() {
            lock = new Object();
        }

        /**
         * With a null pause this is a try-lock that returns false at once when busy. Otherwise it
         * polls every 100 ms, calling pause after each sleep, until a release clears the flag.
         * Waiters queue on the monitor, and the polling thread keeps holding it. Interruption
         * during the sleep is logged and returns false.
         */
        public boolean acquire(String tag, Runnable pause) {
            synchronized(lock) {
                while(busy) {
                    if(pause == null)
                        return false;

                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        ErrorLog.logError(e, false);
                        return false;
                    }
                    pause.run();
                }

                if(!busy)
                    busy = true;

                lockedBy = tag;
                return true;
            }
        }

        /**
         * A null tag releases unconditionally; otherwise only the tag that acquired the lock can
         * release it.
         */
        public boolean release(String tag) {
            if(tag == null || tag.equals(lockedBy)) {
                lockedBy = null;
                busy = false;
                return true;
            }
            return false;
        }

        /**
         * A null tag asks whether anyone holds the lock; otherwise whether that tag holds it.
         */
        public boolean isHeldBy(String tag) {
            if(tag == null)
                return busy;

            return tag.equals(lockedBy) && busy;
        }
    }
}
