package com.meldavo.nativenetworking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.meldavo.R;
import com.meldavo.main.EventsListActivity;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.main.MainActivity;
import com.meldavo.nativenetworking.list.AttendeesTabFragment;
import com.meldavo.nativenetworking.login.LoginScreenManager;
import com.meldavo.testing.TestApp;
import com.meldavo.utils.FragmentUtils;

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

    private static void click(MainActivity main, int id) {
        FragmentUtils.getLastFragmentFromStack(main).getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String signInWith(int button) throws Exception {
        MainActivity main = TestApp.openBundledEvent();
        // From the drawer's sign-in screen to the e-mail one, and there "Sign in with a social network"
        LoginScreenManager.getInstance(main).openLoginScreen(main, "meglink://attendees/collection");
        shadowOf(Looper.getMainLooper()).idle();
        click(main, R.id.btnUPLoginSwitch);
        click(main, R.id.btnSocialLoginSwitch);
        click(main, button);
        // The provider's page opens in the in-app web view; the user approves there.
        waitFor(() -> String.valueOf(FragmentUtils.getLastFragmentFromStack(main).getFragmentMegLink()).startsWith("https://"));
        String providerPage = FragmentUtils.getLastFragmentFromStack(main).getFragmentMegLink();
        String appLink = redirectOf(redirectOf(providerPage));
        // From an external browser the same link opens the launcher activity.
        assertEquals(EventsListActivity.class.getName(), app.getPackageManager().resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appLink)), 0).activityInfo.name);
        FragmentLauncher.handleMeglink(main, "", appLink, 0, null);
        // Signed in, on the attendee list, where the e-mail sign-in leads
        waitFor(() -> FragmentUtils.getLastFragmentFromStack(main) instanceof AttendeesTabFragment);
        assertTrue(NativeNetworkingManager.getInstance(app).userIsLogged());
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
