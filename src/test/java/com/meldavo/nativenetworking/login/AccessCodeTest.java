/*
 * Robolectric tests of the access-code screens, run against the fake server and its outbox of
 * mails. Each test opens a screen through LoginScreenManager, fills the field and presses the
 * button, then polls preferences, the top fragment or the validation message. A valid code is
 * stored and yields a session that the server maps to the code's attendee. A resend for a known
 * address mails the code and moves on to code entry, while an unknown address shows a message and
 * mails nothing.
 */
package com.meldavo.nativenetworking.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.meldavo.R;
import com.meldavo.nativenetworking.NetworkingTestBase;

import org.junit.Test;

public class AccessCodeTest extends NetworkingTestBase {

    @Test
    public void validatesAnAccessCode() throws Exception {
        LoginScreenManager.getInstance(activity).openAccessCodeValidationScreen(activity, null);
        ((TextView) view(R.id.edt_txt_access_code)).setText("DARIO-4444");
        view(R.id.btn_authenticate).performClick();

        // The code is stored under APPLICATION_VALIDATION_CODE once it is accepted, and the
        // session token stored with it must belong to the code's attendee on the server.
        waitFor(() -> "DARIO-4444".equals(pref("APPLICATION_VALIDATION_CODE")));
        assertEquals("att-dario", server.attendeeOfSession(pref("SHARED_PREFERENCE_KEY_SESSION_TOKEN")));
        waitFor(() -> top() instanceof LoginSocialFragment);
    }

    @Test
    public void resendsTheCodeByMailAndThenAsksForIt() throws Exception {
        LoginScreenManager.getInstance(activity).openAccessCodeResendScreen(activity, null);
        ((TextView) view(R.id.edtTxtEmail)).setText("dario.esposito@example.com");
        view(R.id.btnResendCredentials).performClick();

        // Reaching the code-entry screen is awaited before the outbox is read, so the mail is
        // expected to be there by the checks below.
        waitFor(() -> top() instanceof AccessCodeAuthenticationFragment);
        assertEquals("dario.esposito@example.com", server.outbox.get(0).getString("to"));
        assertEquals("DARIO-4444", server.outbox.get(0).getString("body"));
    }

    @Test
    public void unknownAddressIsReported() throws Exception {
        LoginScreenManager.getInstance(activity).openAccessCodeResendScreen(activity, null);
        ((TextView) view(R.id.edtTxtEmail)).setText("nobody@example.com");
        view(R.id.btnResendCredentials).performClick();

        TextView message = view(R.id.txtVwValidationMessage);
        waitFor(() -> message.getVisibility() == View.VISIBLE);
        assertEquals("This e-mail address is not valid.", message.getText().toString());
        // The empty outbox shows that no mail went out for the unknown address.
        assertTrue(server.outbox.isEmpty());
    }
}
