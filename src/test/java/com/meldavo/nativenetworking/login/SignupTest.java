package com.meldavo.nativenetworking.login;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.meldavo.R;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkingTestBase;

import org.junit.Test;

public class SignupTest extends NetworkingTestBase {

    @Test
    public void signsUpWithEmailAndPasswordAfterTheAccessCode() throws Exception {
        NativeNetworkingManager.getInstance(app).performAccessCodeAuthorization("DARIO-4444");
        waitFor(() -> NativeNetworkingManager.getInstance(app).getSessionToken() != null);

        LoginScreenManager.getInstance(activity).openSignupScreen(activity, null);
        ((TextView) view(R.id.edtTxtEmail)).setText("dario@esposito.example.com");
        ((TextView) view(R.id.edtTxtPassword)).setText("dario-secret");
        view(R.id.btnSignupWithEmailAndPassword).performClick();

        waitFor(() -> NativeNetworkingManager.getInstance(app).userIsLogged());
        assertEquals(true, server.attendees.get("att-dario").getBoolean("activated"));
        assertEquals("dario-secret", server.attendees.get("att-dario").getString("password"));
    }
}
