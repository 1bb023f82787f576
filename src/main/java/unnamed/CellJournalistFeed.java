package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The photos and videos sent in by viewers ("cj" feed config): a JSON array of CellJournalistItem
 * objects at the feed's URL, e.g. feedServerUrl + /media/cj.json for
 * {"type": "cj", "path": "/media/cj.json", "upload": true, "uploadPath": "/media/cj/uploads"}.
 * An upload POSTs to feedServerUrl + uploadPath one JSON object
 * {"title", "description", "email", "contentType", "image" (the media bytes, Base64)}; the
 * server answers {"success": true, "id": N}.
 */
public class CellJournalistFeed extends JournalistFeed {

    /** Told on the main thread when an upload ends: null on success, else the message to show. */
    public interface UploadCallback {
        void onUploadComplete(String errorMessage);
    }

    private final String uploadUrl;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public CellJournalistFeed(PushMessage feed) {
        super(feedUrl(feed));
        uploadUrl = FeedClient.url(PushMessageUtils.getString(feed, "uploadPath"));
    }

    @Override
    protected MediaItem parseItem(JSONObject json) {
        return new CellJournalistItem(json);
    }

    /** Sends the media on a background thread; the callback gets the result. */
    public void upload(final String title, final String description, final String email, final String contentType,
                       final byte[] media, final UploadCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error;
                try {
                    JSONObject body = new JSONObject();
                    body.put("title", title);
                    body.put("description", description);
                    body.put("email", email);
                    body.put("contentType", contentType);
                    body.put("image", Base64.encodeToString(media, Base64.NO_WRAP));
                    HttpURLConnection connection = (HttpURLConnection) new URL(uploadUrl).openConnection();
                    try {
                        int code = FeedClient.post(connection, body);
                        error = code / 100 == 2 ? null : "HTTP " + code;
                    } finally {
                        connection.disconnect();
                    }
                } catch (IOException | JSONException e) {
                    error = e.getMessage();
                }
                final String result = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onUploadComplete(result);
                    }
                });
            }
        }, "CellJournalistUpload").start();
    }
}
