/*
 * Drives MainActivity under Robolectric against a SiteServer that serves the site directory on
 * port 443, with extra paths added once in startSite for responses the site itself never gives.
 * Before each test, launch points the downloads folder at a fresh temporary directory, registers
 * MediaProvider, makes unmatched startActivity calls throw, clears cookies and starts the activity
 * from the manifest's launcher intent. Tests act as the WebView engine would, calling the app's
 * WebViewClient, WebChromeClient and DownloadListener through ShadowWebView, and use settle to let
 * the UI thread and the activity's download worker finish. The last tests call MainActivity's and
 * SiteDownloads' static rules directly.
 */
package top.evvorix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import top.evvorix.stubs.MediaProvider;
import top.evvorix.stubs.SiteServer;

/** What the app does, through MainActivity against the site stand-in, then the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private static final String HOME = "https://site.example/";
    private static final Path SITE = Path.of(System.getProperty("site.dir"));
    /**
     * Started once for the whole class and shared by every test; startSite adds its extra paths to
     * it.
     */
    private static SiteServer site;

    /**
     * A new folder for each test, so the counts of saved files start from zero.
     */
    @Rule public TemporaryFolder downloads = new TemporaryFolder();
    private ActivityController<MainActivity> controller;
    /**
     * Each file chooser callback value in order; null means the page got nothing.
     */
    private final List<Uri[]> chosen = new ArrayList<>();

    @BeforeClass
    public static void startSite() throws Exception {
        site = new SiteServer(SITE, 443);
        // Answers that the site has no reason to give: Content-Type, then other headers.
        serve("/t/html", 200, "<p/>", "text/html", "Content-Disposition", "attachment");
        serve("/t/inline", 200, "%PDF", "application/pdf");
        // The header claims 10 bytes, but the body is the 4 bytes of "%PDF".
        serve("/t/short", 200, "%PDF", "application/pdf", "Content-Disposition", "attachment", "Content-Length", "10");
        serve("/t/away", 302, "", "text/plain", "Location", "https://other.example/file.pdf");
        serve("/t/name", 200, "%PDF", "application/pdf",
                "Content-Disposition", "attachment; filename*=UTF-8''..%2F..%2Fcaf%C3%A9%0A.pdf");
        serve("/t/plain.pdf", 200, "%PDF", "application/pdf", "Content-Disposition", "Attachment; filename=\"plain.pdf\"");
        // saveRefuses expects 901, 902 and 903 to be refused, while saveNames expects 904 and 905
        // to be accepted.
        serve("/market/901/download", 200, "PK\3\4", "application/octet-stream");
        serve("/market/902/download", 200, "hello", "application/zip");
        serve("/market/903/download", 302, "", "text/plain", "Location", "/market/903");
        // Sent to the sign-in page instead of a file; save reports this as its redirect.
        serve("/market/904/download", 302, "", "text/plain", "Location", "/account/login?ReturnUrl=%2Fmarket%2F904");
        serve("/market/905/download", 200, "PK\5\6", "Application/Zip; x=1");
    }

    @AfterClass
    public static void stopSite() {
        site.stop();
    }

    @Before
    public void launch() {
        // Set before the activity is built, so the app saves into this test's folder.
        System.setProperty("downloads.dir", downloads.getRoot().getPath());
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // Makes startActivity throw when nothing matches, which is what triggers the "unavailable"
        // toasts.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Cleared so that a sign-in cookie from one test does not carry into the next.
        CookieManager.getInstance().removeAllCookies(null);
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("top.evvorix.app");
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    @Test
    public void launchPadsByInsetsLoadsHomeAndKeepsHistoryAcrossRecreate() {
        assertEquals(R.style.AppTheme, controller.get().getApplicationInfo().theme);
        assertEquals(HOME, web().getLastLoadedUrl());
        View root = controller.get().findViewById(R.id.content);
        // Left 1, top 2, right 3, bottom 4, which the content view is expected to take as its
        // padding in that order.
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(1, 2, 3, 4)).build());
        assertArrayEquals(new int[] {1, 2, 3, 4},
                new int[] {root.getPaddingLeft(), root.getPaddingTop(), root.getPaddingRight(), root.getPaddingBottom()});

        // The shadow's history stands in for pages the user has visited; recreate must bring back
        // both the last URL and the back history.
        web().pushEntryToHistory(HOME);
        web().pushEntryToHistory(HOME + "market/42");
        controller.recreate();
        assertEquals(HOME + "market/42", web().getLastLoadedUrl());
        assertTrue(webView().canGoBack());

        // Kept so it can still be checked after destroy, once the activity's layout no longer
        // holds it.
        WebView old = webView();
        controller.pause().stop().destroy();
        assertTrue(shadowOf(old).wasDestroyCalled());
        assertNull(old.getParent());
    }

    @Test
    public void siteLinksLoadAndSubframesStayOnTheSite() {
        assertFalse(navigate(HOME + "market/42", true));
        assertFalse(navigate(HOME + "embed", false));
        assertFalse(navigate("about:blank", false));
        // Only the off-site subframe is blocked, while site pages and about:blank load in frames.
        assertTrue(navigate("https://ads.example/banner", false));
        assertNull(started());
    }

    @Test
    public void outsideLinksGoToOtherAppsOrShowWhyNot() {
        // true even with no browser installed: the link is kept out of the WebView, and a toast
        // says why.
        assertTrue(navigate("https://example.org/help", true));
        assertEquals(text(R.string.browser_unavailable), ShadowToast.getTextOfLatestToast());
        navigate("mailto:help@site.example", true);
        assertEquals(text(R.string.email_unavailable), ShadowToast.getTextOfLatestToast());

        install("browser", new IntentFilter(Intent.ACTION_VIEW), "https");
        install("mail", new IntentFilter(Intent.ACTION_SENDTO), "mailto");
        navigate("https://example.org/help", true);
        Intent browse = started();
        assertEquals(Intent.ACTION_VIEW + " https://example.org/help", browse.getAction() + " " + browse.getData());
        // The intent carries a selector for an https URL, so it resolves to a browser; the test
        // checks the selector's data.
        assertEquals("https://browser.invalid/", browse.getSelector().getDataString());
        navigate("mailto:help@site.example", true);
        assertEquals(Intent.ACTION_SENDTO, started().getAction());

        // A plain-http site URL is taken away from the WebView with nothing started and no new
        // toast, which keeps the count at the two "unavailable" toasts.
        assertTrue(navigate("http://site.example/", true));
        assertNull(started());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void siteFilesAreSavedToDownloads() throws Exception {
        // true: the app takes the file link instead of loading it, and saves it in the background.
        assertTrue(navigate(HOME + "downloads/evvorix-android.apk", true));
        assertEquals(text(R.string.download_started), ShadowToast.getTextOfLatestToast());
        settle();
        assertEquals(text(R.string.download_saved, "evvorix-android.apk"), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(Files.readAllBytes(SITE.resolve("files/downloads/evvorix-android.apk")), saved("evvorix-android.apk"));

        // The percent-encoded name comes out decoded, as "café guide.txt".
        web().getDownloadListener().onDownloadStart(HOME + "docs/caf%C3%A9%20guide.txt", "agent", "attachment", "text/plain", 10);
        web().getDownloadListener().onDownloadStart("https://other.example/f.txt", "agent", "attachment", "text/plain", 1);
        settle();
        assertEquals(text(R.string.download_saved, "café guide.txt"), ShadowToast.getTextOfLatestToast());
        // Counts every toast from the apk download and from both listener calls above.
        assertEquals(4, ShadowToast.shownToastCount());

        navigate(HOME + "tools/format/font/download/old-font", true);
        settle();
        // This download ends on the font tool page instead of producing a file.
        assertEquals(HOME + "tools/format/font", web().getLastLoadedUrl());
        navigate(HOME + "tools/format/font/download/missing", true);
        settle();
        assertEquals(text(R.string.download_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void marketZipSignsInSavesAndMovesToTheItem() throws Exception {
        WebViewClient client = web().getWebViewClient();
        String zip = HOME + "market/42/download";
        // Subframe requests pass through untouched, while the main-frame one is answered with 204,
        // so the page stays and the app fetches the zip itself.
        assertNull(client.shouldInterceptRequest(webView(), request(zip, false)));
        assertEquals(204, client.shouldInterceptRequest(webView(), request(zip, true)).getStatusCode());
        settle();
        String login = HOME + "account/login?ReturnUrl=%2Fmarket%2F42%2Fdownload";
        // With no cookie, the app sends the WebView to sign in, with the download path as
        // ReturnUrl.
        assertEquals(login, web().getLastLoadedUrl());

        // The WebView's own load of the login page signs in.
        URLConnection page = new URL(login).openConnection();
        // The cookie the site sets on its login page is stored, as the WebView's own load of that
        // page would do.
        CookieManager.getInstance().setCookie(login, page.getHeaderField("Set-Cookie"));
        client.shouldInterceptRequest(webView(), request(zip, true));
        settle();
        assertEquals(text(R.string.download_saved, "42.zip"), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(Files.readAllBytes(SITE.resolve("market/42.zip")), saved("42.zip"));
        // After saving, the page is moved to the item; the slashes are escaped as the evaluated
        // script contains them.
        assertEquals("location.replace(\"https:\\/\\/site.example\\/market\\/42\")", web().getLastEvaluatedJavascript());

        client.shouldInterceptRequest(webView(), request(HOME + "api/v1/skins/7/download", true));
        settle();
        // The same path with the api/v1/skins form gives the paused toast.
        assertEquals(text(R.string.download_paused), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedSiteLoadShowsTheOverlayAndRetryLoadsItAgain() {
        WebViewClient client = web().getWebViewClient();
        View overlay = controller.get().findViewById(R.id.connection_error);
        // A null error is passed, and the overlay's response depends only on the request:
        // subresource and off-site failures leave it hidden.
        client.onReceivedError(webView(), request(HOME + "img.png", false), null);
        client.onReceivedError(webView(), request("https://other.example/", true), null);
        assertEquals(View.GONE, overlay.getVisibility());
        client.onReceivedError(webView(), request(HOME + "market/7", true), null);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Retry loads the failed URL again, and the next page start hides the overlay.
        controller.get().findViewById(R.id.retry).performClick();
        assertEquals(HOME + "market/7", web().getLastLoadedUrl());
        client.onPageStarted(webView(), HOME + "market/7", null);
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void backGoesThroughHistoryThenCloses() {
        web().pushEntryToHistory(HOME);
        web().pushEntryToHistory(HOME + "market/42");
        web().getWebViewClient().onReceivedError(webView(), request(HOME + "market/42", true), null);
        controller.get().onBackPressed();
        // Runs anything the back handling posted before the URL and the overlay are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HOME, webView().getUrl());
        assertEquals(View.GONE, controller.get().findViewById(R.id.connection_error).getVisibility());
        assertFalse(controller.get().isFinishing());
        controller.get().onBackPressed();
        // With no history left, back finishes the activity.
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void popUpsNeedAUserGestureAndLoadInTheMainView() {
        WebChromeClient chrome = web().getWebChromeClient();
        // Without a user gesture the window is refused.
        assertFalse(chrome.onCreateWindow(webView(), false, false, popup(HOME + "market/7")));
        assertTrue(chrome.onCreateWindow(webView(), false, true, popup(HOME + "market/42")));
        // Delivers the message, whose handler asks the pop-up's client; the URL ends up loaded in
        // the main WebView.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HOME + "market/42", web().getLastLoadedUrl());
    }

    @Test
    public void fileChooserOpensThePickerAndPassesContentUris() {
        choose(WebChromeClient.FileChooserParams.MODE_OPEN, "image/*");
        assertEquals(text(R.string.picker_unavailable), ShadowToast.getTextOfLatestToast());
        // Without a picker the callback still gets null, so the page is not left waiting.
        assertNull(chosen.remove(0));

        install("picker", IntentFilter.create(Intent.ACTION_OPEN_DOCUMENT, "*/*"), null);
        Intent picker = choose(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, ".PNG, image/jpeg");
        assertEquals("*/*", picker.getType());
        assertArrayEquals(new String[] {"image/png", "image/jpeg"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        ClipData clip = ClipData.newRawUri(null, Uri.parse("content://media/picker/1"));
        clip.addItem(new ClipData.Item(Uri.parse("file:///sdcard/secret.txt")));
        Intent data = new Intent();
        data.setClipData(clip);
        shadowOf(controller.get()).receiveResult(picker, Activity.RESULT_OK, data);
        // The file: URI is dropped and only the content URI reaches the page.
        assertArrayEquals(new Uri[] {Uri.parse("content://media/picker/1")}, chosen.remove(0));

        picker = choose(WebChromeClient.FileChooserParams.MODE_OPEN, "application/pdf");
        assertEquals("application/pdf", picker.getType());
        shadowOf(controller.get()).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertNull(chosen.remove(0));
        for (String accept : new String[] {"image/png,*/*", ".nosuchext"}) {
            picker = choose(WebChromeClient.FileChooserParams.MODE_OPEN, accept);
            assertEquals("*/*", picker.getType());
            assertFalse(picker.hasExtra(Intent.EXTRA_MIME_TYPES));
        }
    }

    @Test
    public void isSiteNeedsTheExactHttpsOrigin() {
        // Scheme and host match regardless of case, and the explicit default port is accepted.
        assertTrue(MainActivity.isSite(Uri.parse("HTTPS://Site.Example:443/market")));
        for (String url : new String[] {"http://site.example/", "https://user@site.example/",
                "https://site.example:8443/", "https://site.example.evil/"}) {
            assertFalse(url, MainActivity.isSite(Uri.parse(url)));
        }
        // The path and query of the download are encoded together into ReturnUrl.
        assertEquals(HOME + "account/login?ReturnUrl=%2Fmarket%2F4%2Fdownload%3Fv%3D2",
                MainActivity.signInFor(Uri.parse(HOME + "market/4/download?v=2")).toString());
    }

    @Test
    public void downloadPathsAndMarketDetail() {
        // Matches regardless of path case and with a trailing slash, but not with an extra segment
        // after download.
        assertTrue(SiteDownloads.isMarketZip(Uri.parse(HOME + "API/v1/skins/abc/download/")));
        assertFalse(SiteDownloads.isMarketZip(Uri.parse(HOME + "market/42/download/x")));
        for (String path : new String[] {"admin/market/feedback/5/attachment", "account/commissions/1/attachment/a.png", "market/9/download"}) {
            assertTrue(path, SiteDownloads.isKnownFile(Uri.parse(HOME + path)));
        }
        assertFalse(SiteDownloads.isKnownFile(Uri.parse(HOME + "tools/format/font/download/")));
        // The skin id becomes the market item, and the query and fragment are dropped.
        assertEquals(HOME + "market/42", SiteDownloads.marketDetail(Uri.parse(HOME + "api/v1/skins/42/download?x=1#f")).toString());
        assertNull(SiteDownloads.marketDetail(Uri.parse(HOME + "market/42")));
    }

    @Test
    public void saveRefusesWhatIsNotASiteFileAndLeavesNothing() {
        for (String url : new String[] {"https://other.example/downloads/evvorix-android.apk", HOME + "downloads/missing.apk",
                HOME + "t/html", HOME + "t/inline", HOME + "t/short", HOME + "t/away",
                HOME + "market/901/download", HOME + "market/902/download", HOME + "market/903/download"}) {
            assertThrows(url, IOException.class, () -> SiteDownloads.save(controller.get(), Uri.parse(url), "agent"));
        }
        // Every refused save leaves no file behind, partial or whole.
        assertEquals(0, downloads.getRoot().list().length);
    }

    @Test
    public void saveNamesFilesAndFollowsTheLoginRedirect() throws Exception {
        // Unsafe characters in the decoded name become underscores.
        assertEquals(".._.._café_.pdf", save("t/name").fileName);
        assertEquals("plain.pdf", save("t/plain.pdf").fileName);
        // With no Content-Disposition, the name is download.zip; the type check ignores case and
        // parameters.
        assertEquals("download.zip", save("market/905/download").fileName);
        assertEquals(3, downloads.getRoot().list().length);
        assertEquals(HOME + "account/login?ReturnUrl=%2Fmarket%2F904", save("market/904/download").redirect.toString());
        // A redirect from the site itself, with no test path added, resolves to the same sign-in
        // URL form.
        assertEquals(HOME + "account/login?ReturnUrl=%2Fmarket%2F5%2Fdownload", save("market/5/download").redirect.toString());
    }

    private SiteDownloads.Result save(String path) throws IOException {
        return SiteDownloads.save(controller.get(), Uri.parse(HOME + path), "agent");
    }

    /** A context of the tests' own on the site; a set Content-Length goes with a chunked body. */
    private static void serve(String path, int status, String body, String type, String... headers) {
        // Uses the SiteServer's HTTP server, so these paths answer alongside the site's own.
        site.server().createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", type);
            for (int i = 0; i < headers.length; i += 2) exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
            // -1 sends no body, 0 sends a chunked body, and any other value is the exact length.
            // For example, /t/short has a Content-Length header, so it goes with 0 and its 4 bytes
            // are sent chunked while the header still says 10.
            exchange.sendResponseHeaders(status, body.isEmpty() ? -1 : List.of(headers).contains("Content-Length") ? 0 : body.length());
            try (OutputStream out = exchange.getResponseBody()) {
                // ISO-8859-1 writes one byte per character, so the byte count matches
                // body.length().
                out.write(body.getBytes("ISO-8859-1"));
            }
        });
    }

    /** Runs the UI thread, the download worker and the UI thread again. */
    private void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Waits for an empty task on the activity's private download worker, read through
        // reflection, then idles again for what the worker posted back.
        ReflectionHelpers.<ExecutorService>getField(controller.get(), "downloads").submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private byte[] saved(String name) throws IOException {
        return Files.readAllBytes(downloads.getRoot().toPath().resolve(name));
    }

    private String text(int id, Object... args) {
        return controller.get().getString(id, args);
    }

    /**
     * Takes the next started intent off the queue, or null when none was started.
     */
    private Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private void install(String name, IntentFilter filter, String scheme) {
        ComponentName component = new ComponentName("other." + name, "other." + name + ".Main");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // With no scheme the app is a document picker (CATEGORY_OPENABLE); with one it is a
        // browsable handler for that scheme. Installed apps are never removed, so they stay for
        // the rest of the test.
        filter.addCategory(scheme == null ? Intent.CATEGORY_OPENABLE : Intent.CATEGORY_BROWSABLE);
        if (scheme != null) filter.addDataScheme(scheme);
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(component);
        packages.addIntentFilterForActivity(component, filter);
    }

    private Intent choose(int mode, String accept) {
        web().getWebChromeClient().onShowFileChooser(webView(), chosen::add, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return mode; }
            // The whole string is one accept entry, so ".PNG, image/jpeg" arrives as a single
            // comma-separated value.
            @Override public String[] getAcceptTypes() { return new String[] {accept}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        });
        // The intent the chooser started, or null when none could be started.
        return started();
    }

    private Message popup(String url) {
        Message message = Message.obtain(new Handler(Looper.getMainLooper(), sent -> {
            WebView popup = ((WebView.WebViewTransport) sent.obj).getWebView();
            // The handler's result is whether the pop-up's client took the URL.
            return shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, request(url, true));
        }));
        message.obj = webView().new WebViewTransport();
        return message;
    }

    private boolean navigate(String url, boolean mainFrame) {
        // true means the app took the navigation and the WebView does not load it.
        return web().getWebViewClient().shouldOverrideUrlLoading(webView(), request(url, mainFrame));
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            // Every request here is a user-started, non-redirect GET.
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private WebView webView() {
        return controller.get().findViewById(R.id.web_view);
    }

    private ShadowWebView web() {
        return shadowOf(webView());
    }
}
