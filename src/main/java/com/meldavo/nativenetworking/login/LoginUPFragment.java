/*
 * Runs the email-and-password sign-in screen. newInstance packs a redirect link and two flags into
 * the arguments, and onCreateView reads them back before it finds, styles and localizes the views.
 * The text watcher and the network-state receiver keep the login button enabled only while the
 * device is online and both fields hold nonblank text. Tapping the button, or the keyboard's send
 * action, shows a progress dialog and starts EmailAndPasswordSignUpOrLoginTask. The screen learns
 * the outcome only through a broadcast that is listened for between onResume and onPause; a
 * success starts data sync and moves to the next screen.
 */
package com.meldavo.nativenetworking.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.meldavo.ApplicationManager;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkStateManager;
import com.meldavo.nativenetworking.NetworkingConstants;
import com.meldavo.nativenetworking.NetworkingUtils;
import com.meldavo.nativenetworking.communication.EmailAndPasswordSignUpOrLoginTask;
import com.meldavo.nativenetworking.list.AttendeesSyncManager;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.NetworkUtils;
import com.meldavo.utils.Utils;
import com.meldavo.widget.MegButton;
import com.meldavo.widget.MegEditText;
import com.meldavo.widget.MegProcessDialog;
import com.meldavo.widget.MegTextView;

import java.net.URLDecoder;

/**
 * Acts as the click listener for all four buttons and as the text watcher for both input fields,
 * so onClick and afterTextChanged tell their sources apart by comparing against the fields.
 */
