/*
 * The start: launches the real MainActivity under Robolectric, the Android host, with the site
 * stand-in (stubs/) serving https://site.example/, then reads a file of user actions. It plays only
 * what a WebView engine and the user do: it hands each navigation, request, load error, download,
 * pop-up, file-chooser call and tap to the activity's own clients, listener and views, and after
 * each action prints what the activity did. The actions are listed in README.md.
 * Run: mvn -q test-compile exec:exec -Dactions=example.actions
 */
package top.evvorix.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import top.evvorix.app.R;
import top.evvorix.stubs.MediaProvider;
import top.evvorix.stubs.SiteServer;

/**
 * Robolectric runs the single test, play, with Engine installed as the shadow of every WebView.
 * The fields carry state from one action to the next: the open picker, how many toasts and which
 * files have already been printed, and the current site server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.Engine.class)
public class Start {
    /** The engine's side of every WebView: loads and scripts the app asks for wait here. */
    @Implements(WebView.class)
    public static class Engine extends ShadowWebView {
        /**
         * Static, so it is shared by every WebView, pop-ups included. Since the shadow replaces
         * loadUrl, nothing the app asks for loads until settle takes each URL from here and runs
         * load on it.
         */
        static final List<String> loads = new ArrayList<>();
        /**
         * Only recorded here: the callback is never called, so the app gets no result back. report
         * prints each script once and then removes it.
         */
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        protected void loadUrl(String url) {
            // Queued instead of loaded, so one action can leave several loads to be played in
            // order by settle.
            loads.add(url);
        }

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Path siteDir = Path.of(System.getProperty("site.dir"));
    /**
     * play empties this folder first, so report's listing shows only files saved during this run.
     */
    private final File downloads = new File(System.getProperty("downloads.dir"));
    /**
     * Each entry is a file name with its size appended, e.g. "a.zip" at 120 bytes is kept as
     * "a.zip120". A file is printed again only if its size changes.
     */
    private final Set<String> savedFiles = new HashSet<>();
    private ActivityController<? extends Activity> controller;
    private SiteServer site;
    /**
     * The last ACTION_OPEN_DOCUMENT intent the app started. report sets it and picked clears it,
     * so only one picker answer is accepted per opening.
     */
    private Intent picker;
    /**
     * How many of the application's shown toasts have been printed; report prints only those past
     * this index.
     */
    private int toasts;

    public static void main(String[] args) {
        // args[0] is required. The path is passed through a system property because JUnit builds
        // the Start instance itself, and play reads it back.
        System.setProperty("actions", args[0]);
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        // Exit code 0 only when the test passed; failure traces go to standard error first.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        // Started before anything else and stopped in the finally block, so the server ends even
        // when an action throws.
        site = new SiteServer(siteDir, 443);
        downloads.mkdirs();
        for (File old : downloads.listFiles()) old.delete();
        System.out.println("Site stand-in on https://site.example/ from " + siteDir);
        System.out.println("Downloads folder: " + downloads);
        // Content URIs with the "media" authority resolve to MediaProvider.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // With this set, startActivity throws when no installed activity matches the intent, so
        // the app's handling of a missing browser, mail app or picker is exercised.
        shadowOf(app).checkActivities(true);
        try {
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            System.out.println("> launch " + launcher.getComponent().getClassName());
            // The activity class is taken from the manifest's launcher intent, so the run starts
            // what the manifest names. setup() takes it through create, start and resume.
            controller = Robolectric.buildActivity(
                    Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup();
            // The first report also plays the loads the activity queued while starting.
            report();
            for (String line : Files.readAllLines(Path.of(System.getProperty("actions")))) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                act(line.split("\\s+"));
                report();
            }
            // Taken before destroy because webView() finds the view through the activity's layout.
            Engine webView = engine();
            controller.pause().stop().destroy();
            System.out.println("> end: the activity is destroyed, and its WebView: " + webView.wasDestroyCalled());
        } finally {
            // Stops whichever server the field holds at this point, including one started later by
            // "site up".
            site.stop();
        }
    }

    private void act(String[] words) throws Exception {
        // The second word, or null when the line has only an action.
        String url = words.length > 1 ? words[1] : null;
        switch (words[0]) {
            case "apps": install(Arrays.asList(words).subList(1, words.length)); break;
            // A main-frame link the user follows: the engine loads it only when the client does
            // not take the navigation.
            case "open": if (!client().shouldOverrideUrlLoading(webView(), request(url, true, false))) load(url); break;
            case "frame":
                // A subframe navigation; true from the client means the frame is not loaded.
                boolean blocked = client().shouldOverrideUrlLoading(webView(), request(url, false, false));
                System.out.println("  engine: the frame " + (blocked ? "is blocked" : "loads " + url));
                break;
            // Skips shouldOverrideUrlLoading, like a load the engine starts on its own.
            case "request": load(url); break;
            case "site":
                // "site down" stops the server; any other word starts a new one on the same
                // directory and port.
                if (url.equals("down")) site.stop();
                else site = new SiteServer(siteDir, 443);
                break;
            case "retry":
                View retry = activity().findViewById(R.id.retry);
                // isShown also checks every ancestor, so a retry button inside a hidden overlay is
                // not clicked.
                if (retry.isShown()) retry.performClick();
                else System.out.println("  retry is not shown");
                break;
            case "back":
                activity().onBackPressed();
                if (activity().isFinishing()) System.out.println("  the activity finishes");
                break;
            // The user gesture is assumed unless the third word is "nogesture".
            case "popup": popup(url, !(words.length > 2 && words[2].equals("nogesture"))); break;
            case "choose": choose(words); break;
            case "picked": picked(words); break;
            // Builds a new activity; webView() and the other helpers look it up afresh, so later
            // actions reach the new one.
            case "recreate": controller.recreate(); break;
            default: System.out.println("  unknown action");
        }
    }

    /** The other apps: the ones named are installed with their intent filters, the others not. */
    private void install(List<String> names) throws Exception {
        // Each call resets all three apps. For example, "apps mail" leaves only the mail app with
        // an ACTION_SENDTO filter for mailto, and removes the browser and the picker.
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        for (String name : List.of("browser", "mail", "picker")) {
            ComponentName component = new ComponentName("other." + name, "other." + name + ".Main");
            packages.addActivityIfNotPresent(component);
            // Cleared first, so installing the same app twice does not stack filters.
            packages.clearIntentFilterForActivity(component);
            if (!names.contains(name)) {
                packages.removeActivity(component);
                continue;
            }
            IntentFilter filter = new IntentFilter(name.equals("browser") ? Intent.ACTION_VIEW
                    : name.equals("mail") ? Intent.ACTION_SENDTO : Intent.ACTION_OPEN_DOCUMENT);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            if (name.equals("browser")) filter.addCategory(Intent.CATEGORY_BROWSABLE);
            // The picker matches by MIME type and CATEGORY_OPENABLE, while the other two match by
            // URI scheme.
            if (name.equals("picker")) {
                filter.addCategory(Intent.CATEGORY_OPENABLE);
                filter.addDataType("*/*");
            } else filter.addDataScheme(name.equals("browser") ? "https" : "mailto");
            packages.addIntentFilterForActivity(component, filter);
        }
    }

    /** A main-frame load as the engine runs it, with the site's real response. */
    private void load(String url) throws Exception {
        // Not a redirect, so hasGesture is true, as for the user's own load.
        WebResourceRequest request = request(url, true, false);
        WebResourceResponse answer = client().shouldInterceptRequest(webView(), request);
        // A response from the app ends the load at once: no page events, and the history is
        // unchanged.
        if (answer != null) {
            System.out.println("  engine: the app answers the load with HTTP " + answer.getStatusCode() + "; the page stays");
            return;
        }
        // Sent before connecting, as the engine does, so the app sees the start even of a load
        // that fails.
        client().onPageStarted(webView(), url, null);
        HttpURLConnection connection;
        int status;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are not followed here, so each hop goes back through the client as a
            // redirect request.
            connection.setInstanceFollowRedirects(false);
            // The WebView's user agent and CookieManager cookies go with the request, so the site
            // sees the same session the app holds.
            connection.setRequestProperty("User-Agent", webView().getSettings().getUserAgentString());
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) connection.setRequestProperty("Cookie", cookie);
            status = connection.getResponseCode();
        } catch (IOException error) {
            System.out.println("  engine: the load fails: " + error);
            // The failed URL is committed before the error is reported, so getUrl shows it while
            // the app handles the error.
            commit(url);
            client().onReceivedError(webView(), request, new WebResourceError() {
                @Override public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
                @Override public CharSequence getDescription() { return error.toString(); }
            });
            return;
        }
        // Stored before the status is acted on, so a redirect target or a download already carries
        // the new cookies.
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) continue;
            for (String cookie : header.getValue()) CookieManager.getInstance().setCookie(url, cookie);
        }
        String disposition = connection.getHeaderField("Content-Disposition");
        String location = connection.getHeaderField("Location");
        if (status / 100 == 3 && location != null) {
            String target = new URL(new URL(url), location).toString();
            System.out.println("  engine: HTTP " + status + " to " + target);
            if (!client().shouldOverrideUrlLoading(webView(), request(target, true, true))) load(target);
        } else if (disposition != null && disposition.startsWith("attachment")) {
            System.out.println("  engine: the response is a file; the download listener gets it");
            engine().getDownloadListener().onDownloadStart(url, webView().getSettings().getUserAgentString(),
                    disposition, connection.getContentType(), connection.getContentLengthLong());
        } else {
            // Any other status, 404 or 500 included, is shown as a page.
            commit(url);
            client().onPageFinished(webView(), url);
            System.out.println("  engine: page shown, HTTP " + status);
        }
        connection.disconnect();
    }

    /** A new history entry, except that a load of the page's own URL reloads it. */
    private void commit(String url) {
        // Equal URLs count as a reload and add no history entry.
        if (!url.equals(webView().getUrl())) engine().pushEntryToHistory(url);
    }

    private void popup(String url, boolean gesture) {
        // The handler runs only when the app sends the message back, which happens during the next
        // looper idle in settle. It asks the client the app set on the new WebView whether the
        // pop-up's first URL is taken.
        Message message = Message.obtain(new Handler(Looper.getMainLooper(), sent -> {
            WebView popup = ((WebView.WebViewTransport) sent.obj).getWebView();
            ShadowWebView shadow = Shadow.extract(popup);
            if (!shadow.getWebViewClient().shouldOverrideUrlLoading(popup, request(url, true, false))) {
                System.out.println("  engine: the pop-up shows " + url);
            }
            return true;
        }));
        // WebViewTransport is an inner class, so it needs the main WebView as its outer instance.
        message.obj = webView().new WebViewTransport();
        // false from onCreateWindow means the app declines to open a window.
        if (!chrome().onCreateWindow(webView(), false, gesture, message)) {
            System.out.println("  engine: the app refuses the pop-up");
        }
    }

    private void choose(String[] words) {
        // "multiple" in the second word selects several files; any other word selects one. The
        // words after it are the accept types, one per word.
        int mode = words[1].equals("multiple") ? WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE
                : WebChromeClient.FileChooserParams.MODE_OPEN;
        String[] accept = Arrays.copyOfRange(words, 2, words.length);
        chrome().onShowFileChooser(webView(), uris -> System.out.println("  page receives: "
                + (uris == null ? "nothing" : Arrays.toString(uris))), new WebChromeClient.FileChooserParams() {
                    @Override public int getMode() { return mode; }
                    @Override public String[] getAcceptTypes() { return accept; }
                    @Override public boolean isCaptureEnabled() { return false; }
                    @Override public CharSequence getTitle() { return null; }
                    @Override public String getFilenameHint() { return null; }
                    @Override public Intent createIntent() { return null; }
                });
    }

    /** The picker's answer: content URIs (one as data, several as ClipData), or cancel. */
    private void picked(String[] words) {
        if (picker == null) {
            System.out.println("  no picker is open");
            return;
        }
        Intent data = null;
        if (!words[1].equals("cancel")) {
            data = new Intent();
            if (words.length == 2) data.setData(Uri.parse(words[1]));
            else {
                ClipData clip = ClipData.newRawUri(null, Uri.parse(words[1]));
                for (int i = 2; i < words.length; i++) clip.addItem(new ClipData.Item(Uri.parse(words[i])));
                data.setClipData(clip);
            }
        }
        // Passing the picker intent lets the shadow find the request code the activity used when
        // it started it.
        shadowOf(activity()).receiveResult(picker, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        picker = null;
    }

    /** Lets the engine, the UI thread and the download worker run until nothing is left to do. */
    private void settle() throws Exception {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            // The activity's private "downloads" worker, read through reflection. An empty task is
            // submitted and awaited, and this is skipped once the worker is shut down, since
            // submit would then be rejected.
            ExecutorService worker = ReflectionHelpers.getField(activity(), "downloads");
            if (!worker.isShutdown()) worker.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
            // Loads run here can queue further loads through the app's callbacks, so the loop
            // repeats until an iteration finds the queue already empty after idling.
            busy = !Engine.loads.isEmpty();
            while (!Engine.loads.isEmpty()) load(Engine.loads.remove(0));
        }
    }

    private void report() throws Exception {
        settle();
        System.out.println("  page: " + webView().getUrl());
        for (Intent started; (started = shadowOf(activity()).getNextStartedActivity()) != null; ) {
            System.out.println("  started: " + describe(started));
            // Only an open-document intent can be answered with "picked"; a later one replaces an
            // earlier one.
            if (Intent.ACTION_OPEN_DOCUMENT.equals(started.getAction())) picker = started;
        }
        List<Toast> shown = shadowOf(app).getShownToasts();
        while (toasts < shown.size()) {
            // The toast text is read from the shadow's "text" field by reflection.
            System.out.println("  toast: " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts++)), "text"));
        }
        while (!Engine.scripts.isEmpty()) System.out.println("  script: " + Engine.scripts.remove(0));
        // Sorted, so several new files print in name order; names starting with a dot are skipped.
        for (String name : new TreeSet<>(Arrays.asList(downloads.list()))) {
            long size = new File(downloads, name).length();
            if (!name.startsWith(".") && savedFiles.add(name + size)) {
                System.out.println("  in Downloads: " + name + " (" + size + " bytes)");
            }
        }
        boolean overlay = activity().findViewById(R.id.connection_error).getVisibility() == View.VISIBLE;
        System.out.println("  connection error overlay: " + (overlay ? "shown" : "hidden"));
    }

    private static String describe(Intent intent) {
        // The action and data come first; categories, selector data, type, MIME types and the
        // multiple flag follow only when present.
        StringBuilder text = new StringBuilder(intent.getAction() + " " + intent.getData());
        if (intent.getCategories() != null) text.append(" ").append(intent.getCategories());
        if (intent.getSelector() != null) text.append(" selector ").append(intent.getSelector().getData());
        if (intent.getType() != null) text.append(" type ").append(intent.getType());
        String[] types = intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES);
        if (types != null) text.append(" mime types ").append(Arrays.toString(types));
        if (intent.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE)) {
            text.append(" multiple ").append(intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        }
        return text.toString();
    }

    private static WebResourceRequest request(String url, boolean mainFrame, boolean redirect) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return redirect; }
            // A load the user starts has a gesture and a redirect has none, as with the hops in
            // load.
            @Override public boolean hasGesture() { return !redirect; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private Activity activity() {
        return controller.get();
    }

    private WebView webView() {
        // Looked up on each call, so after recreate the helpers reach the new activity's WebView.
        return activity().findViewById(R.id.web_view);
    }

    private Engine engine() {
        return Shadow.extract(webView());
    }

    private WebViewClient client() {
        // The client the app set on its WebView, read back from the Engine shadow.
        return engine().getWebViewClient();
    }

    private WebChromeClient chrome() {
        return engine().getWebChromeClient();
    }
}
