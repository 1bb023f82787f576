package unnamed;

import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows a text file of the app's assets (UTF-8) in a TextView.
 */
public final class AssetTextLoader {

    private AssetTextLoader() {
    }

    /** Sets the asset's text on the view; a missing asset is an error of the build. */
    public static void loadInto(String assetPath, TextView textView) {
        try (InputStream in = textView.getContext().getAssets().open(assetPath)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            textView.setText(out.toString("UTF-8"));
        } catch (IOException e) {
            throw new IllegalStateException("Asset " + assetPath + " can't be read", e);
        }
    }
}
