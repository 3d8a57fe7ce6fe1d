/*
 * Hosts one website in a full-screen WebView. Pages load only when they are on the site's exact
 * https origin. Other https and mailto links go to outside apps, and other schemes are dropped.
 * Site file links and market ZIP requests go to startDownload, which runs SiteDownloads.save on
 * one background thread and returns the result to the UI thread as a page load, a toast or a move
 * to the market detail page. A page's file-chooser callback is held in fileSelection until
 * finishSelection answers it, and WebView state is kept across recreation through the
 * instance-state bundle.
 */
package top.evvorix.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * SITE_HOME is the first page loaded, and SITE_ORIGIN supplies the host and port that isSite
     * compares against and the base that signInFor builds on.
     */
    private static final String SITE_HOME = "https://site.example/";
    private static final Uri SITE_ORIGIN = Uri.parse(SITE_HOME);
    /**
     * Key for the nested bundle that holds the WebView's own saved state, written in
     * onSaveInstanceState and read in onCreate.
     */
    private static final String WEB_STATE = "webState";
    /**
     * Request code that onActivityResult uses to recognise results from the document picker.
     */
    private static final int PICK_FILES = 1;

    /**
     * One worker thread, so downloads run one at a time in the order they were started; onDestroy
     * shuts it down so no new work is accepted.
     */
    private final ExecutorService downloads = Executors.newSingleThreadExecutor();
    private WebView webView;
    private View connectionError;
    /**
     * Callback for the file chooser that is currently open, or null; finishSelection clears it
     * before answering so each callback is answered once.
     */
    private ValueCallback<Uri[]> fileSelection;
    /**
     * Main-frame site URL whose load last failed, recorded by onReceivedError for the retry button
     * to load again.
     */
    private String retryUrl;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_main);
        // Must follow setContentView because configureInsets looks up the content root view.
        configureInsets();
        webView = findViewById(R.id.web_view);
        webView.setBackgroundColor(getColor(R.color.surface));
        connectionError = findViewById(R.id.connection_error);
        findViewById(R.id.retry).setOnClickListener(view -> webView.loadUrl(retryUrl));

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportMultipleWindows(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        // Append an app marker to the default user agent.
        settings.setUserAgentString(settings.getUserAgentString() + " EvvorixAndroid/1.0.0");
        // Cookies set by the site are kept so that SiteDownloads.save can send the same session
        // cookies with its own HTTP request.
        CookieManager.getInstance().setAcceptCookie(true);

        webView.setWebViewClient(new SiteClient());
        webView.setWebChromeClient(new SiteChrome());
        // Only site URLs are acted on here, and market ZIPs are skipped because
        // shouldInterceptRequest already starts those downloads; any other URL is ignored.
        webView.setDownloadListener((url, agent, disposition, mime, length) -> {
            Uri uri = Uri.parse(url);
            if (isSite(uri) && !SiteDownloads.isMarketZip(uri)) startDownload(uri);
        });

        // From API 33 back gestures use the dispatcher callback, while older versions reach goBack
        // through onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::goBack);
        }
        Bundle saved = state == null ? null : state.getBundle(WEB_STATE);
        // restoreState returns null when it cannot restore, and the home page is loaded then as
        // well as on a first launch with no saved state.
        if (saved == null || webView.restoreState(saved) == null) webView.loadUrl(SITE_HOME);
    }

    /**
     * Draws the window edge to edge with clear bars, then pads the root view by the bar, cutout
     * and keyboard insets so the web content is never covered.
     */
    private void configureInsets() {
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
        } else {
            // Lay out behind the status and navigation bars.
            View decor = window.getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        // Bar colors are only set before Android 15.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        }
        window.setStatusBarContrastEnforced(false);
        window.setNavigationBarContrastEnforced(false);
        View root = findViewById(R.id.content);
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            Insets value;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Keyboard insets are included, so the bottom padding grows when the soft keyboard
                // opens and the page shrinks above it.
                value = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout()
                        | WindowInsets.Type.ime());
            } else {
                // Before API 30 the cutout safe area is merged in side by side with Insets.max;
                // for example, a 24px status bar and an 80px top cutout give 80px top padding.
                value = insets.getSystemWindowInsets();
                DisplayCutout cutout = insets.getDisplayCutout();
                if (cutout != null) value = Insets.max(value, Insets.of(
                        cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(),
                        cutout.getSafeInsetRight(), cutout.getSafeInsetBottom()));
            }
            // The transparent bars extend behind the web content; padding keeps its controls clear.
            view.setPadding(value.left, value.top, value.right, value.bottom);
            // The insets are consumed so that child views do not pad for them a second time.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? WindowInsets.CONSUMED
                    : insets.consumeSystemWindowInsets().consumeStableInsets().consumeDisplayCutout();
        });
        // Asks for an inset pass at once, so the padding is set before the first layout.
        root.requestApplyInsets();
    }

    static boolean isSite(Uri uri) {
        return "https".equalsIgnoreCase(uri.getScheme()) && uri.getUserInfo() == null
                && SITE_ORIGIN.getHost().equalsIgnoreCase(uri.getHost())
                && effectivePort(uri) == effectivePort(SITE_ORIGIN);
    }

    private static int effectivePort(Uri uri) {
        // Uri reports -1 when no port is given, and https then uses 443.
        return uri.getPort() == -1 ? 443 : uri.getPort();
    }

    static Uri signInFor(Uri target) {
        String path = target.getEncodedPath() + (target.getEncodedQuery() == null ? "" : "?" + target.getEncodedQuery());
        return SITE_ORIGIN.buildUpon()
                .path("/account/login")
                .appendQueryParameter("ReturnUrl", path)
                .build();
    }

    /**
     * Returns true when the WebView must not load the request itself. Subframes may load only site
     * URLs or about:blank. A main-frame site GET for a known file is downloaded instead of shown.
     * Any other main-frame site URL loads, and every non-site URL is passed to openExternalLink
     * and is never loaded here.
     */
    private boolean routeNavigation(WebResourceRequest request) {
        Uri url = request.getUrl();
        if (!request.isForMainFrame()) return !isSite(url) && !"about:blank".equals(url.toString());
        if (isSite(url)) {
            if ("GET".equals(request.getMethod()) && SiteDownloads.isKnownFile(url)) {
                startDownload(url);
                return true;
            }
            return false;
        }
        openExternalLink(url);
        return true;
    }

    private void openExternalLink(Uri url) {
        // Only https links with a host and no user info, and mailto links, are handed on; any
        // other scheme does nothing.
        if ("https".equalsIgnoreCase(url.getScheme()) && url.getHost() != null && url.getUserInfo() == null) {
            Intent web = new Intent(Intent.ACTION_VIEW, url).addCategory(Intent.CATEGORY_BROWSABLE);
            // The selector makes Android resolve the activity from a generic https browse intent,
            // so a general web handler opens the link rather than an app registered for that
            // link's host.
            web.setSelector(new Intent(Intent.ACTION_VIEW, Uri.parse("https://browser.invalid/"))
                    .addCategory(Intent.CATEGORY_BROWSABLE));
            try {
                startActivity(web);
            } catch (ActivityNotFoundException ignored) {
                showToast(R.string.browser_unavailable);
            }
        } else if ("mailto".equalsIgnoreCase(url.getScheme())) {
            try {
                startActivity(new Intent(Intent.ACTION_SENDTO, url));
            } catch (ActivityNotFoundException ignored) {
                showToast(R.string.email_unavailable);
            }
        }
    }

    /**
     * Reads the user agent and the current page URL on the UI thread before the work moves to the
     * background. If the current page is the login page or an /account/external/ page, it also
     * works out the market detail page for a market ZIP; marketDetail returns null for any other
     * URL.
     */
    private void startDownload(Uri uri) {
        String agent = webView.getSettings().getUserAgentString();
        String origin = webView.getUrl();
        String path = origin == null ? null : Uri.parse(origin).getPath();
        Uri detail = path != null && ("/account/login".equals(path) || path.startsWith("/account/external/"))
                ? SiteDownloads.marketDetail(uri) : null;
        showToast(R.string.download_started);
        // The result comes back to the UI thread: a redirect is loaded in the WebView, a saved
        // file is announced, and any other result is shown as its message.
        downloads.execute(() -> {
            SiteDownloads.Result result;
            try {
                result = SiteDownloads.save(getApplicationContext(), uri, agent);
            } catch (IOException error) {
                Log.w("Evvorix", "Download failed", error);
                // An IOException from save becomes a generic failure result with no redirect and
                // no file name.
                result = new SiteDownloads.Result(null, null, R.string.download_failed);
            }
            SiteDownloads.Result saved = result;
            runOnUiThread(() -> {
                // The activity can be destroyed while a download is still running, and its WebView
                // is destroyed with it, so the result is dropped.
                if (isDestroyed()) return;
                if (saved.redirect != null) webView.loadUrl(saved.redirect.toString());
                else if (saved.fileName != null) {
                    Toast.makeText(this, getString(R.string.download_saved, saved.fileName), Toast.LENGTH_LONG).show();
                    // origin cannot be null here, because detail is set only when path, and so
                    // origin, is non-null; the detail page is opened only if the user has not left
                    // the page the download started from.
                    if (detail != null && origin.equals(webView.getUrl())) {
                        // JSONObject.quote makes a valid JavaScript string literal, and
                        // location.replace swaps out the current history entry instead of adding
                        // one.
                        webView.evaluateJavascript("location.replace(" + JSONObject.quote(detail.toString()) + ")", null);
                    }
                }
                else showToast(saved.message);
            });
        });
    }

    private void showToast(int message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Undoes what onReceivedError does, making the web content visible to accessibility services
     * again.
     */
    private void hideConnectionError() {
        connectionError.setVisibility(View.GONE);
        webView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
    }

    /**
     * Goes back in WebView history when it can, and closes the activity otherwise.
     */
    private void goBack() {
        if (webView.canGoBack()) {
            hideConnectionError();
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        Bundle web = new Bundle();
        // The WebView writes its history into a separate bundle, which onCreate passes to
        // restoreState.
        webView.saveState(web);
        state.putBundle(WEB_STATE, web);
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    protected void onPause() {
        webView.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Writes cookies to storage while the app is in the background, so the session survives if
        // the process is killed.
        CookieManager.getInstance().flush();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The pending chooser is answered with null before the WebView is torn down, and the
        // WebView is detached from its parent before destroy is called.
        finishSelection(null);
        downloads.shutdown();
        ((ViewGroup) webView.getParent()).removeView(webView);
        webView.destroy();
        super.onDestroy();
    }

    private final class SiteClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return routeNavigation(request);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            Uri url = request.getUrl();
            // Returns null, meaning a normal load, for everything except a main-frame GET of a
            // site market ZIP URL.
            if (!request.isForMainFrame() || !"GET".equals(request.getMethod())
                    || !isSite(url) || !SiteDownloads.isMarketZip(url)) return null;
            // Called off the UI thread: start the native download there and answer the
            // page load with an empty response so the current page stays.
            runOnUiThread(() -> {
                if (!isDestroyed()) startDownload(url);
            });
            return new WebResourceResponse(
                    "text/plain", "UTF-8", 204, "No Content", Collections.emptyMap(), null);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap icon) {
            // Every new page load clears the connection-error overlay.
            hideConnectionError();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only failed main-frame loads on the site show the overlay; failed subresources and
            // off-site pages are ignored.
            if (request.isForMainFrame() && isSite(request.getUrl())) {
                retryUrl = request.getUrl().toString();
                // Hides the web content from accessibility services while the error overlay covers
                // it.
                webView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                connectionError.setVisibility(View.VISIBLE);
            }
        }
    }

    private final class SiteChrome extends WebChromeClient {
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message message) {
            if (!isUserGesture) return false;
            final WebView popup = new WebView(MainActivity.this);
            popup.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView popupView, WebResourceRequest request) {
                    if (!routeNavigation(request)) webView.loadUrl(request.getUrl().toString());
                    webView.post(popupView::destroy);
                    return true;
                }
            });
            ((WebView.WebViewTransport) message.obj).setWebView(popup);
            message.sendToTarget();
            return true;
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
            finishSelection(null);
            fileSelection = callback;
            Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE);
            Set<String> accepted = pickerTypes(params.getAcceptTypes());
            if (accepted.size() == 1) {
                picker.setType(accepted.iterator().next());
            } else {
                picker.setType("*/*");
                if (!accepted.isEmpty()) picker.putExtra(Intent.EXTRA_MIME_TYPES, accepted.toArray(new String[0]));
            }
            picker.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                    params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
            try {
                startActivityForResult(picker, PICK_FILES);
            } catch (ActivityNotFoundException ignored) {
                finishSelection(null);
                showToast(R.string.picker_unavailable);
            }
            return true;
        }
    }

    private static Set<String> pickerTypes(String[] tokens) {
        Set<String> types = new LinkedHashSet<>();
        for (String token : tokens) {
            for (String part : token.split(",")) {
                String trimmed = part.trim().toLowerCase(Locale.ROOT);
                if (trimmed.isEmpty()) continue;
                if (trimmed.startsWith(".")) {
                    trimmed = MimeTypeMap.getSingleton().getMimeTypeFromExtension(trimmed.substring(1));
                }
                if (trimmed == null || "*/*".equals(trimmed)) return Collections.emptySet();
                types.add(trimmed);
            }
        }
        return types;
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Results for other requests, or results that arrive after the callback has already been
        // answered, are ignored.
        if (request != PICK_FILES || fileSelection == null) return;
        if (result != RESULT_OK || data == null) {
            finishSelection(null);
            return;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        // A multiple selection arrives as ClipData and a single one in getData; only content URIs
        // are kept, and an empty list is passed on as null.
        ClipData clip = data.getClipData();
        if (clip == null) {
            Uri uri = data.getData();
            if (uri != null && "content".equals(uri.getScheme())) uris.add(uri);
        } else {
            for (int i = 0; i < clip.getItemCount(); i++) {
                Uri uri = clip.getItemAt(i).getUri();
                if (uri != null && "content".equals(uri.getScheme())) uris.add(uri);
            }
        }
        finishSelection(uris.isEmpty() ? null : uris.toArray(new Uri[0]));
    }

    /**
     * The field is cleared before the callback runs, so a call made again from inside
     * onReceiveValue cannot answer the same callback twice.
     */
    private void finishSelection(Uri[] values) {
        if (fileSelection == null) return;
        ValueCallback<Uri[]> callback = fileSelection;
        fileSelection = null;
        callback.onReceiveValue(values);
    }
}
