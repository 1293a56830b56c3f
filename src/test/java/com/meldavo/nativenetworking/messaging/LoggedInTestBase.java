package com.meldavo.nativenetworking.messaging;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.meldavo.R;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.nativenetworking.NetworkingTestBase;
import com.meldavo.servers.XmppServer;

import org.junit.Before;

import java.time.Duration;

/** Networking screens with the XMPP server up and helpers for logged-in attendees. */
public abstract class LoggedInTestBase extends NetworkingTestBase {

    protected XmppServer xmpp;

    @Before
    public void startXmpp() throws Exception {
        xmpp = XmppServer.start(server);
    }

    /** Waits until the app is logged in to the message server and has asked for the archive (as it does on connecting). */
    protected void waitForXmpp() throws Exception {
        waitFor(() -> NNMessagingManager.getInstance(app).isConnectedAndAuthenticated() && !"null".equals(pref("SHARED_PREFERENCE_XMPP_LAST_FETCH_TIME")));
    }

    protected void show(Fragment fragment) {
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the screen as the app does (FragmentLauncher); what its start fetches is answered while
     * it enters, before it is resumed.
     */
    protected void open(FragmentActivity host, BaseFragment fragment, String meglink) throws Exception {
        FragmentLauncher.pushDetailsFragmentToBackStack(host, fragment, meglink);
        host.getSupportFragmentManager().executePendingTransactions();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets delayed work of the main looper (reconnects after 5 s) run. */
    protected void advance(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** A chat message as another attendee's app sends it, with the meg extensions. */
    protected static String chat(String id, String from, String to, String text) {
        return "<message to='" + to + "@" + XmppServer.DOMAIN + "' type='chat' id='" + id + "'><body>" + text + "</body>"
                + "<message_info xmlns='http://meg-xmpp-extensions'><date_sent>" + System.currentTimeMillis() / 1000 + "</date_sent><event_id>rcf_summit</event_id></message_info>"
                + "<sender_attendee xmlns='http://meg-xmpp-extensions'><uuid>" + from + "</uuid><first_name>" + from.substring(4) + "</first_name><full_name>" + from.substring(4) + "</full_name></sender_attendee>"
                + "<recipient_attendee xmlns='http://meg-xmpp-extensions'><uuid>" + to + "</uuid></recipient_attendee></message>";
    }
}
