package com.weldenor.aladdincore.redis;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.weldenor.aladdincore.event.AladdinEventBus;
import com.weldenor.aladdincore.redis.message.RedisConnectedMessage;
import com.weldenor.aladdincore.redis.message.RedisDeleteMessage;
import com.weldenor.aladdincore.redis.message.RedisResetMessage;
import com.weldenor.aladdincore.redis.message.RedisSetMessage;
import com.weldenor.aladdincore.redis.message.RedisSubscribeMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The gateway's Redis, reached over HTTP through webdis: a command is a URL "/COMMAND/arg/..." with
 * a JSON reply {"COMMAND": result}, a subscription is one long chunked reply of such objects. The
 * URLs given to init are command prefixes to which the URL-encoded arguments are appended; a Lua
 * script goes as "/EVAL/script/0" to the host of the get-value URL (also long scripts go in the URL).
 *
 * Requests run one after another on a background thread; every RedisListener callback and every
 * event is delivered on the main thread.
 */
public class RedisConnection implements RedisInterface {

    private static final String TAG = "RedisConnection";

    // Subscriptions: state changes (event 11), set/del keyspace notifications of device and scene
    // meta keys (events 14 and 13), factory reset requests (event 17). webdis takes one pattern per
    // connection.
    private static final String STATE_PATTERN = "device:*:state:*";
    private static final String KEYSPACE_PREFIX = "__keyspace@0__:";
    private static final String DEVICE_META_PATTERN = KEYSPACE_PREFIX + "device:*:meta:*";
    private static final String SCENE_META_PATTERN = KEYSPACE_PREFIX + "scene:*:meta:*";
    private static final String RESET_CHANNEL = "stb:reset";
    // Deleting this meta key deletes the device or scene.
    private static final String DEVICE_DELETE_FIELD = "class";
    private static final String SCENE_DELETE_FIELD = "name";

    private static final int RECONNECT_DELAY = 2000;
    private static final int TIMEOUT = 10000;

    private static RedisConnection instance;

    private final String subscribeUrl;
    private final String publishCommandUrl;
    private final String publishSceneUrl;
    private final String setValueUrl;
    private final String getValueUrl;
    private final String publishRunAppUrl;

    private final ExecutorService requests = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Subscription> subscriptions = new ArrayList<>();
    private RedisListener listener;

    private RedisConnection(String subscribeUrl, String publishCommandUrl, String publishSceneUrl,
                            String setValueUrl, String getValueUrl, String publishRunAppUrl) {
        this.subscribeUrl = subscribeUrl;
        this.publishCommandUrl = publishCommandUrl;
        this.publishSceneUrl = publishSceneUrl;
        this.setValueUrl = setValueUrl;
        this.getValueUrl = getValueUrl;
        this.publishRunAppUrl = publishRunAppUrl;
    }

    /**
     * A second init replaces the connection; the subscriptions of the previous one are closed.
     */
    public static synchronized void init(String subscribeUrl, String publishCommandUrl, String publishSceneUrl,
                                         String setValueUrl, String getValueUrl, String publishRunAppUrl) {
        if (instance != null) {
            instance.close();
        }
        instance = new RedisConnection(subscribeUrl, publishCommandUrl, publishSceneUrl, setValueUrl,
                getValueUrl, publishRunAppUrl);
    }

    public static synchronized RedisConnection getInstance() {
        return instance;
    }

    /**
     * The listener of executeScript(String) and getField(String).
     */
    public void setListener(RedisListener listener) {
        this.listener = listener;
    }

    /**
     * Opens the subscriptions in the background. Each confirmed subscription sends event 12, and a
     * dropped one is opened again (and confirmed again).
     */
    public synchronized void connect() {
        if (!subscriptions.isEmpty()) {
            return;
        }
        for (String pattern : new String[]{STATE_PATTERN, DEVICE_META_PATTERN, SCENE_META_PATTERN, RESET_CHANNEL}) {
            Subscription subscription = new Subscription(pattern);
            subscriptions.add(subscription);
            subscription.start();
        }
    }

    private synchronized void close() {
        for (Subscription subscription : subscriptions) {
            subscription.close();
        }
        requests.shutdownNow();
    }

    public void executeScript(String script) {
        executeScript(script, listener);
    }

