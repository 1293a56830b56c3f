package com.meldavo.nativenetworking.profilematching;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.utils.TimerViewHandler;

/**
 * Child fragment that counts down to profileMatchingStartTime and passes the finish on to the
 * listener given at construction.
 */
public class TimerViewFragment extends Fragment implements TimerViewHandler.OnTimerFinished {

    private TimerViewHandler timerViewHandler;
    private TimerViewHandler.OnTimerFinished onTimerFinished;
    private long profileMatchingStartTime;

    /**
     * Used by the system to recreate the fragment. The start time then comes from the arguments
     * and the listener is the parent fragment.
     */
    public TimerViewFragment() {
    }

    /**
     * The start time is also kept in the arguments, so a recreated fragment counts down to it.
     */
    public TimerViewFragment(TimerViewHandler.OnTimerFinished onTimerFinished, long profileMatchingStartTime) {
        this.onTimerFinished = onTimerFinished;
        this.profileMatchingStartTime = profileMatchingStartTime;
        Bundle arguments = new Bundle();
        arguments.putLong("profileMatchingStartTime", profileMatchingStartTime);
        setArguments(arguments);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (onTimerFinished == null) {
            onTimerFinished = (TimerViewHandler.OnTimerFinished) getParentFragment();
            profileMatchingStartTime = getArguments().getLong("profileMatchingStartTime");
        }
    }

    //region LifeCycle

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.timer_layout, container, false);

        TextView title = rootView.findViewById(R.id.matching_timer_title);
        TextView subtitle = rootView.findViewById(R.id.matching_timer_subtitle);
        WebView webView = rootView.findViewById(R.id.matching_timer_webview);
        Button sendNotificationButton = rootView.findViewById(R.id.matching_timer_view_send);

        title.setText(LocalizationManager.getString("count_down_title"));
        subtitle.setText(LocalizationManager.getString("count_down_subtitle"));

        webView.getSettings().setJavaScriptEnabled(true);
        // The localized description is HTML, which is why it is rendered in a WebView with scripts
        // enabled. Unlike loadData, this does not read it as URL-encoded, so '#' and '%' show.
        webView.loadDataWithBaseURL(null, LocalizationManager.getString("count_down_description"), "text/html; charset=utf-8", "UTF-8", null);

        sendNotificationButton.setText(LocalizationManager.getString("send_notification"));
        sendNotificationButton.setBackgroundColor(EventsManager.getInstance().getPrimaryColor());
        sendNotificationButton.setTextColor(ContextCompat.getColor(rootView.getContext(), R.color.white));

        // Passing this fragment as the listener makes the finish chain handler → this →
        // onTimerFinished.
        timerViewHandler = new TimerViewHandler(getChildFragmentManager(), this, profileMatchingStartTime);
        timerViewHandler.initView(rootView);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Cancelled before super so the countdown stops when the view goes away.
        timerViewHandler.cancelTimer();
        super.onDestroyView();
    }

    @Override
    public void onTimerFinish() {
        onTimerFinished.onTimerFinish();
    }

    //endregion
}
