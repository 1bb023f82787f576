/*
 * Besides wiring the form's views into the base class, clears the application's refresh-on-resume
 * flag each time the view is created.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.go.abclocal.kfsn.android.weather.R;
import com.valteno.android.common.application.WDTBaseApplication;
import com.valteno.android.whitelabel.application.WHTApplication;

/*
CameraCaptureFragment
Inflates the capture form and hands its views to the base fragment.
*/
public class CameraCaptureFragment extends BaseCaptureFragment {

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View result = inflater.inflate(R.layout.fragment_camera_capture_image,
                container, false);

        TextView headerText = (TextView) result
                .findViewById(R.id.headerTextView);
        EditText imageTitle = (EditText) result.findViewById(R.id.imageTitle);
        EditText imageDesc = (EditText) result.findViewById(R.id.imageDesc);
        EditText imageUserEmail = (EditText) result.findViewById(R.id.imageUserEmail);
        ImageView image = (ImageView) result
                .findViewById(R.id.imageView);
        View progressBarLayout = result.findViewById(R.id.progressBarLayout);
        View uploadButton = result.findViewById(R.id.uploadButton);

        // The argument order must match setupViews: header, title, description, email, image,
        // progress layout, upload button.
        setupViews(headerText, imageTitle, imageDesc, imageUserEmail,image, progressBarLayout ,uploadButton);
        ((WHTApplication)WDTBaseApplication.getInstance()).setRefreshOnResume(false);

        // The refresh flag was cleared just above; that cast requires the running application to
        // be a WHTApplication.
        return result;
    }
}