public class LoginUPFragment extends BaseFragment implements View.OnClickListener,
        TextWatcher {

    /**
     * Root of the inflated layout; every findViewById in initializeGuiRelatedVariables searches
     * it, so it must be set first.
     */
    private View view;

    private EditText edtTxtEmail, edtTxtPassword;
    private MegTextView txtVwLoginWithEmailPasswordValidationMessage, txtTitle, txtDescription;
    private MegButton btnLoginWithEmailAndPassword, btnForgotPassword, btnSocialLoginSwitch, btnValidation;

    private LinearLayout layoutNotConnected;
    private TextView txtVwNotConnected;
    /**
     * Bundle keys shared by newInstance, which writes the arguments, and onCreateView, which reads
     * them.
     */
    private static String REDIRECT_MEGLINK = "REDIRECT_MEGLINK";
    private static final String ACCESS_CODE_REQUIRED = "ACCESS_CODE_REQUIRED";
    private static final String SOCIAL_LOGIN_ENABLED = "SOCIAL_LOGIN_ENABLED";
    /**
     * May be null or empty; handleSuccessfulLogin and onClick test it with TextUtils.isEmpty and
     * fall back to other destinations.
     */
    private String redirectMeglink;
    /**
     * Read once when the instance is built; setupGuiComponents uses it for the login button's
     * background selector.
     */
    int primaryColor = EventsManager.getInstance().getPrimaryColor();

    /**
     * Created in initializeGuiRelatedVariables and then read by onPause, the editor action,
     * onClick and the login-result receiver, so those paths need onCreateView to have run.
     */
    private MegProcessDialog megProgressDialog;
    private boolean isAccessCodeRequired;
    private boolean isSocialLoginEnabled;

    /**
     * Use this factory rather than the constructor so that the arguments Bundle holds all three
     * values onCreateView expects.
     */
    public static LoginUPFragment newInstance(String redirectMeglink, boolean isAccessCodeRequired, boolean isSocialLoginEnabled) {
        Bundle args = new Bundle();
        args.putString(REDIRECT_MEGLINK, redirectMeglink);
        args.putBoolean(ACCESS_CODE_REQUIRED, isAccessCodeRequired);
        args.putBoolean(SOCIAL_LOGIN_ENABLED, isSocialLoginEnabled);
        LoginUPFragment loginUPFragment = new LoginUPFragment();
        loginUPFragment.setArguments(args);
        // These two flags are also stored in the arguments Bundle, so an instance the framework
        // builds with the no-argument constructor reads them back in onCreateView.
        loginUPFragment.isAccessCodeRequired = isAccessCodeRequired;
        loginUPFragment.isSocialLoginEnabled = isSocialLoginEnabled;
        return loginUPFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent; the returned root is attached by the fragment framework.
        view = View.inflate(getActivity(), R.layout.login_up_fragment, null);

        /* Get arguments received via Bundle. */
        redirectMeglink = getArguments().getString(REDIRECT_MEGLINK);
        isAccessCodeRequired = getArguments().getBoolean(ACCESS_CODE_REQUIRED);
        isSocialLoginEnabled = getArguments().getBoolean(SOCIAL_LOGIN_ENABLED);

        /* Setup GUI */
        initializeGuiRelatedVariables();
        setupGuiComponents();
        // Runs after setupGuiComponents, so its text colour for the forgot-password button
        // replaces the one set there.
        setupLocalizations();

        view.setVisibility(View.VISIBLE);


        // Hides the activity toolbar while this screen shows; INVISIBLE keeps its space in the
        // layout.
        configureActionBar();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The sign-in title is applied only when the screen has a title of its own and login is
        // not enforced at app level.
        if (!TextUtils.isEmpty(getTitle()) && !EventsManager.getInstance().isAppLevelLoginEnabled())
            getActivity().setTitle(getResources().getString(R.string.sign_in));

        // Network changes that happen while paused are missed because the receiver is
        // unregistered, so the state is checked again here.
        if (NetworkStateManager.getInstance().getCurrentNetworkState() == NetworkStateManager.NetworkState.Offline) {
            layoutNotConnected.setVisibility(View.VISIBLE);
            deactivateLoginWithEmailAndPasswordButton();
        } else
            layoutNotConnected.setVisibility(View.GONE);

        // Registered while shown and unregistered in onPause: a screen that another one replaced
        // or removed (it may stay on the back stack) must not act on a later result.
        registerBroadcastReceivers();
    }

    @Override
    public void onPause() {
        // The login-finished receiver is unregistered here, so a result that arrives after this
        // is not handled. The in-progress flag is cleared here because the dialog is torn down
        // while the task may still be running.
        unregisterBroadcastReceivers();
        if (megProgressDialog.isLoadingDialogShowing()) {
            ApplicationManager.getAppSharedPreferences(getActivity()).edit().putBoolean("SHARED_PREFERENCE_AUTHENTICATION_IN_PROGRESS", false).apply();
            megProgressDialog.dismissLoadingDialog();
        }

        // getView is null once the view is destroyed, so the keyboard is hidden only while a
        // window token exists.
        if (getView() != null)
            Utils.hideKeyBoard(getActivity(), getView().getWindowToken());

        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        /* Add home button to menu if the login is not launched at the app level */
        if (!EventsManager.getInstance().isAppLevelLoginEnabled() && EventsManager.getInstance().isHomeButtonVisibleInApp()) {
            addHomeMenuItem(menu);
        }
    }

    private void configureActionBar() {
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setVisibility(View.INVISIBLE);
        }
    }

    private void initializeGuiRelatedVariables() {
        edtTxtEmail = (MegEditText) view.findViewById(R.id.edtTxtEmail);
        edtTxtPassword = (MegEditText) view.findViewById(R.id.edtTxtPassword);
        txtVwLoginWithEmailPasswordValidationMessage = (MegTextView) view.findViewById(R.id.txtVwLoginWithEmailPasswordValidationMessage);
        btnLoginWithEmailAndPassword = (MegButton) view.findViewById(R.id.btnLoginWithEmailAndPassword);
        btnForgotPassword = (MegButton) view.findViewById(R.id.btnForgotPassword);
        btnSocialLoginSwitch = (MegButton) view.findViewById(R.id.btnSocialLoginSwitch);
        btnValidation = (MegButton) view.findViewById(R.id.btnValidation);

        layoutNotConnected = (LinearLayout) view.findViewById(R.id.layout_not_connected);
        txtVwNotConnected = (TextView) layoutNotConnected.findViewById (R.id.txt_not_connected);

		
		/* Set up the progress dialogs - that will appear when access to network is needed */
        megProgressDialog = new MegProcessDialog(getActivity());
        // Lets the user dismiss the dialog; the login task keeps running and its result is still
        // handled while the screen is resumed.
        megProgressDialog.setLoadingDialogCancelable(true);

        txtTitle = (MegTextView) view.findViewById(R.id.txtTitle);
        txtDescription = (MegTextView) view.findViewById(R.id.txtDescription);
    }

    private void setupGuiComponents() {
        edtTxtEmail.setTextColor(getResources().getColor(R.color.input_field_text));
        edtTxtEmail.setHintTextColor(getResources().getColor(R.color.input_field_hint_text));
        // A 50-character cap, so typed input never exceeds the limit that isEmailValid and
        // isPasswordValid check.
        edtTxtEmail.setFilters(new InputFilter[] { new InputFilter.LengthFilter(50) });
        // Both fields share this listener, so an edit in either one re-evaluates the login button
        // through afterTextChanged.
        edtTxtEmail.addTextChangedListener(this);
        edtTxtEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        edtTxtPassword.setTextColor(getResources().getColor(R.color.input_field_text));
        edtTxtPassword.setHintTextColor(getResources().getColor(R.color.input_field_hint_text));
        edtTxtPassword.setFilters(new InputFilter[] { new InputFilter.LengthFilter(50) });
        edtTxtPassword.addTextChangedListener(this);

        edtTxtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the send action counts, and only while the button is enabled, so the
                // keyboard path passes the same online and non-empty checks as a tap.
                if (actionId == EditorInfo.IME_ACTION_SEND && btnLoginWithEmailAndPassword.isEnabled()) {
                    // Same order as the button path in onClick: show the dialog, hide the old
                    // message, then start the task.
                    megProgressDialog.showLoadingDialog();

                    clearValidationMessages();
                    loginWithEmailAndPassword();
                    return true;
                }
                return false;
            }
        });

        txtVwLoginWithEmailPasswordValidationMessage.setTextColor(getResources().getColor(R.color.validation_message_text));
        txtVwLoginWithEmailPasswordValidationMessage.setVisibility(View.GONE);

        btnLoginWithEmailAndPassword.setTextColor(getResources().getColor(R.color.button_text));
        // The button starts disabled; afterTextChanged and handledNetworkStateChange are the only
        // places that enable it.
        deactivateLoginWithEmailAndPasswordButton();
        btnLoginWithEmailAndPassword.setOnClickListener(this);
        btnLoginWithEmailAndPassword.setBackgroundDrawable(NetworkingUtils.getNetworkingButtonSelector(getContext(), primaryColor));

        btnForgotPassword.setTextColor(getResources().getColor(R.color.forgot_password_button_text));
        btnForgotPassword.setOnClickListener(this);

        btnSocialLoginSwitch.setTextColor(EventsManager.getInstance().getPrimaryColor());
        btnSocialLoginSwitch.setOnClickListener(this);
        // Each optional link is shown only when its flag from newInstance is true.
        btnSocialLoginSwitch.setVisibility(isSocialLoginEnabled ? View.VISIBLE : View.GONE);

        btnValidation.setTextColor(EventsManager.getInstance().getPrimaryColor());
        btnValidation.setOnClickListener(this);
        btnValidation.setVisibility(isAccessCodeRequired ? View.VISIBLE : View.GONE);
    }

    private void setupLocalizations() {
        edtTxtEmail.setHint(LocalizationManager.getString("input_field_hint_email"));
        edtTxtPassword.setHint(LocalizationManager.getString("input_field_hint_password"));
        btnLoginWithEmailAndPassword.setText(LocalizationManager.getString("button_label_submit_login"));
        btnForgotPassword.setText(LocalizationManager.getString("button_label_forgot_password"));
        // Overrides the forgot_password_button_text colour set in setupGuiComponents with the
        // event's primary colour.
        btnForgotPassword.setTextColor(EventsManager.getInstance().getPrimaryColor());
        btnSocialLoginSwitch.setText(LocalizationManager.getString("switch_to_social_login"));
        btnValidation.setText(LocalizationManager.getString("goto_validate"));
        txtVwNotConnected.setText(LocalizationManager.getString("no_internet_connection"));

        txtTitle.setText(LocalizationManager.getString("sign_in"));
        txtDescription.setText(getResources().getString(R.string.login_description));
    }

    /**
     * Shown inline under the fields when the server rejects the credentials;
     * clearValidationMessages hides it before the next attempt.
     */
    private void displayLoginWithEmailPasswordFailedValidationMessage() {
        String failedValidationMessage = LocalizationManager.getString("validation_message_invalid_credentials");
        txtVwLoginWithEmailPasswordValidationMessage.setText(failedValidationMessage);
        txtVwLoginWithEmailPasswordValidationMessage.setVisibility(View.VISIBLE);
    }

    /**
     * Network or server failures get a Toast instead of the inline message, so the fields stay
     * unmarked.
     */
    private void displayCommunicationFailureMessage() {
        String message = LocalizationManager.getString("error_message_request_failed");
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    private void clearValidationMessages() {
        txtVwLoginWithEmailPasswordValidationMessage.setVisibility(View.GONE);
    }

    private void activateLoginWithEmailAndPasswordButton() {
        btnLoginWithEmailAndPassword.setEnabled(true);
    }

    private void deactivateLoginWithEmailAndPasswordButton() {
        btnLoginWithEmailAndPassword.setEnabled(false);
    }

    /**
     * Trimmed before measuring, so a field holding only spaces counts as empty.
     */
    private boolean isPasswordFieldEmpty() {
        return edtTxtPassword.getText().toString().trim().length() == 0;
    }

    private boolean isEmailFieldEmpty() {
        return edtTxtEmail.getText().toString().trim().length() == 0;
    }

    /**
     * The length limit is tested on the raw text but emptiness on the trimmed text; for example "
     * a " has length 4, which is within 50, and trims to "a", so it is valid.
     */
    private boolean isEmailValid() {
        return (edtTxtEmail.getText().length() <= 50 && !isEmailFieldEmpty());
    }

    private boolean isPasswordValid() {
        return (edtTxtPassword.getText().length() <= 50 && !isPasswordFieldEmpty());
    }

    /**
     * Stores true under the given preference key before handing off to NativeNetworkingManager,
     * passing the LOGIN type and the redirect link so the flow can return to the app.
     */
    private void loginToServiceServer(String sharedPreferenceKeyFieldName, NativeNetworkingManager.NetworkingAuthenticationService authenticationServiceType) {
        ApplicationManager.getAppSharedPreferences(getActivity()).edit().putBoolean(sharedPreferenceKeyFieldName, true).apply();
        NativeNetworkingManager.NetworkingAuthenticationType networkingAuthenticationType = NativeNetworkingManager.NetworkingAuthenticationType.LOGIN;
        NativeNetworkingManager.getInstance(getActivity()).loginToSocialNetworkAndReturnToApplication(getActivity(), authenticationServiceType, networkingAuthenticationType, redirectMeglink);
    }

    private void loginWithEmailAndPassword() {
        /* Get the values set in the email and password fields and pass them on to the login task */
        final String emailAddress = edtTxtEmail.getText().toString().trim();
        final String password = edtTxtPassword.getText().toString().trim();

        // The task's result reaches this screen only as the login-finished broadcast handled by
        // broadcastReceiver, which also dismisses the dialog.
        EmailAndPasswordSignUpOrLoginTask emailAndPasswordSignUpOrLoginTask = new EmailAndPasswordSignUpOrLoginTask(getActivity(), emailAddress, password, NativeNetworkingManager.NetworkingAuthenticationType.LOGIN);
		emailAndPasswordSignUpOrLoginTask.execute();
    }

    /**
     * Called by the network-state receiver. States other than Online and Offline leave the banner
     * and the button unchanged.
     */
    private void handledNetworkStateChange() {
        NetworkStateManager.NetworkState currentNetworkState = NetworkStateManager.getInstance().getCurrentNetworkState();

        /* Check the current Network State and change the Network Status visual representation */
        if (currentNetworkState == NetworkStateManager.NetworkState.Online) {
            layoutNotConnected.setVisibility(View.GONE);

            /** Activation of the "login with email and password" button should be performed
             * only when the contents of the email and of the password fields are valid values.
             */
            if (isEmailValid() && isPasswordValid())
                activateLoginWithEmailAndPasswordButton();
            else
                deactivateLoginWithEmailAndPasswordButton();

        } else if (currentNetworkState == NetworkStateManager.NetworkState.Offline) {
            layoutNotConnected.setVisibility(View.VISIBLE);

            deactivateLoginWithEmailAndPasswordButton();
        }
    }

    /**
     * Runs only for a Succeeded result from the login broadcast.
     */
    private void handleSuccessfulLogin() {
        // Clearing the back stack detaches this fragment, so the activity is kept for what follows.
        FragmentActivity activity = getActivity();
        /* Fetch logged attendee's data and execute attendee's synchronization task. */
        NativeNetworkingManager.getInstance(activity).fetchLoggedAttendeeDetailsFromServer(false);
        AttendeesSyncManager.getInstance(activity).sync();

        // Destination priority: app-level login wins, then a non-empty redirect link, and
        // otherwise the back stack is cleared and the attendees list opens.
        if (EventsManager.getInstance().isAppLevelLoginEnabled())
            FragmentUtils.openEventsListOrDefaultEvent(activity);
        else if (!TextUtils.isEmpty(redirectMeglink)) {
            /* Open the decoded redirect meglink */
            String msg = URLDecoder.decode(redirectMeglink);
            FragmentLauncher.handleNetworkingFragment(activity, msg, msg, "", true);
        }
        else {
            FragmentUtils.clearFragmentBackStack(activity);
            FragmentUtils.openAttendeesListScreen(activity);
        }

        // Device registration is requested after navigation has been started, using the activity
        // captured before the back stack changed.
        NativeNetworkingManager.getInstance(activity).registerDeviceToNetworking();
    }

    @Override
    public void onClick(View v) {
        // Hides the soft keyboard for both fields before any button action, so it does not cover
        // the dialog or the next screen.
        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edtTxtEmail.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(edtTxtPassword.getWindowToken(), 0);

        /* Handle button click actions */
        if (v == btnLoginWithEmailAndPassword) {
            megProgressDialog.showLoadingDialog();

            clearValidationMessages();
            loginWithEmailAndPassword();
        } else if (v == btnSocialLoginSwitch) {
            // The social sign-in leads where this screen's sign-in does (see handleSuccessfulLogin).
            LoginScreenManager.getInstance(getActivity()).openSocialLoginScreen(getActivity(),
                    TextUtils.isEmpty(redirectMeglink) ? "meglink://attendees/collection" : redirectMeglink);
        } else if (v == btnForgotPassword) {
            // No extra data is passed to the forgot-password screen.
            LoginScreenManager.getInstance(getActivity()).openPasswordResendScreen(getActivity(), null);
        } else if (v == btnValidation) {
            // The access-code screen is also opened with no extra data.
            LoginScreenManager.getInstance(getActivity()).openAccessCodeValidationScreen(getActivity(), null);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        /** When invoking this method, first check if you have Internet connectivity, */
        if (NetworkUtils.isInternetActivated(getActivity())) {

            // Enabled only when both fields are nonblank after trimming and within 50 characters.
            if (isEmailValid() && isPasswordValid())
                activateLoginWithEmailAndPasswordButton();
            else
                deactivateLoginWithEmailAndPasswordButton();
        }
        else
            deactivateLoginWithEmailAndPasswordButton();
    }

    /*
     * *******************
     * BroadcastReceivers
     * _________________________________________________________________________________________________________________ */

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The in-progress preference is cleared and the dialog closed for any broadcast this
            // receiver gets, before the action is checked.
            ApplicationManager.getAppSharedPreferences(getActivity()).edit().putBoolean("SHARED_PREFERENCE_AUTHENTICATION_IN_PROGRESS", false).apply();

            if (megProgressDialog.isLoadingDialogShowing())
                megProgressDialog.dismissLoadingDialog();

            // Only this action is registered for this receiver, so other actions never reach this
            // point.
            if (intent.getAction().equals("BROADCAST_LOGIN_WITH_EMAIL_AND_PASSWORD_FINISHED")) {
                NetworkingConstants.EmailAndPasswordResult result = (NetworkingConstants.EmailAndPasswordResult) intent.getSerializableExtra("BROADCAST_PARAM_RESULT");

                // Any result other than these three cases only closes the dialog and clears the
                // preference above.
                switch (result) {
                    case Succeeded:
                        handleSuccessfulLogin();
                        break;
                    case Invalid:
                        displayLoginWithEmailPasswordFailedValidationMessage();
                        break;
                    case RequestFailed:
                        displayCommunicationFailureMessage();
                        break;
                }
            }
        }
    };

    /**
     * Reacts to the app's network-state broadcast while the screen is resumed, updating the
     * offline banner and the button.
     */
    private BroadcastReceiver networkStateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handledNetworkStateChange();
        }
    };

    /**
     * RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
     */
    private void registerBroadcastReceivers() {
        /* Monitor when a "login with e-mail and password" finished */
        ContextCompat.registerReceiver(getActivity(), broadcastReceiver, new IntentFilter("BROADCAST_LOGIN_WITH_EMAIL_AND_PASSWORD_FINISHED"), ContextCompat.RECEIVER_NOT_EXPORTED);

        /* Monitor Network State Changes */
        ContextCompat.registerReceiver(getActivity(), networkStateBroadcastReceiver, new IntentFilter("BROADCAST_NETWORK_STATE_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Called from onPause, balancing the registration made in onResume.
     */
    private void unregisterBroadcastReceivers() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. The catch keeps onPause from failing in that case.
        try {
            if (broadcastReceiver != null)
                getActivity().unregisterReceiver(broadcastReceiver);

            if (networkStateBroadcastReceiver != null)
                getActivity().unregisterReceiver(networkStateBroadcastReceiver);

        } catch (Exception e) {
            // Only a fixed message is logged; the caught exception is not recorded.
            LoggingUtils.logMessage("Error unregistering broadcast receivers", null);
        }
    }
}
