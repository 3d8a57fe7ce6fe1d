/*
 * Downloads a site file over HttpURLConnection with the WebView's user agent and cookies, and
 * stores it in the shared Downloads collection. Market ZIP paths are handled more strictly: 401
 * becomes a sign-in redirect, 403 becomes a paused message, redirects are followed only to the
 * login page, and the body must be application/zip with a ZIP signature. Other files must be sent
 * as a Content-Disposition attachment. The file is written as a pending MediaStore row that is
 * published only after a complete copy and deleted on any failure.
 */
package top.evvorix.app;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SiteDownloads {
    /**
     * Outcome of save, with one of redirect, fileName or message set: a page to load, the name of
     * the saved file, or a string resource to show.
     */
    static final class Result {
        final Uri redirect;
        final String fileName;
        final int message;
        Result(Uri redirect, String fileName, int message) {
            this.redirect = redirect; this.fileName = fileName; this.message = message;
        }
    }

    /**
     * Matched against the whole encoded path, and group 1 is the item segment;
     * /market/abc/download/ gives "abc", and /api/v1/skins/42/download gives "42".
     */
    private static final Pattern MARKET_ZIP = Pattern.compile(
            "/(?:market|api/v1/skins)/([^/]+)/download/?", Pattern.CASE_INSENSITIVE);
    // Other site paths that serve file downloads.
    private static final Pattern KNOWN_FILES = Pattern.compile(
            "/(?:downloads/evvorix-android\\.apk"
                    + "|market/submissions/[0-9]+/files/package"
                    + "|(?:admin/)?market/feedback/[0-9]+/attachment"
                    + "|(?:account|admin)/commissions/[0-9]+/(?:download|attachment/[^/]+)"
                    + "|(?:tools/format/font|designs/colorkit/recolor)/download/[^/]+)/?",
            Pattern.CASE_INSENSITIVE);
    /**
     * Captures the RFC 5987 filename* value up to the next semicolon and skips the language tag;
     * attachment; filename*=UTF-8''caf%C3%A9.zip yields caf%C3%A9.zip, which fileName decodes to
     * café.zip.
     */
    private static final Pattern UTF8_NAME = Pattern.compile(
            "(?:^|;)\\s*filename\\*=UTF-8'[^']*'([^;]+)", Pattern.CASE_INSENSITIVE);

    private SiteDownloads() { }

    static boolean isMarketZip(Uri uri) {
        String path = uri.getEncodedPath();
        return path != null && MARKET_ZIP.matcher(path).matches();
    }

    static boolean isKnownFile(Uri uri) {
        String path = uri.getEncodedPath();
        // Market ZIP paths also count as known files, so routeNavigation downloads them too.
        return isMarketZip(uri) || path != null && KNOWN_FILES.matcher(path).matches();
    }

    static Uri marketDetail(Uri downloadUri) {
        String path = downloadUri.getEncodedPath();
        if (path == null) return null;
        Matcher matcher = MARKET_ZIP.matcher(path);
        return matcher.matches() ? downloadUri.buildUpon()
                .encodedPath("/market/" + matcher.group(1)).clearQuery().fragment(null).build() : null;
    }

    static Result save(Context context, Uri uri, String userAgent) throws IOException {
        // The origin is checked again here, so a caller can never fetch from another host.
        if (!MainActivity.isSite(uri)) throw new IOException("Download is outside the site origin");
        boolean zip = isMarketZip(uri);
        URL url = new URL(uri.toString());
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // Redirects are not followed automatically, so that each Location target can be
            // checked against the site origin below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // ZIP is checked as a binary stream before it is published.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("User-Agent", userAgent);
            CookieManager cookies = CookieManager.getInstance();
            String cookie = cookies.getCookie(uri.toString());
            if (cookie != null) connection.setRequestProperty("Cookie", cookie);
            // getResponseCode sends the request; any Set-Cookie headers in the reply are stored in
            // the WebView's cookie jar so its session stays in step.
            int status = connection.getResponseCode();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                    for (String value : header.getValue()) cookies.setCookie(uri.toString(), value);
                }
            }
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED && zip) {
                return new Result(MainActivity.signInFor(uri), null, 0);
            }
            if (status == HttpURLConnection.HTTP_FORBIDDEN && zip) {
                return new Result(null, null, R.string.download_paused);
            }
            if (status == HttpURLConnection.HTTP_MOVED_PERM || status == HttpURLConnection.HTTP_MOVED_TEMP
                    || status == HttpURLConnection.HTTP_SEE_OTHER || status == 307 || status == 308) {
                String location = connection.getHeaderField("Location");
                if (location != null) {
                    // Location is resolved against the request URL. An off-site target, or a
                    // non-login target for a ZIP, falls through and fails the 200 check below.
                    Uri redirected = Uri.parse(new URL(url, location).toString());
                    // Market ZIP redirects are only followed to the sign-in page.
                    if (MainActivity.isSite(redirected) && (!zip
                            || "/account/login".equalsIgnoreCase(redirected.getPath()))) {
                        return new Result(redirected, null, 0);
                    }
                }
            }
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Download returned HTTP " + status);
            }
            String disposition = connection.getHeaderField("Content-Disposition");
            String contentType = connection.getContentType();
            // The MIME type is the content type with its parameters removed, lowercased;
            // "Application/Zip; x=1" becomes application/zip, and a missing header counts as
            // application/octet-stream.
            String mime = contentType == null ? "application/octet-stream"
                    : contentType.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
            // HTML responses are always refused, ZIP downloads must be application/zip, and every
            // other file needs a disposition of type attachment.
            if ("text/html".equals(mime) || "application/xhtml+xml".equals(mime)
                    || (zip && !"application/zip".equals(mime))
                    || (!zip && (disposition == null
                    || !"attachment".equalsIgnoreCase(disposition.split(";", 2)[0].trim())))) {
                throw new IOException("Expected a downloadable file");
            }
            String name = fileName(uri, disposition, mime);
            try (BufferedInputStream input = new BufferedInputStream(connection.getInputStream())) {
                // The ZIP signature is checked before the MediaStore row is created, so a wrong
                // body never leaves an entry behind.
                if (zip) verifyZip(input);
                saveToDownloads(context.getContentResolver(), input, name, mime,
                        connection.getContentLengthLong());
            }
            return new Result(null, name, 0);
        } finally {
            connection.disconnect();
        }
    }

    private static String fileName(Uri uri, String disposition, String mime) {
        // An RFC 5987 filename* value is preferred; otherwise URLUtil guesses a name from the URL,
        // the disposition and the MIME type.
        Matcher utf8 = UTF8_NAME.matcher(disposition == null ? "" : disposition);
        String result;
        if (utf8.find()) {
            result = Uri.decode(utf8.group(1).trim());
        } else {
            result = URLUtil.guessFileName(uri.toString(), disposition, mime);
        }
        // Replace control characters and path separators.
        return result.replaceAll("[\\p{Cc}/\\\\]", "_");
    }

    /**
     * Marks the stream, reads four bytes and resets, so the signature bytes are still written to
     * the file. It accepts PK\3\4, a local file header, or PK\5\6, the end record of an empty
     * archive. read returns -1 at end of stream, so a body shorter than four bytes fails.
     */
    private static void verifyZip(BufferedInputStream input) throws IOException {
        input.mark(4);
        int b0 = input.read(), b1 = input.read(), b2 = input.read(), b3 = input.read();
        boolean zipHeader = b0 == 'P' && b1 == 'K'
                && ((b2 == 3 && b3 == 4) || (b2 == 5 && b3 == 6));
        if (!zipHeader) throw new IOException("Downloaded response does not have a ZIP header");
        input.reset();
    }

    private static void saveToDownloads(ContentResolver resolver, InputStream input, String name,
            String mime, long length) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Downloads.DISPLAY_NAME, name);
        values.put(MediaStore.Downloads.MIME_TYPE, mime);
        values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
        // IS_PENDING keeps the new row hidden from other apps until it is set back to 0 after the
        // copy.
        values.put(MediaStore.Downloads.IS_PENDING, 1);
        Uri target = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        if (target == null) throw new IOException("Could not create a file in Downloads");
        boolean published = false;
        try {
            try (OutputStream output = resolver.openOutputStream(target)) {
                if (output == null) throw new IOException("Could not open the file in Downloads");
                byte[] buffer = new byte[65536];
                long copied = 0;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    copied += read;
                }
                // When the server gave a length, a shorter or longer body counts as a failed
                // download.
                if (length >= 0 && copied != length) {
                    throw new IOException("Downloaded file is incomplete");
                }
            }
            ContentValues publishedRow = new ContentValues();
            publishedRow.put(MediaStore.Downloads.IS_PENDING, 0);
            // Publishing succeeds only if the update changes exactly one row.
            published = resolver.update(target, publishedRow, null, null) == 1;
            if (!published) throw new IOException("Could not publish the file in Downloads");
        } finally {
            // Any failure, including an exception thrown during the copy, deletes the pending row.
            if (!published) resolver.delete(target, null, null);
        }
    }
}
