/*
 * Hosts a full-screen VideoView that streams the URL given through setVideoUrl, with a
 * MediaController, a loading spinner and, on tablets, a button that flips between portrait and
 * landscape. onActivityCreated wires the player listeners. Preparing starts playback. Completion
 * restores portrait and pops the back stack. A playback or URL error swaps the spinner for a
 * tappable message that hands the URL to an external player. The portrait and completed flags are
 * shared by the listeners, toggleOrientation and onPause, and they decide which orientation
 * request is made next.
 */
package com.valteno.android.whitelabel.fragments.mediaViewer;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.go.abclocal.kfsn.android.weather.R;

import unnamed.ConfigUtils;
import unnamed.DebugLog;
import unnamed.PushMessage;

public class VideoViewerFragment extends Fragment {
    private VideoView videoView;
    private TextView messageBox;
    private String videoUrl;
    private View fullScreenButton;
    /**
     * Mirrors the orientation this fragment last requested, so toggleOrientation knows which way
     * to switch.
     */
    private boolean portrait = true;
    /**
     * Set once playback ends; it stops toggleOrientation from moving to landscape after
     * completion.
     */
    private boolean completed = false;
    private ProgressBar progressBar;
    private PushMessage callback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_media_video_viewer, parent, false);
        videoView = (VideoView) view.findViewById(R.id.videoView);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        fullScreenButton = view.findViewById(R.id.fullScreenButton);
        messageBox = (TextView) view.findViewById(R.id.messageBox);
        // Returning true consumes every touch on the root view, so taps do not fall through to
        // views beneath the video.
        view.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        fullScreenButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleOrientation();
            }
        });
        return view;
    }

    /**
     * Must be called before onActivityCreated; when it is still null there, no player or listeners
     * are configured at all.
     */
    public void setVideoUrl(String url) {
        videoUrl = url;
    }
    public void setCallback(PushMessage mediaCallback) {
        this.callback = mediaCallback;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        DebugLog.log("mVideoUrl: " + videoUrl);
        if (videoUrl != null) {
            try {
                MediaController mediaController = new MediaController(getActivity());
                mediaController.setAnchorView(videoView);

                Uri video = Uri.parse(videoUrl);

                videoView.setMediaController(mediaController);
                videoView.setVideoURI(video);

            } catch (Exception e) {
                showError("Error in url");
                DebugLog.log("Error: " + e.getMessage());
                e.printStackTrace();
            }

            videoView.requestFocus();
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Playback starts automatically once prepared, and completed is cleared so a
                    // replay can rotate to landscape again.
                    progressBar.setVisibility(View.GONE);
                    if ( ConfigUtils.isTablet()) {
                        fullScreenButton.setVisibility(View.VISIBLE);
                    }
                    completed = false;
                    videoView.start();
                }
            });

            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // Marking completion first means toggleOrientation can only return to portrait
                    // here, never go to landscape; the pop then removes this fragment and returns
                    // to the previous screen.
                    completed = true;
                    fullScreenButton.setVisibility(View.GONE);
                    toggleOrientation();
                    android.support.v4.app.FragmentManager mgr = getActivity().getSupportFragmentManager();
                    mgr.popBackStack();
                }
            });

            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    showError("Error in feed");
                    DebugLog.log("MediaPlayer error: " + what + ", " + extra);
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener; the back stack is not popped and the message stays
                    // visible.
                    return true;
                }
            });

        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen on a tablet always forces portrait and resets the flag, so the next
        // toggle requests landscape.
        if ( ConfigUtils.isTablet()) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            portrait = true;
        }
    }

    private void showError(String message) {
        progressBar.setVisibility(View.GONE);
        fullScreenButton.setVisibility(View.GONE);
        messageBox.setVisibility(View.VISIBLE);
        // The message doubles as the fallback: tapping it passes the video to another app through
        // openExternally.
        messageBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openExternally();
            }
        });
    }

    /**
     * Works on tablets only. From portrait it requests landscape unless playback has completed.
     * From landscape it always returns to portrait and sets portrait to true.
     */
    private void toggleOrientation() {
        if ( ConfigUtils.isTablet()) {
            if (portrait) {
                if (!completed) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    portrait = false;
                }
            } else {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                portrait = true;
            }
        }
    }
    public void openExternally() {
        String url = videoUrl;
        // Appends the fixed start parameters with '?' when the URL has no query yet, or with '&'
        // when it already has one, e.g. "v?a=1" becomes "v?a=1&start=0&...".
        if ( videoUrl.contains("?")) {
            url += "&";
        } else {
            url += "?";
        }
        url += "start=0&hack=tmp.m3u8";
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The MIME type is declared as video/mp4 for whichever app handles ACTION_VIEW.
        intent.setDataAndType(Uri.parse(url), "video/mp4");
        startActivity(intent);
    }
}