    @Override
    public void executeScript(final String script, final RedisListener scriptListener) {
        requests.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(getValueUrl);
                    Object result = request(new URL(url.getProtocol(), url.getHost(), url.getPort(),
                            "/EVAL/" + encode(script) + "/0"), "EVAL");
                    final List<LUAResponse> responses = parseLuaResult(result);
                    deliver(new Runnable() {
                        @Override
                        public void run() {
                            if (scriptListener != null)
                                scriptListener.scriptExecuted(responses, script);
                        }
                    });
                } catch (final Exception e) {
                    deliver(new Runnable() {
                        @Override
                        public void run() {
                            if (scriptListener != null)
                                scriptListener.scriptError(e, script);
                        }
                    });
                }
            }
        });
    }

    /**
     * Reads a key; a missing key gives the value null.
     */
    public void getField(final String key) {
        final RedisListener valueListener = listener;
        requests.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Object result = request(new URL(getValueUrl + encode(key)), "GET");
                    final String value = result == JSONObject.NULL ? null : result.toString();
                    deliver(new Runnable() {
                        @Override
                        public void run() {
                            if (valueListener != null)
                                valueListener.gotValue(value, key);
                        }
                    });
                } catch (final Exception e) {
                    deliver(new Runnable() {
                        @Override
                        public void run() {
                            if (valueListener != null)
                                valueListener.gotValueError(e, key);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void setField(String key, String value) {
        send(setValueUrl + encode(key) + "/" + encode(value), "SET");
    }

    /**
     * Payload: the scene ID.
     */
    @Override
    public void activateScene(String sceneID) {
        send(publishSceneUrl + encode(sceneID), "PUBLISH");
    }

    /**
     * Payload: {"id": device ID, "app": app ID}.
     */
    @Override
    public void runApp(String deviceID, String appID) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("id", deviceID);
            payload.put("app", appID);
            send(publishRunAppUrl + encode(payload.toString()), "PUBLISH");
        } catch (JSONException e) {
            Log.e(TAG, "runApp", e);
        }
    }

    /**
     * An empty app ID stops the running app.
     */
    @Override
    public void stopApps(String deviceID) {
        runApp(deviceID, "");
    }

    /**
     * Payload: {"id": device ID, "command": command}.
     */
    @Override
    public void sendCommand(String deviceID, String command) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("id", deviceID);
            payload.put("command", command);
            send(publishCommandUrl + encode(payload.toString()), "PUBLISH");
        } catch (JSONException e) {
            Log.e(TAG, "sendCommand", e);
        }
    }

    /**
     * A request whose reply nobody waits for; failures are logged.
     */
    private void send(final String url, final String command) {
        requests.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    request(new URL(url), command);
                } catch (Exception e) {
                    Log.e(TAG, "Request failed: " + url, e);
                }
            }
        });
    }

    private void deliver(Runnable callback) {
        mainHandler.post(callback);
    }

    /**
     * The bus delivers on the main thread.
     */
    private static void sendEvent(int eventId, Serializable message) {
        Bundle b = new Bundle();
        b.putSerializable("EXTRA_BUNDLED_MESSAGE", message);
        AladdinEventBus.send(eventId, b);
    }

    /**
     * GET of the URL, and the result under the command's name in the JSON reply. webdis reports a
     * Redis error as [false, "message"].
     */
    private static Object request(URL url, String command) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // a new connection for each request
            connection.setRequestProperty("Connection", "close");
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " for " + command);
            }
            JSONObject reply = new JSONObject(readAll(connection.getInputStream()));
            Object result = reply.get(command);
            if (result instanceof JSONArray && ((JSONArray) result).length() == 2
                    && Boolean.FALSE.equals(((JSONArray) result).opt(0))) {
                throw new IOException(command + ": " + ((JSONArray) result).optString(1));
            }
            return result;
        } finally {
            connection.disconnect();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }

    /**
     * The scripts return one flat list of field/value pairs; each "id" field starts the next item.
     */
    private static List<LUAResponse> parseLuaResult(Object result) throws JSONException {
        List<LUAResponse> responses = new ArrayList<>();
        if (!(result instanceof JSONArray)) {
            return responses;
        }
        JSONArray list = (JSONArray) result;
        LUAResponse current = null;
        for (int i = 0; i + 1 < list.length(); i += 2) {
            String field = list.getString(i);
            String value = list.isNull(i + 1) ? null : list.getString(i + 1);
            if ("id".equals(field) || current == null) {
                current = new LUAResponse();
                responses.add(current);
            }
            current.put(field, value);
        }
        return responses;
    }

    /**
     * webdis takes arguments URL-encoded; a "." is encoded too, since webdis reads a ".ext" at the
     * end of a URL as the reply format.
     */
    private static String encode(String argument) {
        try {
            return URLEncoder.encode(argument, "UTF-8").replace(".", "%2E");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Turns a message of a subscription into its event.
     */
    private void onMessage(String pattern, String channel, String payload) {
        if (STATE_PATTERN.equals(pattern)) {
            // device:<id>:state:<field>
            String[] tokens = channel.split(":");
            sendEvent(11, new RedisSubscribeMessage(tokens[1], tokens[tokens.length - 1], payload));
        } else if (DEVICE_META_PATTERN.equals(pattern) || SCENE_META_PATTERN.equals(pattern)) {
            // __keyspace@0__:<kind>:<id>:meta:<field>, payload "set", "del", ...
            String[] tokens = channel.substring(KEYSPACE_PREFIX.length()).split(":");
            String kind = tokens[0];
            String id = tokens[1];
            String field = tokens[tokens.length - 1];
            String deleteField = "device".equals(kind) ? DEVICE_DELETE_FIELD : SCENE_DELETE_FIELD;
            if ("del".equals(payload) && deleteField.equals(field)) {
                sendEvent(13, new RedisDeleteMessage(kind, id));
            } else if ("set".equals(payload) || "del".equals(payload)) {
                sendEvent(14, new RedisSetMessage(kind, id, field));
            }
        } else if (RESET_CHANNEL.equals(pattern)) {
            sendEvent(17, new RedisResetMessage(payload));
        }
    }

    /**
     * One PSUBSCRIBE connection, opened again after it drops.
     */
    private class Subscription extends Thread {

        private final String pattern;
        private volatile boolean closed;

        Subscription(String pattern) {
            super("redis-subscription " + pattern);
            this.pattern = pattern;
            setDaemon(true);
        }

        @Override
        public void run() {
            while (!closed) {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(subscribeUrl + encode(pattern)).openConnection();
                    connection.setConnectTimeout(TIMEOUT);
                    connection.setReadTimeout(0);
                    read(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                } catch (IOException | JSONException e) {
                    if (!closed)
                        Log.w(TAG, "Subscription " + pattern + " dropped: " + e);
                } finally {
                    if (connection != null)
                        connection.disconnect();
                }
                try {
                    Thread.sleep(RECONNECT_DELAY);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        /**
         * Splits the stream into its JSON objects: {"PSUBSCRIBE":["psubscribe", pattern, count]}
         * or {"PSUBSCRIBE":["pmessage", pattern, channel, payload]}.
         */
        private void read(Reader reader) throws IOException, JSONException {
            StringBuilder object = new StringBuilder();
            int depth = 0;
            boolean inString = false;
            boolean escaped = false;
            int c;
            while (!closed && (c = reader.read()) != -1) {
                char ch = (char) c;
                if (depth == 0 && ch != '{')
                    continue;
                object.append(ch);
                if (inString) {
                    if (escaped)
                        escaped = false;
                    else if (ch == '\\')
                        escaped = true;
                    else if (ch == '"')
                        inString = false;
                } else if (ch == '"') {
                    inString = true;
                } else if (ch == '{') {
                    depth++;
                } else if (ch == '}' && --depth == 0 && !closed) {
                    JSONArray message = new JSONObject(object.toString()).getJSONArray("PSUBSCRIBE");
                    object.setLength(0);
                    if ("psubscribe".equals(message.getString(0))) {
                        sendEvent(12, new RedisConnectedMessage(message.getString(1)));
                    } else if ("pmessage".equals(message.getString(0))) {
                        onMessage(message.getString(1), message.getString(2),
                                message.isNull(3) ? null : message.getString(3));
                    }
                }
            }
        }

        /**
         * The thread ends at the next message or when the connection drops; closing the stream
         * from here would wait for the reading thread.
         */
        void close() {
            closed = true;
            interrupt();
        }
    }
}
