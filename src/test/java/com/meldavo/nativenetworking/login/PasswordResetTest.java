/*
 * Robolectric test of password reset: a reset for a known address mails a new password through the
 * fake server and moves on to the social sign-in screen. The mailed body then works as the
 * password. The sign-in runs directly through EmailAndPasswordSignUpOrLoginTask in LOGIN mode and
 * is checked by polling userIsLogged and the server's session map.
 */
package com.meldavo.nativenetworking.login;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.meldavo.R;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkingTestBase;
import com.meldavo.nativenetworking.communication.EmailAndPasswordSignUpOrLoginTask;

import org.junit.Test;

public class PasswordResetTest extends NetworkingTestBase {

    @Test
    public void resetPasswordArrivesByMailAndLogsIn() throws Exception {
        LoginScreenManager.getInstance(activity).openPasswordResendScreen(activity, null);
        ((TextView) view(R.id.edtTxtEmail)).setText("ben.okafor@example.com");
        view(R.id.btnResendCredentials).performClick();

        waitFor(() -> top() instanceof LoginSocialFragment);
        // The mail body is passed unchanged as the password, so the test relies on it holding the
        // new password alone.
        String newPassword = server.outbox.get(0).getString("body");
        new EmailAndPasswordSignUpOrLoginTask(activity, "ben.okafor@example.com", newPassword,
                NativeNetworkingManager.NetworkingAuthenticationType.LOGIN).execute();
        waitFor(() -> NativeNetworkingManager.getInstance(app).userIsLogged());
        assertEquals("att-ben", server.attendeeOfSession(NativeNetworkingManager.getInstance(app).getSessionToken()));
    }
}
