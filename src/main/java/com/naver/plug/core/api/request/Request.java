/*
 * Builds and runs one HTTP call. The param, file and option setters fill the request, and execute
 * hands the call to a shared daemon thread pool. There call sends it with HttpURLConnection and
 * parses the JSON body with Gson, and deliver runs on the main looper to update the loading view,
 * drop cancelled answers and call the listener. Each execute gets an id from executions, so cancel
 * can drop every earlier run, while static counters track running requests and those showing
 * progress across all instances. One instance can run several times, with its params and files
 * read on each run.
 */
package com.naver.plug.core.api.request;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.plug.cafe.login.LoginHelper;
import com.naver.plug.cafe.ui.tabs.TabManager;
import com.naver.plug.core.api.PlugError;
import com.naver.plug.core.api.Response;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One call of the server API. The path is relative to the settings' API url; GET sends the params
 * in the query, POST as a form (multipart when a file is attached). The answer is parsed as T on a
 * background thread and handed to the listener on the main looper.
 */
public class Request<T extends Response> {
    /**
     * Gson is safe to share between threads, so one instance serves every call.
     */
    private static final Gson GSON = new Gson();
    private static final AtomicInteger RUNNING = new AtomicInteger();
    /** Requests with showProgress still running; the loading view hides when the last one ends. Main thread only. */
    private static int progressRequests;
    /**
     * A cached pool adds a thread per concurrent call and reuses idle ones; daemon threads do not
     * keep the process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "plug-request");
        thread.setDaemon(true);
        return thread;
    });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String method;
    private final String path;
    private final Class<T> type;
    /**
     * Insertion order is kept, so param("a", 1).param("b", "x y") encodes as a=1&b=x+y.
     */
    private final Map<String, Object> params = new LinkedHashMap<>();
    private final Map<String, File> files = new LinkedHashMap<>();
    private boolean showProgress;
    private boolean checkNetwork;
    /**
     * Counts this instance's execute calls, giving ids 1, 2, 3; cancel does not reset it.
     */
    private int executions;
    /**
     * volatile so a cancel from another thread is seen by deliver on the main thread.
     */
    private volatile int cancelledUpTo;
    /**
     * Set only by a delivered success, so a cancelled or failed run keeps the last good answer.
     */
    private T cachedResponse;

    public Request(String method, String path, Class<T> type) {
        this.method = method;
        this.path = path;
        this.type = type;
    }

    /**
     * The path of the call, relative to the API url; read when the request is executed.
     */
    protected String path() {
        return path;
    }

    /**
     * Requests started and not yet delivered (or dropped after cancel).
     */
    public static int runningCount() {
        return RUNNING.get();
    }

    public Request<T> param(String name, Object value) {
        // A null value is skipped, and an earlier value under the same name stays.
        if (value != null) {
            params.put(name, value);
        }
        return this;
    }

    public Request<T> file(String name, File file) {
        files.put(name, file);
        return this;
    }

    public Request<T> showProgress(boolean showProgress) {
        this.showProgress = showProgress;
        return this;
    }

    public Request<T> checkNetworkConnected(boolean checkNetwork) {
        this.checkNetwork = checkNetwork;
        return this;
    }

    /**
     * The last successful answer of this request, or null.
     */
    public T getCachedResponse() {
        return cachedResponse;
    }

    /**
     * Drops the answer of every execution started so far: their listeners are not called.
     */
    public void cancel() {
        // Example: after two executes (ids 1 and 2), cancel sets 2 and both answers are dropped; a
        // third execute gets id 3 and is delivered. Dropped runs still release the loading view
        // and the running count.
        cancelledUpTo = executions;
    }

    public Request<T> execute(Context context, final RequestListener<T> listener) {
        // Falls back to the given context when it has no application context.
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        final int id = ++executions;
        RUNNING.incrementAndGet();
        // Post-increment, so only a request that takes the count from 0 shows the loading view.
        // With two progress requests, the first goes 0 to 1 and shows it, the second goes 1 to 2,
        // and deliver hides it when the count is back at 0.
        if (showProgress && progressRequests++ == 0) {
            TabManager.showLoading();
        }
        // Copied so that a later showProgress(false) on this instance cannot make deliver skip the
        // matching decrement.
        final boolean progress = showProgress;
        if (checkNetwork && !isConnected(appContext)) {
            // The failure is posted rather than called directly, so the listener never runs inside
            // execute and deliver still balances both counters.
            MAIN.post(() -> deliver(id, progress, listener, null, new PlugError(appContext.getString(R.string.network_error))));
            return this;
        }
        // The url and token are read now, on the calling thread, so a token change after execute
        // does not reach this call.
        final String url = GlinkSdk.getSettings().getApiUrl() + path();
        final String token = LoginHelper.getInstance().getToken();
        EXECUTOR.execute(() -> {
            T data = null;
            PlugError error;
            try {
                data = call(url, token);
                // A parsed answer with success false becomes a failure with the server's message.
                error = data.success ? null : new PlugError(data.getErrorMessage());
            } catch (HttpError e) {
                // HttpError is caught ahead of IOException, its superclass, to keep the server's
                // message.
                error = new PlugError(e.getMessage());
            } catch (IOException | JsonParseException e) {
                // Other read faults and unreadable JSON get the generic network text.
                error = new PlugError(appContext.getString(R.string.network_error));
            }
            // A failure hands null data, so onFinally sees exactly one of data and error.
            final T result = error == null ? data : null;
            final PlugError failure = error;
            MAIN.post(() -> deliver(id, progress, listener, result, failure));
        });
        return this;
    }

