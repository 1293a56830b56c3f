package com.meldavo.nativenetworking.login;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.meldavo.R;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkingTestBase;

import org.junit.Test;

public class EmailLoginTest extends NetworkingTestBase {

    private void logIn(String email, String password) {
        LoginScreenManager.getInstance(activity).openUPLoginScreen(activity, null);
        ((TextView) view(R.id.edtTxtEmail)).setText(email);
        ((TextView) view(R.id.edtTxtPassword)).setText(password);
        view(R.id.btnLoginWithEmailAndPassword).performClick();
    }

    @Test
    public void logsInWithEmailAndPassword() throws Exception {
        logIn("anna.berger@example.com", "anna-secret");

        waitFor(() -> NativeNetworkingManager.getInstance(app).userIsLogged());
        assertEquals("att-anna", server.attendeeOfSession(NativeNetworkingManager.getInstance(app).getSessionToken()));
    }

    @Test
    public void wrongPasswordIsRefusedWithItsMessage() throws Exception {
        logIn("anna.berger@example.com", "not-her-password");

        TextView message = view(R.id.txtVwLoginWithEmailPasswordValidationMessage);
        waitFor(() -> message.getVisibility() == View.VISIBLE);
        assertEquals("E-mail address or password is not correct.", message.getText().toString());
        assertEquals(false, NativeNetworkingManager.getInstance(app).userIsLogged());
    }
}
