package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.go.abclocal.kfsn.android.weather.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads a weather report to the report feed ("cellJournalistFeed" of the feature's config).
 * It POSTs to the feed server (AppConfig "feedServerUrl") at the feed's "uploadPath", for example
 * /socialweather/reports, one JSON object:
 * {"title", "email", "caption", "postcard" (the PostcardData JSON), "contentType" (of the image),
 * "image" (the image bytes, Base64)}. The server answers {"success":true,"id":N}.
 */
public class FeedUploader {

    /** Told on the main thread when an upload ends: null on success, else the message to show. */
    public interface UploadCallback {
        void onUploadComplete(String errorMessage);
    }

    private final String uploadPath;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean uploading;
    private volatile boolean cancelled;
    private volatile HttpURLConnection connection;
    private String caption;

    public FeedUploader(PushMessage feedInfo) {
        this.uploadPath = PushMessageUtils.getString(feedInfo, "uploadPath");
    }

    public void setUploading(boolean uploading) {
        this.uploading = uploading;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    /** Sends the report on a background thread; the callback gets the result. */
    public void upload(final String title, final String email, final String postcardJson, final String contentType,
                       final byte[] image, final UploadCallback callback) {
        cancelled = false;
        uploading = true;
        final String captionText = caption;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String error = send(title, email, captionText, postcardJson, contentType, image);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        uploading = false;
                        callback.onUploadComplete(error);
                    }
                });
            }
        }, "FeedUploader").start();
    }

    /** Stops the upload under way; its callback then tells that it was cancelled. */
    public void cancel() {
        cancelled = true;
        HttpURLConnection conn = connection;
        if (conn != null) {
            conn.disconnect();
        }
    }

    private String send(String title, String email, String captionText, String postcardJson, String contentType,
                        byte[] image) {
        try {
            JSONObject body = new JSONObject();
            body.putOpt("title", title);
            body.putOpt("email", email);
            body.putOpt("caption", captionText);
            body.put("postcard", new JSONObject(postcardJson));
            body.put("contentType", contentType);
            body.put("image", Base64.encodeToString(image, Base64.NO_WRAP));

            URL url = new URL(FeedClient.url(uploadPath));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            connection = conn;
            if (cancelled) {
                return ResourceUtil.getString(R.string.cjUploadCancelled);
            }
            try {
                int code = FeedClient.post(conn, body);
                if (code / 100 != 2) {
                    return String.format(ResourceUtil.getString(R.string.cjUploadFailed), "HTTP " + code);
                }
                JSONObject answer = new JSONObject(FeedClient.text(conn.getInputStream()));
                return answer.optBoolean("success") ? null
                        : String.format(ResourceUtil.getString(R.string.cjUploadFailed), answer.optString("error"));
            } finally {
                conn.disconnect();
                connection = null;
            }
        } catch (IOException | JSONException e) {
            return cancelled ? ResourceUtil.getString(R.string.cjUploadCancelled)
                    : String.format(ResourceUtil.getString(R.string.cjUploadFailed), e.getMessage());
        }
    }
}
