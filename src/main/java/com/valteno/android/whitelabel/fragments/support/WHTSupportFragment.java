/*
 * Builds the support screen: a version line, rows that open the terms-of-use and acknowledgements
 * screens, a button that emails recent crash log text, and a contact list read from the "contact"
 * config dictionary. onActivityCreated wires everything up once the view exists, because each
 * setup step finds its views through getView(). Tapping a contact row acts on the row's displayed
 * label and opens either an email composer or a browser URL. Both email paths attach the same
 * device and push diagnostics text, built by buildDiagnosticInfo.
 */
package com.valteno.android.whitelabel.fragments.support;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.go.abclocal.kfsn.android.weather.R;
import com.valteno.android.pushlib.PushManager;
import com.valteno.android.whitelabel.WHTMainActivity;
import com.valteno.android.whitelabel.gui.WHTHeaderBar;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import unnamed.SingleSectionAdapter;
import unnamed.AppConfig;
import unnamed.DebugLog;
import unnamed.LocationUtils;
import unnamed.MediaFragment;
import unnamed.PrefsStore;
import unnamed.StringUtil;

/**
 * Fragment holding the Support info.
 */
public class WHTSupportFragment extends MediaFragment implements AdapterView.OnItemClickListener {

    @Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		// The setup steps use versionInfo, termsOfUse, acknowledgements and android.R.id.list
		// without null checks, so this layout must contain them; buttonSendLog may be absent.
		return inflater.inflate( R.layout.fragment_support, container, false );
	}

	/**
	 * Builds the data for one row of the SimpleAdapter in populateContactList, with keys that
	 * match its from array. An empty description is left out, so Email with "" yields only
	 * {supportType=Email}.
	 */
	private static Map<String, String> createSupportParams( final String supportType, final String supportDesc ) {
		final Map<String, String> params = new HashMap<String, String>();

		params.put( "supportType", supportType );
		if ( StringUtil.isNotEmpty( supportDesc ) ) {
            params.put( "supportDesc", supportDesc );
        }

		return params;
	}

	@Override
	public void onActivityCreated( Bundle savedInstanceState ) {
		super.onActivityCreated( savedInstanceState );

        // Runs after onCreateView, so getView() is non-null for every step below.
        updateHeader();
		setVersionInfo();
		setClickListeners();
		setupSendLogButton();
		populateContactList();
	}

	private void updateHeader() {
        final Activity parentActivity = getActivity();
		// Only the main activity provides a header bar here; under any other host the header is
		// left as it is.
		if ( parentActivity != null && parentActivity instanceof WHTMainActivity ) {
			final WHTMainActivity mainActivity = (WHTMainActivity)parentActivity;
			final WHTHeaderBar headerBar = mainActivity.getHeaderBar();
			if ( headerBar != null ) {
				headerBar.reset();
				headerBar.setTitle( getTitle() );
			}
		}
	}

	@Override
	public String getMediaType() {
		return "Support";
	}

	private void setVersionInfo() {
		final AppConfig appConfig = AppConfig.getInstance();
		final TextView versionInfo = (TextView)getView().findViewById( R.id.versionInfo );
		// Produces text such as "Weather 3.2 (57)" from the app name, version name and version
		// code; %d requires the code to be an integral value.
		versionInfo.setText(
			String.format(
				"%s %s (%d)",
				appConfig.getAppName(),
				appConfig.getVersionName(),
				appConfig.getVersionCode()
			)
		);
	}

	private void setClickListeners() {
		final View view = getView();

		final View termsOfUseRow = view.findViewById( R.id.termsOfUse );
		termsOfUseRow.setOnClickListener(
			new View.OnClickListener() {
				public void onClick( View view ) {
					openActivity( WHTSupportTermsOfUseActivity.class );
				}
			}
		);

		final View acknowledgementsRow = view.findViewById( R.id.acknowledgements );
		acknowledgementsRow.setOnClickListener(
			new View.OnClickListener() {
				public void onClick( View view ) {
					openActivity( WHTSupportAcknowledgementsActivity.class );
				}
			}
		);
	}

	private void openActivity( Class<?> cls ) {
		final Intent intent = new Intent( getActivity(), cls );
		// Brings an already running instance of the target activity to the front instead of
		// stacking a new copy.
		intent.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
		startActivity( intent );
	}

	private void setupSendLogButton() {
        final View view = getView();

		final Button button = (Button)view.findViewById( R.id.buttonSendLog );
		// The send-log button is optional in the layout; without it, this screen offers no way to
		// send a log.
		if ( button != null ) {
			button.setOnClickListener(
				new View.OnClickListener() {
					public void onClick( View v ) {
						// Asks DebugLog for log text under the AndroidRuntime tag and passes the
						// result to sendLog through the callback.
						DebugLog.readLog(
							getActivity(),
							"AndroidRuntime",
							new DebugLog.LogCallback() {
								public void onLogRead( StringBuilder strBuff ) {
									sendLog( strBuff );
								}
							}
						);
					}
				}
			);
		}
	}

	private void sendLog( final StringBuilder strBuff ) {
		final Activity activity = getActivity();
		// An empty buffer means nothing was logged, so the user sees a toast and no email is
		// composed.
		if ( strBuff.length() > 0 ) {
			final int maxSize = 250000; //max characters of log data
			// Keeps only the newest 250000 characters. A 300000-character log gives start 50000,
			// so the oldest 50000 characters are deleted; a 1000-character log gives start 0 and
			// stays whole.
			final int start = Math.max( strBuff.length() - maxSize, 0 );
			if ( start > 0 ) {
				strBuff.delete( 0, start );
			}

			final String debugInfo = buildDiagnosticInfo();
			// Each insert goes at index 0, so the final order is the diagnostics, then two line
			// separators, then the log tail.
			strBuff.insert( 0, StringUtil.LINE_SEPARATOR );
			strBuff.insert( 0, StringUtil.LINE_SEPARATOR );
			strBuff.insert( 0, debugInfo );

			// The chooser asks the user each time which app should send the message.
			activity.startActivity( Intent.createChooser( createEmailIntent( strBuff ), "Choose:") );
		}
		else {
			Toast.makeText( activity, "No crash information recently logged.", Toast.LENGTH_SHORT ).show();
		}
	}

	/**
	 * The recipient is the "Email" entry of the "contact" config dictionary; without that
	 * dictionary there is none, and the user fills it in.
	 */
	private Intent createEmailIntent( final StringBuilder strBuff ) {
		final Intent intent = new Intent( Intent.ACTION_SEND );

        final Map<String, Object> contactInfo = AppConfig.getInstance().getDictionary( "contact" );
        final String[] emailTo = contactInfo != null ? new String[] { (String) contactInfo.get( "Email" ) } : new String[0];

        final AppConfig appConfig = AppConfig.getInstance();
        // The subject reads like "<product> <version> Device Log" and uses the product name, not
        // the app name shown on screen.
        final String emailSubject = String.format( "%s %s Device Log", appConfig.getProductName(), appConfig.getVersionName() );
		intent.putExtra( Intent.EXTRA_SUBJECT, emailSubject );
		intent.setType( "text/plain" );
		intent.putExtra( Intent.EXTRA_EMAIL, emailTo );
		intent.putExtra( Intent.EXTRA_TEXT, strBuff.toString() );

		return intent;
	}

	@Override
	public String getTitle() {
		return "Support";
	}

	@Override
	public String getImage() {
		return "support";
	}

	private void populateContactList() {
		// Without a contact dictionary, the list gets no adapter and keeps its layout height.
		final Map<String, Object> contactMap = AppConfig.getInstance().getDictionary( "contact" );
		if ( contactMap != null ) {
			final String contactEmail = (String)contactMap.get( "Email" );
			final String contactHelp = (String)contactMap.get( "Help" );
			final String contactTwitter = (String)contactMap.get( "Twitter" );
			final String contactFacebook = (String)contactMap.get( "Facebook" );
			final String contactYoutube = (String)contactMap.get( "YouTube" );

			// Rows are added in a fixed order (Email, Help, Twitter, Facebook, YouTube), each only
			// when its key is present in the config.
			final List<Map<String, String>> data = new LinkedList<Map<String, String>>();

			// Counts the rows for the height calculation below; it always equals data.size().
			int numRows = 0;

			// Email
			if ( contactEmail != null ) {
				data.add( createSupportParams( "Email", contactEmail ) );
				numRows++;
			}

			// Help
			if ( contactHelp != null ) {
				data.add( createSupportParams( "Help", contactHelp ) );
				numRows++;
			}

			// Social Networks
			if ( contactTwitter != null ) {
				data.add( createSupportParams( "Twitter", contactTwitter ) );
				numRows++;
			}
			if ( contactFacebook != null ) {
				data.add( createSupportParams( "Facebook", contactFacebook ) );
				numRows++;
			}
			if ( contactYoutube != null ) {
				data.add( createSupportParams( "YouTube", contactYoutube ) );
				numRows++;
			}

			// Binds supportType to the alertLabel view and supportDesc to alertDetail; onItemClick
			// later reads these same views back.
			final String[] from = new String[] {"supportType", "supportDesc"};
			final int[] to = new int[] { R.id.alertLabel, R.id.alertDetail };
			SimpleAdapter adapter = new SimpleAdapter( getActivity(), data, R.layout.listitem_support_details, from, to );
			SingleSectionAdapter headerWrapper = new SingleSectionAdapter( adapter, null );
			final ListView list = (ListView)getView().findViewById( android.R.id.list );
			list.setAdapter( headerWrapper );
			list.setOnItemClickListener( this );

			final int itemDimensionPixels = getResources().getDimensionPixelSize( R.dimen.support_row_height );
			// Sets a fixed height that fits all rows plus 10px. With a 60px row and 3 rows, the
			// height is 190px.
			list.getLayoutParams().height = itemDimensionPixels * numRows + 10; //add a little padding
		}
	}

    @Override
	public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
		// The action depends on the texts shown in the tapped row, not on position or id, so the
		// labels must match the supportType values set in populateContactList.
		final TextView labelView = (TextView)view.findViewById( R.id.alertLabel );
		final TextView detailView = (TextView) view.findViewById( R.id.alertDetail );
		final String label = labelView.getText().toString();
		final String detail = detailView.getText().toString();

		Intent intent = null;
		if ( label.equals( "Email" ) ) {
            String[] recipients = new String[] { detail };
            intent = new Intent( Intent.ACTION_SEND );

            AppConfig appConfig = AppConfig.getInstance();
            intent.putExtra(
                Intent.EXTRA_SUBJECT,
                String.format(
                    "Android %s Support %s (%d)",
                        appConfig.getAppName(),
                        appConfig.getVersionName(),
                        appConfig.getVersionCode()
                    )
            );

            intent.putExtra( Intent.EXTRA_EMAIL, recipients );
            intent.setType( "plain/text" );
            intent.putExtra( Intent.EXTRA_TEXT, buildDiagnosticInfo() );
            startActivity( intent );
            // The intent has already been started here. Clearing it keeps the shared block below
            // from starting it a second time, so this path gets no reorder flag.
            intent = null;
		}
		else if ( label.equals( "Help" ) ) {
			intent = new Intent( Intent.ACTION_VIEW );
			intent.setData( Uri.parse( !detail.startsWith( "http" ) ? "http://" + detail : detail ) );
		}
		else if ( label.equals( "Twitter" ) ) {
			intent = new Intent( Intent.ACTION_VIEW );
			intent.setData( Uri.parse( "http://twitter.com/" + detail ) );
		}
		else if ( label.equals( "Facebook" ) ) {
			intent = new Intent( Intent.ACTION_VIEW );
			intent.setData( Uri.parse( "http://www.facebook.com/" + detail ) );
		}
		else if ( label.equals( "YouTube" ) ) {
			intent = new Intent( Intent.ACTION_VIEW );
			intent.setData( Uri.parse( "http://m.youtube.com/user/" + detail ) );
		}

		// An unrecognised label leaves intent null, so the tap does nothing.
		if ( intent != null ) {
			intent.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
			startActivity( intent );
		}
	}

	private String buildDiagnosticInfo() {

		final AppConfig appConfig = AppConfig.getInstance();
		final PushManager pushManager = PushManager.getInstance();
		final StringBuilder builder = new StringBuilder();

		// Leading blank lines and a --- rule set this block apart from any text before it in the
		// email body.
		builder.append( "\n\n---\n" );
		builder.append( "Please include the following diagnostic information:" ).append( '\n' );
		builder.append( appConfig.getDeviceManufacturer() ).append( ' ' ).append( appConfig.getDeviceModel() ).append( '\n' );
		builder.append( appConfig.getOsVersion() ).append( '\n' );
		builder.append( "Media Provider: " ).append( PrefsStore.getString( "MEDIA_STATION_ID" ) ).append( '\n' );

		final String registeredDevice = pushManager.getRegisteredDevice();
		// A missing registration or token value is written as "invalid" rather than "null".
		builder.append( "Registered Device: " ).append( registeredDevice != null ? registeredDevice : "invalid" ).append( '\n' );

		final String pushToken = pushManager.getPushToken();
		builder.append( "Push Token: " ).append( pushToken != null ? pushToken : "invalid" ).append( '\n' );
		builder.append( "GPS Provider Tracking: " ).append( LocationUtils.isGpsProviderEnabled( getActivity() ) ? "Enabled" : "Disabled" ).append( '\n' );
		builder.append( "Network Provider Tracking: " ).append( LocationUtils.isNetworkProviderEnabled( getActivity() ) ? "Enabled" : "Disabled" ).append( '\n' );
		builder.append( "Background Tracking: " ).append( PrefsStore.getBoolean( "backgroundTracking" ) ? "On" : "Off" ).append( '\n' );
		// The last line has no trailing newline; sendLog adds its own separators after this text.
		builder.append( "Tracking Accuracy: " ).append( PrefsStore.getInt( "backgroundTrackingAccuracy", 0 ) );

		return builder.toString();
	}
}
