/*
 * Plays the event's welcome video full screen as a dialog and records in the event's shared
 * preferences that it has been shown. shouldDisplayWelcomeVideo reads that flag together with the
 * event setting to decide whether to show the video at all. The end of playback, the back key and
 * a missing video file all go through onCompletion, which sets the flag and dismisses. onDismiss
 * then passes the dismissal on to the listener given to newInstance.
 */
package com.meldavo.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.main.BaseFragment;

import java.io.File;

/**
 * Dialog fragment displaying the welcome video.
 */
public class WelcomeVideoFragment extends BaseFragment implements MediaPlayer.OnCompletionListener {

    /**
     * Set only by newInstance; when it is null, dismissals are not passed on.
     */
    private DialogInterface.OnDismissListener onDismissListener;

    /**
     * Key for the shown flag in the event's shared preferences.
     */
    public static final String EVENT_WELCOME_VIDEO_DISPLAYED = "EVENT_WELCOME_VIDEO_DISPLAYED";

    public static WelcomeVideoFragment newInstance(DialogInterface.OnDismissListener onDismissListener) {
        WelcomeVideoFragment welcomeVideoFragment = new WelcomeVideoFragment();
        welcomeVideoFragment.onDismissListener = onDismissListener;
        return welcomeVideoFragment;
    }

    public WelcomeVideoFragment() {
        setLayout(R.layout.welcome_video_fragment);
        // No title bar and a fullscreen black theme, so the video fills the screen.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    protected int getFragmentOrientation() {
        return 2;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The flag is set as soon as the activity is created, before playback ends, so the video
        // is not offered again even if it is interrupted.
        EventsManager.getEventSharedPreferences(getActivity()).edit().putBoolean(EVENT_WELCOME_VIDEO_DISPLAYED, true).apply();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.welcome_video_fragment, null);
        String welcomeVideoPath = CurrentEventConfigurationProvider.getWelcomeVideoFilePath();
        // An empty path and a path to a file that is not on disk both count as no video.
        boolean welcomeVideoExist = !TextUtils.isEmpty(welcomeVideoPath) && new File(welcomeVideoPath).exists();
        if (welcomeVideoExist) {
            VideoView videoView = (VideoView) view.findViewById(R.id.videoView);
            videoView.setVideoURI(Uri.parse(welcomeVideoPath));
            videoView.setOnCompletionListener(this);
            videoView.setMediaController(new MediaController(getActivity()));
            videoView.start();
        } else {
            // if *not* displaying video, consider it played
            onCompletion(null);
        }
        return view;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        EventsManager.getEventSharedPreferences(getActivity()).edit().putBoolean(EVENT_WELCOME_VIDEO_DISPLAYED, true).apply();
        // dismiss leads to onDismiss, which calls the listener.
        dismiss();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back marks the video as seen and closes it, and the key is still passed to the base
            // class.
            onCompletion(null);
        }
        return super.onKey(v, keyCode, event);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (onDismissListener != null) {
            // The listener runs before the base class handles the dismissal.
            onDismissListener.onDismiss(dialog);
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * True only when the event enables a welcome video and the flag is still false; a flag that
     * was never written reads as false, so the first launch shows the video.
     */
    public static boolean shouldDisplayWelcomeVideo(Context context) {
        return CurrentEventConfigurationProvider.isWelcomeVideoEnabled() &&
                !EventsManager.getEventSharedPreferences(context).getBoolean(EVENT_WELCOME_VIDEO_DISPLAYED, false);
    }

    @Override
    public void onCreateOptionsMenu (ActionBarMenu menu, MenuInflater inflater){
        super.onCreateOptionsMenu(menu, inflater);
        if (EventsManager.getInstance().isHomeButtonVisibleInApp()) {
            addHomeMenuItem(menu);
        }
    }
}
