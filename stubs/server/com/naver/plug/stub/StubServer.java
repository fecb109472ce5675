// Stand-in for the SDK's server side (community, lounge and streaming API, sign-in service): StubServer of the stub server.
package com.naver.plug.stub;

import com.google.gson.Gson;
import com.naver.plug.core.api.Response;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the SDK's server side: the community ("cafe") API, the lounge API, the streaming API
 * (routes in StreamingRoutes) and the sign-in service. An in-process HTTP server on 127.0.0.1 with a
 * free port, holding an in-memory store seeded from stub-data.json on the class path.
 * Answers are JSON; a failure is an HTTP 4xx with {"success":false,"message":...}.
 */
public class StubServer {
    static final Gson GSON = new Gson();

    /**
     * Answers one call; the returned object is written as JSON (a Response gets success=true).
     */
    public interface Handler {
        Object handle(Call call) throws IOException;
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, Pattern pattern, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.handler = handler;
        }
    }

    private final HttpServer http;
    private final Store store;
    private final List<Route> routes = new ArrayList<>();
    /** session token -> user id */
    private final Map<String, String> sessions = new HashMap<>();

    private StubServer(Store store) throws IOException {
        this.store = store;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One dispatcher thread: calls run one at a time, so the store needs no locking.
        http.createContext("/", this::dispatch);
        route("POST", "/auth/signin", this::signIn);
        route("POST", "/auth/signout", c -> {
            sessions.remove(c.token);
            return new Response();
        });
        CafeRoutes.register(this);
        LoungeRoutes.register(this);
        StreamingRoutes.register(this);
    }

    public static StubServer start() {
        try {
            StubServer server = new StubServer(readJson("stub-data.json", Store.class));
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Base URL, e.g. http://127.0.0.1:PORT (no trailing slash). */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public Store store() {
        return store;
    }

    /**
     * Adds an endpoint. pathRegex must match the whole path; its groups are Call.group(1..).
     * Routes are tried in the order they were added.
     */
    public void route(String method, String pathRegex, Handler handler) {
        routes.add(new Route(method, Pattern.compile(pathRegex), handler));
    }

    /** Reads a JSON file from the class path (the stubs/server-data folder). */
    public static <T> T readJson(String resource, Class<T> type) {
        InputStream in = StubServer.class.getClassLoader().getResourceAsStream(resource);
        if (in == null) {
            throw new IllegalStateException("missing on the class path: " + resource);
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return GSON.fromJson(reader, type);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sign-in here needs only a user id that exists in the seeded store, with no password or other
     * credential, and answers with a fresh random UUID as the session token. A real sign-in
     * service checks credentials, which this stub does not do.
     */
    private Object signIn(Call c) {
        String userId = c.param("userId");
        if (store.user(userId) == null) {
            throw c.fail(404, "Unknown user: " + userId);
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, userId);
        return store.signIn(userId, token);
    }

    /** Ends the session of the call's token. */
    void endSession(Call c) {
        sessions.remove(c.token);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        int status = 200;
        Object result;
        try {
            Call call = new Call(exchange);
            result = null;
            boolean found = false;
            for (Route route : routes) {
                Matcher m = route.pattern.matcher(call.path);
                if (route.method.equals(call.method) && m.matches()) {
                    call.matcher = m;
                    result = route.handler.handle(call);
                    found = true;
                    break;
                }
            }
            if (!found) {
                throw call.fail(404, "No such endpoint: " + call.method + " " + call.path);
            }
            if (result instanceof Response) {
                ((Response) result).success = true;
            }
        } catch (Failure f) {
            status = f.status;
            Response error = new Response();
            error.message = f.getMessage();
            result = error;
        } catch (RuntimeException e) {
            status = 500;
            Response error = new Response();
            error.message = "Server error: " + e;
            result = error;
        }
        byte[] body = GSON.toJson(result).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Thrown by handlers to answer with an error status and message. */
    public static class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One incoming call: path groups, params (query, form or multipart fields), files, signed-in user. */
    public class Call {
        public final String method;
        public final String path;
        final String token;
        Matcher matcher;
        private final Map<String, String> params = new LinkedHashMap<>();
        private final Map<String, byte[]> files = new LinkedHashMap<>();

        Call(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            parseQuery(exchange.getRequestURI().getRawQuery());
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
            byte[] body = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9));
            } else if (body.length > 0) {
                parseQuery(new String(body, StandardCharsets.UTF_8));
            }
        }

        public String group(int i) {
            return matcher.group(i);
        }

        public int intGroup(int i) {
            return Integer.parseInt(matcher.group(i));
        }

        public String param(String name) {
            return params.get(name);
        }

        public int intParam(String name, int defaultValue) {
            String value = params.get(name);
            try {
                return value == null || value.isEmpty() ? defaultValue : Integer.parseInt(value);
            } catch (NumberFormatException e) {
                throw fail(400, "Not a number: " + name + "=" + value);
            }
        }

        public byte[] file(String name) {
            return files.get(name);
        }

        /** The signed-in user, or null. */
        public String userId() {
            return token == null ? null : sessions.get(token);
        }

        /** The signed-in user; fails with 401 when there is none. */
        public String user() {
            String userId = userId();
            if (userId == null) {
                throw fail(401, "Please sign in first.");
            }
            return userId;
        }

        /** An error to throw: 400 with this message. */
        public Failure fail(String message) {
            return new Failure(400, message);
        }

        public Failure fail(int status, String message) {
            return new Failure(status, message);
        }

        private void parseQuery(String query) throws IOException {
            if (query == null || query.isEmpty()) {
                return;
            }
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                params.put(key, value);
            }
        }

        private void parseMultipart(byte[] body, String boundary) {
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delimiter, 0);
            while (pos >= 0) {
                int start = pos + delimiter.length + 2; // past the delimiter and its CRLF
                int next = indexOf(body, delimiter, start);
                if (next < 0) {
                    break;
                }
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
                if (name.find()) {
                    if (headers.contains("filename=")) {
                        files.put(name.group(1), content);
                    } else {
                        params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                    }
                }
                pos = next;
            }
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
