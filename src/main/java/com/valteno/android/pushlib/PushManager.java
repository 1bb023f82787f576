package com.valteno.android.pushlib;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.AppConfig;
import unnamed.PlistLoader;
import unnamed.PrefsStore;
import unnamed.PushMessage;
import unnamed.ResponseArray;
import unnamed.SyncManager;

/**
 * Client of the push server. The server keeps, for each device, its registration (the alert
 * types it gets), its alert subscriptions and its lightning subscription, on these paths under
 * the config's feedServerUrl:
 * <pre>
 *   /push/devices/&lt;device&gt;.json                 {"device":"&lt;device&gt;","types":["TOR","SVR",...]}
 *   /push/devices/&lt;device&gt;/alerts/&lt;KEY&gt;.json     {"alert":"&lt;KEY&gt;"}   (PUT subscribes, DELETE unsubscribes)
 *   /push/devices/&lt;device&gt;/lightning.json       {"minZoom":5,"maxZoom":12}
 *   /push/messages/&lt;id&gt;.json                    {"id":7,"message":"..."}
 * </pre>
 * A GET answering 404 means "none": the callback gets a null message and no exception. Callbacks
 * run on the main thread.
 */
public class PushManager {

    /**
     * Answer of a push server request: the message read (null when there is none) or the error.
     */
    public interface PushCallback {
        void onComplete(PushMessage message, IOException exception);
    }

    private static PushManager instance;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private List<String> subscribedAlerts;
    private List<String> alertTypes;

    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    // region Registration

    /**
     * Reads this device's registration; a device not yet known is registered with no alert types.
     */
    public void getRegistration(final PushCallback callback) {
        run(new Request() {
            @Override
            public JSONObject send() throws IOException, JSONException {
                JSONObject registration = http("GET", devicePath() + ".json", null);
                if (registration == null) {
                    registration = new JSONObject().put("device", getDeviceId()).put("types", new JSONArray());
                    http("PUT", devicePath() + ".json", registration);
                }
                keepTypes(registration.getJSONArray("types"));
                return registration;
            }
        }, callback);
    }

    /**
     * Replaces the alert types of this device's registration by the whole list given.
     */
    public void updateAlertTypes(ResponseArray types, final PushCallback callback) {
        final JSONArray typesJson = new JSONArray(types);
        final List<String> changed = ResponseArray.toStringList(types);
        final List<String> before = subscribedAlerts;
        if (before != null) {
            for (String type : before) {
                if (!changed.remove(type)) {
                    changed.add(type);
                }
            }
        }
        SyncManager.getInstance().startSync(changed);
        run(new Request() {
            @Override
            public JSONObject send() throws IOException, JSONException {
                JSONObject registration = new JSONObject().put("device", getDeviceId()).put("types", typesJson);
                http("PUT", devicePath() + ".json", registration);
                keepTypes(typesJson);
                return registration;
            }
        }, new PushCallback() {
            @Override
            public void onComplete(PushMessage message, IOException exception) {
                SyncManager.getInstance().endSync(changed);
                callback.onComplete(message, exception);
            }
        });
    }

    /**
     * The alert types of the registration last read or written, or null before any.
     */
    public List<String> getSubscribedAlerts() {
        return subscribedAlerts;
    }

    /**
     * Every alert type the push service offers: the alerts of the bundled alert-type list.
     */
    public List<String> getAlertTypes() {
        if (alertTypes == null) {
            List<String> types = new ArrayList<String>();
            List<Map<String, Object>> groups = (List<Map<String, Object>>) PlistLoader.load("plist/WDTAlertTypes.mp3").get("alertList");
            for (Map<String, Object> group : groups) {
                types.addAll((List<String>) group.get("alerts"));
            }
            alertTypes = types;
        }
        return alertTypes;
    }

    /**
     * The device id the server knows this device by, or null before it was registered.
     */
    public String getRegisteredDevice() {
        return PrefsStore.getString("pushDeviceId");
    }

