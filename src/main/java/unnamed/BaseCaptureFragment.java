/*
 * The owner calls setFeed and one of the mode methods before the fragment is created, because
 * onCreate fires the camera or gallery request from that mode. The subclass then binds its
 * inflated views through setupViews, which also wires the upload button. The request's result
 * lands in onActivityResult, which fills the shared media bytes and content type and may show a
 * preview. upload reads those fields and the three text inputs, hands them to the feed, and closes
 * the form once the feed reports success.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.go.abclocal.kfsn.android.weather.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The upload form of a cell journalist feed. The mode (video, photo or gallery) is chosen before
 * the fragment is added; once created it asks the camera or the gallery for the media, shows it,
 * and the upload button sends it with the title, description and email to the feed.
 */
public abstract class BaseCaptureFragment extends Fragment {

    /**
     * Each mode's value doubles as its request code, so onActivityResult can tell the kind of
     * media from requestCode alone.
     */
    private static final int REQUEST_VIDEO = 1;
    private static final int REQUEST_PHOTO = 2;
    private static final int REQUEST_GALLERY = 3;

    private CellJournalistFeed feed;
    /**
     * Photo unless recordVideo or openGallery runs before onCreate; setupViews also reads it to
     * pick the header text.
     */
    private int request = REQUEST_PHOTO;
    /**
     * Both stay null until a usable result arrives, and upload refuses to send while media is
     * null.
     */
    private byte[] media;
    private String contentType;

    private EditText titleText;
    private EditText descText;
    private EditText emailText;
    private ImageView imageView;
    private View progressBarLayout;

    public void setFeed(CellJournalistFeed feed) {
        this.feed = feed;
    }

    public void recordVideo() {
        request = REQUEST_VIDEO;
    }

    public void takePhoto() {
        request = REQUEST_PHOTO;
    }

    public void openGallery() {
        request = REQUEST_GALLERY;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the fragment is restored from saved state, the camera or gallery is not opened a
        // second time.
        if (savedInstanceState == null) {
            Intent intent;
            if (request == REQUEST_VIDEO) {
                intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            } else if (request == REQUEST_PHOTO) {
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            } else {
                intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            }
            startActivityForResult(intent, request);
        }
    }

    /**
     * The subclass must call this with its views: onActivityResult draws a preview only when
     * imageView is set, and upload needs the text fields and progressBarLayout.
     */
    protected void setupViews(TextView headerText, EditText titleText, EditText descText, EditText emailText,
                              ImageView imageView, View progressBarLayout, View uploadButton) {
        this.titleText = titleText;
        this.descText = descText;
        this.emailText = emailText;
        this.imageView = imageView;
        this.progressBarLayout = progressBarLayout;
        headerText.setText(request == REQUEST_VIDEO ? R.string.cjUploadVideo : R.string.cjUploadPhoto);
        progressBarLayout.setVisibility(View.GONE);
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                upload();
            }
        });
    }

    /** A photo comes as the "data" bitmap; a video or a gallery pick as a content URI. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled request or a missing Intent leaves any earlier media in place.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        Bitmap bitmap = null;
        if (requestCode == REQUEST_PHOTO) {
            // The camera gets no output Uri, so this extra's bitmap is what is uploaded,
            // re-encoded as JPEG at quality 90.
            bitmap = data.getParcelableExtra("data");
            if (bitmap != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                media = out.toByteArray();
                contentType = "image/jpeg";
            }
        } else if (data.getData() != null) {
            Uri uri = data.getData();
            // The whole stream is copied into memory in 8192-byte chunks, so a 50 MB video becomes
            // a 50 MB array.
            try (InputStream in = getActivity().getContentResolver().openInputStream(uri)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                media = out.toByteArray();
                // The type comes from the content resolver and may be null when the provider
                // reports none.
                contentType = getActivity().getContentResolver().getType(uri);
            } catch (IOException e) {
                DebugLog.log("Media not read: " + e);
                return;
            }
            // Only a gallery pick is decoded for the preview; a video result leaves the image view
            // unchanged.
            if (requestCode == REQUEST_GALLERY) {
                bitmap = BitmapFactory.decodeByteArray(media, 0, media.length);
            }
        }
        if (bitmap != null && imageView != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    private void upload() {
        // A missing feed also stops the upload, with the same no-media message.
        if (media == null || feed == null) {
            Toast.makeText(getActivity(), R.string.cjNoMedia, Toast.LENGTH_LONG).show();
            return;
        }
        progressBarLayout.setVisibility(View.VISIBLE);
        feed.upload(titleText.getText().toString(), descText.getText().toString(), emailText.getText().toString(),
                contentType, media, new CellJournalistFeed.UploadCallback() {
                    @Override
                    public void onUploadComplete(String errorMessage) {
                        // The callback may arrive after the fragment has left its activity, when
                        // getActivity would be null.
                        if (!isAdded()) {
                            return;
                        }
                        progressBarLayout.setVisibility(View.GONE);
                        Toast.makeText(getActivity(), errorMessage == null ? getString(R.string.cjUploaded)
                                : getString(R.string.cjUploadFailed, errorMessage), Toast.LENGTH_LONG).show();
                        // Only a successful upload closes the form by popping the back stack; on
                        // failure the entries stay for another try.
                        if (errorMessage == null) {
                            getActivity().getSupportFragmentManager().popBackStack();
                        }
                    }
                });
    }
}
