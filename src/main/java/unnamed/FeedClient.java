package unnamed;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** HTTP to the feed server of the config key feedServerUrl; call off the main thread. */
public final class FeedClient {

    private FeedClient() {
    }

    /** The full URL of a feed server path. */
    public static String url(String path) {
        return AppConfig.getInstance().getString("feedServerUrl") + path;
    }

    /** The body of a GET of the feed server path. */
    public static String get(String path) throws IOException {
        return read(url(path));
    }

    /** The body of a GET of the URL as UTF-8 text; any answer but 200 throws. */
    public static String read(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + address);
            }
            return text(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    /** POSTs the JSON object on the connection; answers the HTTP status. */
    public static int post(HttpURLConnection connection, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes("UTF-8");
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(bytes);
        }
        return connection.getResponseCode();
    }

    /** The stream read to its end as UTF-8 text; closes it. */
    public static String text(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