    /**
     * The token Google's push service gave this device; null when none was handed over.
     */
    public String getPushToken() {
        return PrefsStore.getString("pushToken");
    }

    // endregion

    // region Subscriptions

    public void getAlertSubscription(String alertKey, PushCallback callback) {
        get(devicePath() + "/alerts/" + alertKey + ".json", callback);
    }

    public void subscribeAlert(final String alertKey, PushCallback callback) {
        try {
            put(devicePath() + "/alerts/" + alertKey + ".json", new JSONObject().put("alert", alertKey), callback);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void unsubscribeAlert(String alertKey, PushCallback callback) {
        delete(devicePath() + "/alerts/" + alertKey + ".json", callback);
    }

    public void getLightningSubscription(PushCallback callback) {
        get(devicePath() + "/lightning.json", callback);
    }

    public void subscribeLightning(Integer minZoom, Integer maxZoom, PushCallback callback) {
        try {
            put(devicePath() + "/lightning.json", new JSONObject().put("minZoom", minZoom).put("maxZoom", maxZoom), callback);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void unsubscribeLightning(PushCallback callback) {
        delete(devicePath() + "/lightning.json", callback);
    }

    /**
     * Reads the text of a pushed message by its id.
     */
    public void requestMessage(String messageId, PushCallback callback) {
        get("/push/messages/" + messageId + ".json", callback);
    }

    // endregion

    // region Requests

    private interface Request {
        JSONObject send() throws IOException, JSONException;
    }

    private void get(final String path, PushCallback callback) {
        run(new Request() {
            @Override
            public JSONObject send() throws IOException, JSONException {
                return http("GET", path, null);
            }
        }, callback);
    }

    private void put(final String path, final JSONObject body, PushCallback callback) {
        run(new Request() {
            @Override
            public JSONObject send() throws IOException, JSONException {
                http("PUT", path, body);
                return body;
            }
        }, callback);
    }

    private void delete(final String path, PushCallback callback) {
        run(new Request() {
            @Override
            public JSONObject send() throws IOException, JSONException {
                http("DELETE", path, null);
                return null;
            }
        }, callback);
    }

    /**
     * Sends the request on the background thread and answers on the main thread.
     */
    private void run(final Request request, final PushCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                PushMessage message = null;
                IOException exception = null;
                try {
                    JSONObject json = request.send();
                    message = json != null ? new PushMessage(json) : null;
                } catch (IOException e) {
                    exception = e;
                } catch (JSONException e) {
                    exception = new IOException(e);
                }
                final PushMessage result = message;
                final IOException error = exception;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onComplete(result, error);
                        }
                    }
                });
            }
        });
    }

    /**
     * One HTTP exchange; answers the JSON body, or null for an empty body or a 404.
     */
    private static JSONObject http(String method, String path, JSONObject body) throws IOException, JSONException {
        URL url = new URL(AppConfig.getInstance().getString("feedServerUrl") + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                OutputStream out = connection.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
            }
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                return null;
            }
            if (code >= 300) {
                throw new IOException("push server answered " + code + " for " + method + " " + path);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            String text = bytes.toString("UTF-8").trim();
            return text.length() > 0 ? new JSONObject(text) : null;
        } finally {
            connection.disconnect();
        }
    }

    // endregion

    private void keepTypes(JSONArray types) throws JSONException {
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < types.length(); i++) {
            list.add(types.getString(i));
        }
        subscribedAlerts = list;
    }

    /**
     * The device id, made once and kept in the preferences.
     */
    private static synchronized String getDeviceId() {
        String deviceId = PrefsStore.getString("pushDeviceId");
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            PrefsStore.putString(deviceId, "pushDeviceId");
            PrefsStore.save();
        }
        return deviceId;
    }

    private static String devicePath() {
        return "/push/devices/" + getDeviceId();
    }
}
