package com.meldavo.nativenetworking;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.meldavo.R;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.EventsListActivity;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.nativenetworking.login.LoginScreenManager;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sign-in through the providers' stand-in: button, provider page (approved at once), callback page of
 * the networking server, the app link back into the app, then *_login on the networking server.
 */
public class SocialLoginTest extends NetworkingTestBase {

    /** The browser's part: the redirect a page answers with. */
    private static String redirectOf(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    private String signInWith(int button) throws Exception {
        LoginScreenManager.getInstance(activity).openSocialLoginScreen(activity, null);
        view(button).performClick();
        // The provider's page opens in the in-app web view; the user approves there.
        waitFor(() -> top() instanceof BaseFragment && String.valueOf(((BaseFragment) top()).getFragmentMegLink()).startsWith("https://"));
        String providerPage = ((BaseFragment) top()).getFragmentMegLink();
        String appLink = redirectOf(redirectOf(providerPage));
        // From an external browser the same link opens the launcher activity.
        assertEquals(EventsListActivity.class.getName(), app.getPackageManager().resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appLink)), 0).activityInfo.name);
        FragmentLauncher.handleMeglink(activity, "", appLink, 0, null);
        waitFor(() -> NativeNetworkingManager.getInstance(app).userIsLogged());
        return server.attendeeOfSession(NativeNetworkingManager.getInstance(app).getSessionToken());
    }

    @Test
    public void logsInWithLinkedin() throws Exception {
        assertEquals("att-anna", signInWith(R.id.btnLoginWithLinkedin));
    }

    @Test
    @Config(qualifiers = "de")
    public void logsInWithXing() throws Exception {
        // On a German device the screen's title and description are German, as the event's texts
        LoginScreenManager.getInstance(activity).openSocialLoginScreen(activity, null);
        assertEquals("Melden Sie sich an, um andere Teilnehmer zu treffen", ((TextView) view(R.id.txtDescription)).getText().toString());
        assertEquals("Anmelden", activity.getTitle().toString());
        assertEquals("att-ben", signInWith(R.id.btnLoginWithXing));
    }

    @Test
    public void logsInWithFacebook() throws Exception {
        assertEquals("att-clara", signInWith(R.id.btnLoginWithFacebook));
    }
}
