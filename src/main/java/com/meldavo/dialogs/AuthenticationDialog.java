/*
 * Password gate for an event. The static authenticationRequired checks the event configuration and
 * a password cached in the event's shared preferences to decide whether the dialog is needed. The
 * dialog itself takes the entry. On OK, the text is compared with the configured password, either
 * exactly or ignoring case as the event sets. On a match inside a MainActivity, the dialog closes
 * and the text is cached under "startupAuthenticate", so later checks pass. A wrong entry clears
 * the field and shows an error alert. Cancel finishes the hosting MainActivity.
 */
package com.meldavo.dialogs;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.main.MainActivity;
import com.meldavo.widget.MegButton;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AuthenticationDialog extends AlertDialog implements View.OnClickListener {

    private EditText edtTxtAuthenticationDialogPassword;
    /**
     * Used to reach shared preferences, to build the error alert and to finish the activity;
     * onClick treats it as the hosting MainActivity.
     */
    private Context mContext;

    public AuthenticationDialog(Context context) {
        super(context, android.R.style.Theme_Holo_Dialog_NoActionBar);

        mContext = context;

        View view = View.inflate(context, R.layout.authentication_dialog, null);

        setTitle(LocalizationManager.getString("password"));

        edtTxtAuthenticationDialogPassword = (EditText) view.findViewById(R.id.edtTxtAuthenticationDialogPassword);
        edtTxtAuthenticationDialogPassword.setTextColor(context.getResources().getColor(android.R.color.white));

        MegButton btnAuthenticationDialogVerify = (MegButton) view.findViewById(R.id.btnAuthenticationDialogVerify);
        btnAuthenticationDialogVerify.setText(LocalizationManager.getString("ok"));
        btnAuthenticationDialogVerify.setOnClickListener(this);

        MegButton btnAuthenticationDialogCancel = (MegButton) view.findViewById(R.id.btnAuthenticationDialogCancel);
        btnAuthenticationDialogCancel.setText(LocalizationManager.getString("cancel"));
        btnAuthenticationDialogCancel.setOnClickListener(this);

        setView(view);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnAuthenticationDialogVerify) {

            // Both conditions must hold, so a correct password typed in a context that is not a
            // MainActivity also goes to the error branch.
            if (verifyPassword() && mContext instanceof MainActivity) {
                dismiss();

                SharedPreferences sp = EventsManager.getEventSharedPreferences(mContext);
                String password = edtTxtAuthenticationDialogPassword.getText().toString();
                // The typed text is stored, not the configured value; authenticationRequired
                // compares it with the same case rule. Example: configured "Expo",
                // case-insensitive, typed "expo" is accepted and stored, and
                // "Expo".equalsIgnoreCase("expo") skips the prompt next time; if the event turns
                // case-sensitive, "expo" no longer matches and the prompt returns.
                sp.edit().putString("startupAuthenticate", password).apply();
            } else {
                // The error alert gets the same Holo theme through this wrapper, because
                // AlertDialog.Builder takes its theme from the context it is given.
                ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(mContext, android.R.style.Theme_Holo_Dialog_NoActionBar);
                AlertDialog errorAlertDialog = new AlertDialog.Builder(contextThemeWrapper).setMessage(LocalizationManager.getString("invalid_password_message")).setPositiveButton(LocalizationManager.getString("ok"),
                        null).create();

                // The field is emptied before the alert shows, and the password dialog stays open
                // beneath it for a retry.
                setPassword("");

                errorAlertDialog.show();
            }
        }

        else if (v.getId() == R.id.btnAuthenticationDialogCancel) {
            ((MainActivity) mContext).finish();
        }
    }

    /**
     * A null configured value never matches, since equals and equalsIgnoreCase return false for a
     * null argument.
     */
    private boolean verifyPassword() {
        String password = edtTxtAuthenticationDialogPassword.getText().toString();

        if (CurrentEventConfigurationProvider.isEventPasswordCaseSensitiveEnabled()) {
            if (password.equals(CurrentEventConfigurationProvider.getEventPasswordValue())) {
                return true;
            }
        }
        else {
            if (password.equalsIgnoreCase(CurrentEventConfigurationProvider.getEventPasswordValue())) {
                return true;
            }
        }

        return false;
    }

    public String getPassword() {
        return edtTxtAuthenticationDialogPassword.getText().toString();
    }

    public void setPassword(String password) {
        edtTxtAuthenticationDialogPassword.setText(password);
    }

    /**
     * Returns true only when a password is enabled, its value is non-empty, and the cached entry
     * fails the current case rule; a missing cache reads as null, so it fails and requires
     * authentication.
     */
    public static boolean authenticationRequired(Context context) {
        boolean forceAuthentication = CurrentEventConfigurationProvider.isEventPasswordEnabled();
        String password = CurrentEventConfigurationProvider.getEventPasswordValue();
        String cachedPassword;

        if (forceAuthentication && !TextUtils.isEmpty(password)) {
            cachedPassword = EventsManager.getEventSharedPreferences(context).getString("startupAuthenticate", null);

            if (CurrentEventConfigurationProvider.isEventPasswordCaseSensitiveEnabled()) {
                if (password.equals(cachedPassword)) {
                    return false;
                }
            } else {
                if (password.equalsIgnoreCase(cachedPassword)) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

}