    private void deliver(int id, boolean progress, RequestListener<T> listener, T data, PlugError error) {
        try {
            // Runs before the cancel check, so dropped runs still lower the progress count.
            if (progress && --progressRequests == 0) {
                TabManager.hideLoading();
            }
            if (id <= cancelledUpTo) {
                return;
            }
            if (error == null) {
                cachedResponse = data;
                listener.onSuccess(data);
            } else {
                listener.onFailure(error);
            }
            // onFinally follows either callback, with data null on failure and error null on
            // success.
            listener.onFinally(data, error);
        } finally {
            // RUNNING stays balanced even when the listener throws or the run was cancelled.
            RUNNING.decrementAndGet();
        }
    }

    private static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null info, which counts as not connected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private T call(String url, String token) throws IOException {
        boolean get = "GET".equals(method);
        String query = encode(params);
        if (get && !query.isEmpty()) {
            // Example: a base of .../list?x=1 with a=1 gives .../list?x=1&a=1; an empty query adds
            // nothing.
            url += (url.contains("?") ? "&" : "?") + query;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            // 10 seconds to connect and 20 to read; a timeout is an IOException and is reported as
            // the network error.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setRequestProperty("Accept", "application/json");
            if (token != null) {
                // Sent only when a token exists.
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (!get) {
                connection.setDoOutput(true);
                byte[] body;
                if (files.isEmpty()) {
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    // Without files, the body is the same a=1&b=x+y text that a GET would put in
                    // the url.
                    body = query.getBytes("UTF-8");
                } else {
                    // nanoTime makes the boundary differ from call to call.
                    String boundary = "plug" + System.nanoTime();
                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    body = multipart(boundary);
                }
                // The whole body is built in memory first, so an attached file is read completely
                // before sending starts.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = connection.getResponseCode();
            // A null error stream reads as empty text.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = in == null ? "" : new String(readAll(in), "UTF-8");
            // The error body is parsed too, so its message can be shown; text that is not JSON
            // makes Gson throw and is reported as the network error.
            T parsed = text.isEmpty() ? null : GSON.fromJson(text, type);
            if (code >= 400) {
                // Example: a 500 with {"message":"denied"} fails with denied; a 404 with an empty
                // body fails with HTTP 404.
                String message = parsed != null && parsed.getErrorMessage() != null
                        ? parsed.getErrorMessage() : "HTTP " + code;
                throw new HttpError(message);
            }
            if (parsed == null) {
                // A success status with no body counts as a network error.
                throw new IOException("empty answer");
            }
            return parsed;
        } finally {
            // disconnect runs on every path, whether the call returns or throws.
            connection.disconnect();
        }
    }

    private byte[] multipart(String boundary) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Each param becomes a text part, its value written through its toString.
        for (Map.Entry<String, Object> e : params.entrySet()) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
                    + "\"\r\n\r\n" + e.getValue() + "\r\n").getBytes("UTF-8"));
        }
        for (Map.Entry<String, File> e : files.entrySet()) {
            // Files go as application/octet-stream under their own file names.
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
                    + "\"; filename=\"" + e.getValue().getName()
                    + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
            try (InputStream in = new FileInputStream(e.getValue())) {
                out.write(readAll(in));
            }
            out.write("\r\n".getBytes("UTF-8"));
        }
        // The boundary followed by -- closes the body.
        out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        return bytes.toByteArray();
    }

    /**
     * An empty map gives an empty string.
     */
    private static String encode(Map<String, Object> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
        }
        return sb.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * An IOException subtype, so call can throw it under its own signature, while execute still
     * tells it apart to show the server's message instead of the generic one.
     */
    private static class HttpError extends IOException {
        HttpError(String message) {
            super(message);
        }
    }
}
