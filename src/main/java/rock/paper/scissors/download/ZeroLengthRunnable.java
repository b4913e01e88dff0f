/*
 * Prepares a download before any bytes move. It opens the request's URL through the request's
 * connection factory and sorts the status code. It follows up to five 301/302 hops, rewriting
 * request.url as it goes, and reports the first hop and the final URL as ResponseRunnables on the
 * listener's executor. It then works out the total length and whether byte ranges work, and
 * presizes a missing destination file. It ends with onConnectionCompleted, or with
 * onConnectionError carrying a numeric code: 1 empty URL, 9 no connection, 2 for 404, 15 for 403,
 * 10 for anything thrown.
 */
package rock.paper.scissors.download;

import android.text.TextUtils;

import com.solvoza.mod.lib.ndownload.DownloadTask;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public final class ZeroLengthRunnable implements Runnable {

    /**
     * Shared with the caller and changed by run: url is replaced on each redirect, and headers is
     * created if null.
     */
    public final DownloadRequest request;
    /**
     * Receives every outcome callback; run also uses its executor, its request for logging, and
     * writes the final URL into its entry.
     */
    public final DownloadTask listener;
    /**
     * Copied once in the constructor, so a later change to request.connectionFactory is not seen
     * by this runnable.
     */
    public final ConnectionFactory connector;

    public ZeroLengthRunnable(DownloadRequest request, DownloadTask listener) {
        this.request = request;
        this.listener = listener;
        this.connector = request.connectionFactory;
    }

    /**
     * Sends a HEAD for the first two bytes straight through URL.openConnection rather than the
     * factory, so the request's headers are not applied. Only a 206 reply counts as support; any
     * IOException is printed and yields false.
     */
    public final boolean supportsRange(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("HEAD");
            conn.addRequestProperty("Accept-Ranges", "bytes");
            conn.setRequestProperty("Range", "bytes=0-1");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            return conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return false;
    }

    @Override
    public final void run() {
        // A null or empty URL fails with code 1 before any connection is opened.
        if (TextUtils.isEmpty(request.getRedirectedUrl())) {
            listener.onConnectionError(1, null);
            return;
        }
        HttpURLConnection connection = null;
        try {
            // Headers are made non-null before each openConnection, here and again at every
            // redirect hop.
            if (request.headers == null) {
                request.headers = new HashMap<>();
            }
            connection = connector.openConnection(request.getRedirectedUrl(), -1, -1);
            if (connection == null) {
                listener.onConnectionError(9, null);
                return;
            }
            String redirectUrl = "";
            int responseCode = connection.getResponseCode();
            boolean needRedirect;
            // Only 301 and 302 start redirects. Any status not listed, for example 500 or 307,
            // falls to default and is treated like 200.
            switch (responseCode) {
            case HttpURLConnection.HTTP_OK:
                needRedirect = false;
                break;
            case HttpURLConnection.HTTP_MOVED_PERM:
            case HttpURLConnection.HTTP_MOVED_TEMP:
                needRedirect = true;
                break;
            case HttpURLConnection.HTTP_NOT_FOUND:
                listener.onConnectionError(2, null);
                return;
            case HttpURLConnection.HTTP_FORBIDDEN:
                StringBuilder errorMessage = new StringBuilder();
                // A reply without a body has no error stream, and gives an empty message.
                InputStream error = connection.getErrorStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        error != null ? error : new ByteArrayInputStream(new byte[0])));
                String line;
                // Lines are joined with no separator, so a two-line body "a" / "b" becomes "ab".
                while ((line = reader.readLine()) != null) {
                    errorMessage.append(line);
                }
                reader.close();
                listener.onConnectionError(15,
                        new Exception(errorMessage.toString()));
                return;
            default:
                needRedirect = false;
            }
            int redirectionCount = 0;
            // Six redirect replies in a row throw: the initial 302 plus five reopened 302s push
            // the count to 6, and the error ends as code 10. Five redirects followed by a 200
            // pass.
            while (needRedirect) {
                /*
                 * 1、通知上层这里的重定向
                 * 2、新的URL储存到任务中
                 */
                if (redirectionCount == 0) {
                    // The "redirecting" callback fires only on the first hop, before request.url is
                    // overwritten.
                    DownloadLog.d(listener.request, "onUrlRedirecting-> " + request.url);
                    // This event carries the request with type 1; the final-URL event below
                    // carries the URL string with type 0.
                    listener.executor.execute(
                            new ResponseRunnable(listener, connection, request, 1));
                }
                redirectUrl = connection.getHeaderField("Location");
                // The next openConnection call reads request.url, so this is what moves the request
                // to the new location.
                request.url = redirectUrl;

                // The old connection is closed before the next one opens, so only one is held at a
                // time.
                connection.disconnect();

                if (request.headers == null) {
                    request.headers = new HashMap<>();
                }
                connection = connector.openConnection(request.getRedirectedUrl(), -1, -1);
                responseCode = connection.getResponseCode();

                /*
                 * 限制重定向次数
                 */
                if (++redirectionCount > 5) {
                    throw new HttpStatusException("Redirect over 5 times with this " + redirectUrl);
                }
                needRedirect = responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                        || responseCode == HttpURLConnection.HTTP_MOVED_PERM;
            }
            // redirectUrl is non-empty only after at least one hop. Writing it into the entry
            // makes later steps use the final address.
            if (!TextUtils.isEmpty(redirectUrl)) {
                DownloadLog.d(listener.request, "onUrlRedirected-> " + redirectUrl);
                listener.entry.url = redirectUrl;
                listener.executor.execute(
                        new ResponseRunnable(listener, connection, redirectUrl, 0));
            }
            /*
             * 1、获取总数据
             * 2、判断是否支持断点续传
             */
            long contentLength = connection.getContentLength();

            // getContentLength returns an int and gives -1 when the header is missing or too
            // large. Parsing the header as a long recovers sizes such as 3000000000; a malformed
            // value throws and ends as code 10.
            if (contentLength == -1) {
                String contentLengthString = connection.getHeaderField("content-length");
                if (contentLengthString != null) {
                    long length = Long.parseLong(contentLengthString);
                    if (length != -1) {
                        contentLength = length;
                    }
                }
            }

            boolean isSupportRanges = false;
            String header = connection.getHeaderField("Accept-Ranges");
            // The comparison is exact and case-sensitive, so "Bytes" or a missing header triggers
            // the HEAD probe instead.
            if (!"bytes".equals(header)) {
                isSupportRanges = supportsRange(TextUtils.isEmpty(redirectUrl) ? request.getRedirectedUrl() : redirectUrl);
            } else {
                isSupportRanges = true;
            }

            File file = new File(request.destinationPath + request.fileName);
            // An existing file is left untouched, keeping its current length. If the parent
            // directory can't be made, no file is created, but completion is still reported.
            if (!file.exists()) {
                File parentFile = file.getParentFile();
                if (parentFile != null && (parentFile.exists() || parentFile.mkdirs())) {
                    // A reply without a length (-1) throws here and ends as error 10, as the
                    // blocks start only once every zip's length is known.
                    try (RandomAccessFile accessFile = new RandomAccessFile(file, "rw")) {
                        accessFile.setLength(contentLength);
                    }
                }
            }
            // contentLength can still be -1 here when neither source gave a length.
            listener.onConnectionCompleted(contentLength, isSupportRanges);
        } catch (Throwable e) {
            // Errors that are not Exceptions, such as OutOfMemoryError, are wrapped in an
            // IllegalStateException holding only their message, so the callback always gets an
            // Exception.
            if (e instanceof Exception) {
                listener.onConnectionError(10, (Exception) e);
            } else {
                listener.onConnectionError(10,
                        new IllegalStateException(e.getLocalizedMessage()));
            }
        } finally {
            // This also closes the final connection after a redirect, which was handed to the
            // ResponseRunnable above.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
