/*
 * Runs a login screen that offers XING, LinkedIn and email-and-password sign-in, and turns each
 * outcome into navigation, an inline validation message or a toast. Clicks start a login: social
 * logins set a shared-preferences "in progress" flag and leave the app through
 * NativeNetworkingManager, while email login runs EmailAndPasswordSignUpOrLoginTask. Results come
 * back as broadcasts to a receiver that onResume registers and onPause unregisters, so results
 * only reach a resumed fragment. On every resume, onResume checks the social flags and, while one
 * is set, asks the manager to continue that login. A second receiver follows network-state changes
 * and enables or disables the login buttons to match.
 */
package com.meldavo.nativenetworking.login;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.meldavo.permissions.PermissionsManager;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.NetworkUtils;
import com.meldavo.utils.Utils;
import com.meldavo.widget.MegButton;
import com.meldavo.widget.MegEditText;
import com.meldavo.widget.MegProcessDialog;
import com.meldavo.widget.MegTextView;

import java.net.URLDecoder;

/**
 * Every login button click goes through onClick, and every email or password edit goes through
 * afterTextChanged. Shared-preferences flags and the two broadcast receivers carry login state
 * across lifecycle calls and across trips out to the social network.
 */
@Deprecated
public class LoginFragment extends BaseFragment implements View.OnClickListener, TextWatcher {

    /**
     * Bundle key under which newInstance stores the redirect meglink and onCreateView reads it
     * back.
     */
    private static String REDIRECT_MEGLINK = "REDIRECT_MEGLINK";
    private MegProcessDialog megProgressDialog;
    private MegButton btnLoginWithXing;
    private MegTextView txtVwLoginWithXingValidationMessage;

    private MegButton btnLoginWithLinkedin;
    private MegTextView txtVwLoginWithLinkedinValidationMessage;

    private View orLayout;
    private MegTextView txtVwOr;
    private EditText edtTxtEmail;
    private EditText edtTxtPassword;
    private MegTextView txtVwLoginWithEmailPasswordValidationMessage;

    private MegButton btnLoginWithEmailAndPassword;
    private MegButton btnForgotPassword;

    private MegTextView txtVwDontHaveAnAccount;
    private MegButton btnSignupHere;

    private LinearLayout layoutNotConnected;
    private TextView txtVwNotConnected;

    private String redirectMeglink;

    private MegTextView txtTitle, txtDescription;

    /**
     * Read once, when the instance is created, and used only for the email-and-password button's
     * background selector.
     */
    int primaryColor = EventsManager.getInstance().getPrimaryColor();

    /**
     * Receives BROADCAST_NETWORK_STATE_CHANGED while the fragment is resumed and refreshes the
     * banner and buttons from the manager's current state.
     */
    private BroadcastReceiver networkStateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handledNetworkStateChange();
        }
    };

    /**
     * One receiver serves all three login-finished actions; registerBroadcastReceivers gives it
     * one filter per action, and the action string picks the branch here.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Clearing the flag and closing the dialog come before any branch, so they happen for
            // every result, including failures. This also keeps onResume from showing the dialog
            // again.
            ApplicationManager.getAppSharedPreferences(getActivity()).edit().putBoolean("SHARED_PREFERENCE_AUTHENTICATION_IN_PROGRESS", false).apply();
            if (megProgressDialog.isLoadingDialogShowing()) {
                megProgressDialog.dismissLoadingDialog();
            }

            if (intent.getAction().equals("BROADCAST_LOGIN_WITH_EMAIL_AND_PASSWORD_FINISHED")) {
                NetworkingConstants.EmailAndPasswordResult result = (NetworkingConstants.EmailAndPasswordResult) intent.getSerializableExtra("BROADCAST_PARAM_RESULT");
                // Each result enum maps the same way: Succeeded navigates on, Invalid shows the
                // message under that login section, and RequestFailed shows a generic toast.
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
            } else if (intent.getAction().equals("BROADCAST_LOGIN_WITH_XING_FINISHED")) {
                NetworkingConstants.XingAccessTokenResult result = (NetworkingConstants.XingAccessTokenResult) intent.getSerializableExtra("BROADCAST_PARAM_RESULT");
                switch (result) {
                    case Succeeded:
                        handleSuccessfulLogin();
                        break;
                    case Invalid:
                        displayLoginWithXingFailedValidationMessage();
                        break;
                    case RequestFailed:
                        displayCommunicationFailureMessage();
                        break;
                }

            } else if (intent.getAction().equals("BROADCAST_LOGIN_WITH_LINKEDIN_FINISHED")) {
                NetworkingConstants.LinkedinAccessTokenResult result = (NetworkingConstants.LinkedinAccessTokenResult) intent.getSerializableExtra("BROADCAST_PARAM_RESULT");
                switch (result) {
                    case Succeeded:
                        handleSuccessfulLogin();
                        break;
                    case Invalid:
                        displayLoginWithLinkedinFailedValidationMessage();
                        break;
                    case RequestFailed:
                        displayCommunicationFailureMessage();
                        break;
                }
            }

        }
    };
    /**
     * Root view inflated in onCreateView. Every findViewById in initializeGuiRelatedVariables and
     * the fade animation depend on it.
     */
    private View view;

    /**
     * Putting the meglink in the arguments Bundle rather than a field lets it survive when the
     * system recreates the fragment, because onCreateView reads it back from there.
     */
    public static LoginFragment newInstance(String redirectMeglink) {
        Bundle bundle = new Bundle();
        bundle.putString(REDIRECT_MEGLINK, redirectMeglink);
        LoginFragment fragment = new LoginFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated with no parent, and the root is returned as the fragment's view.
        view = View.inflate(getActivity(), R.layout.login_fragment, null);
        Utils.setEventBackgroundImageToView(view);
        this.redirectMeglink = getArguments().getString(REDIRECT_MEGLINK);

        // Order matters. Views must be looked up before setupGuiComponents styles them, and
        // setupLocalizations runs last so its primary-colour text overrides the resource colours
        // set earlier.
        initializeGuiRelatedVariables();
        setupGuiComponents();
        setupLocalizations();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means login results arriving while the
        // fragment is paused are missed.
        registerBroadcastReceivers();

        if (!TextUtils.isEmpty(getTitle()) && !EventsManager.getInstance().isAppLevelLoginEnabled()) {
            getActivity().setTitle(getResources().getString(R.string.sign_in));
        }
        // The banner is set from the current state on every resume, because network-state
        // broadcasts sent while paused are never received.
        if (NetworkStateManager.getInstance().getCurrentNetworkState() == NetworkStateManager.NetworkState.Offline) {
            layoutNotConnected.setVisibility(View.VISIBLE);
        } else {
            layoutNotConnected.setVisibility(View.GONE);
        }
        // If the key has never been written, this reads true, so the dialog is shown. onPause and
        // the result receiver write false, which stops a resume after a cancelled or finished
        // login from showing it again.
        boolean areWeExchangingTemporaryXingSessionTokenForRealSessionToken = ApplicationManager.getAppSharedPreferences(getActivity()).getBoolean("SHARED_PREFERENCE_AUTHENTICATION_IN_PROGRESS", true);
        // This flag is set in loginToServiceServer before the app leaves for XING. While it stays
        // set, each resume asks the manager to continue the XING login.
        if (isLogingInWithXing(getActivity())) {
            if (!megProgressDialog.isLoadingDialogShowing() && areWeExchangingTemporaryXingSessionTokenForRealSessionToken) {
                megProgressDialog.showLoadingDialog();
            }
            NativeNetworkingManager.getInstance(getActivity()).signUpOrLoginWithXing(getActivity(), getMegLinkParameters(), NativeNetworkingManager.NetworkingAuthenticationType.LOGIN);
        }
        // Same continuation for LinkedIn, using its own in-progress flag. The dialog check reads
        // the shared authentication flag in both branches.
        if (isLogingInWithLinkedin(getActivity())) {
            if (!megProgressDialog.isLoadingDialogShowing() && areWeExchangingTemporaryXingSessionTokenForRealSessionToken) {
                megProgressDialog.showLoadingDialog();
            }
            NativeNetworkingManager.getInstance(getActivity()).signUpOrLoginWithLinkedin(getActivity(), getMegLinkParameters(), NativeNetworkingManager.NetworkingAuthenticationType.LOGIN);
        }
        // When permissions are not yet granted, the screen is made fully transparent and faded in
        // later by displayLoginDialogWithDelay.
        if (!PermissionsManager.getInstance(getActivity()).permissionsExist()) {
            view.setAlpha(0);
            displayLoginDialogWithDelay();
        }
    }

    /**
     * Fades the screen from alpha 0 to 1 over 500 ms, starting 1000 ms after the call, and swaps
     * in the blurred event background just before. Both onResume and the online branch of
     * handledNetworkStateChange call this.
     */
    private void displayLoginDialogWithDelay() {
        // Only a login screen that has already faded in is left as it is.
        if (view != null && view.getAlpha() == 1f) {
            return;
        }
        // Posted on the main looper because the view and animator must be touched on the UI
        // thread. The view is checked again when the runnable runs because it may have been
        // cleared by then.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (view != null) {
                    Utils.setEventBlurredBackgroundImageToView(view);
                    if(view != null) {
                        ObjectAnimator.ofFloat(view, View.ALPHA, 0.f, 1f).setDuration(500).start();
                    }
                }
            }
        }, 1000);
    }

    @Override
    public void onPause() {
        // Closing the dialog here also clears the authentication flag, so onResume will not show
        // the dialog again on return.
        if (megProgressDialog.isLoadingDialogShowing()) {
            ApplicationManager.getAppSharedPreferences(getActivity()).edit().putBoolean("SHARED_PREFERENCE_AUTHENTICATION_IN_PROGRESS", false).apply();
            megProgressDialog.dismissLoadingDialog();
        }
        // getView() is null if the view was never created or is already torn down. The null check
        // skips hiding the keyboard in that case.
        if(getView() != null) {
            Utils.hideKeyBoard(getActivity(), getView().getWindowToken());
        }
        // onResume registers them again.
        unregisterBroadcastReceivers();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receivers are usually unregistered in onPause already. Android throws for a receiver
        // that is not registered, and unregisterBroadcastReceivers catches that.
        unregisterBroadcastReceivers();
    }

    @Override
    public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The home item is added only when login is per event rather than app level and the event
        // shows a home button.
        if (!EventsManager.getInstance().isAppLevelLoginEnabled() && EventsManager.getInstance().isHomeButtonVisibleInApp()) {
            addHomeMenuItem(menu);
        }
    }

    /**
     * Caches every view used later, so it must run before any other setup or handler touches these
     * fields. The casts fail if the layout ids point at other widget types.
     */
    private void initializeGuiRelatedVariables() {
        //Login with Xing
        btnLoginWithXing = (MegButton) view.findViewById(R.id.btnLoginWithXing);
        txtVwLoginWithXingValidationMessage = (MegTextView) view.findViewById(R.id.txtVwLoginWithXingValidationMessage);

        //Login with LinkedIn
        btnLoginWithLinkedin = (MegButton) view.findViewById(R.id.btnLoginWithLinkedin);
        txtVwLoginWithLinkedinValidationMessage = (MegTextView) view.findViewById(R.id.txtVwLoginWithLinkedinValidationMessage);

        //Or
        orLayout = view.findViewById(R.id.nn_or_layout);
        txtVwOr = (MegTextView) view.findViewById(R.id.txtVwOr);

        //Login with email and password
        edtTxtEmail = (MegEditText) view.findViewById(R.id.edtTxtEmail);
        edtTxtPassword = (MegEditText) view.findViewById(R.id.edtTxtPassword);
        txtVwLoginWithEmailPasswordValidationMessage = (MegTextView) view.findViewById(R.id.txtVwLoginWithEmailPasswordValidationMessage);

        btnLoginWithEmailAndPassword = (MegButton) view.findViewById(R.id.btnLoginWithEmailAndPassword);
        btnForgotPassword = (MegButton) view.findViewById(R.id.btnForgotPassword);

        //Dont have an account? Signup here
        txtVwDontHaveAnAccount = (MegTextView) view.findViewById(R.id.txtVwDontHaveAnAccount);
        btnSignupHere = (MegButton) view.findViewById(R.id.btnSignupHere);

        //Not Connected
        layoutNotConnected = (LinearLayout) view.findViewById(R.id.layout_not_connected);
        // The text is looked up inside the banner layout, not the whole root.
        txtVwNotConnected = (TextView) layoutNotConnected.findViewById(R.id.txt_not_connected);

        megProgressDialog = new MegProcessDialog(getActivity());
        // A cancellable dialog lets the user close it with back while a login is still running.
        // The result broadcast then finds it already closed.
        megProgressDialog.setLoadingDialogCancelable(true);

        txtTitle = (MegTextView) view.findViewById(R.id.txtTitle);
        txtDescription = (MegTextView) view.findViewById(R.id.txtDescription);
    }

    /**
     * A social button is shown, coloured and wired only when the event enables that service;
     * otherwise its visibility stays as the layout sets it. Its validation text is hidden either
     * way.
     */
    private void setupGuiComponents() {
        if (EventsManager.getInstance().isNetworkingXingEnabled()) {
            // Login with XING
            btnLoginWithXing.setVisibility(View.VISIBLE);
            btnLoginWithXing.setTextColor(getResources().getColor(R.color.button_text));
            btnLoginWithXing.setBackgroundDrawable(NetworkingUtils.getNetworkingSocialNetworkButtonSelector(getActivity().getResources().getColor(R.color.login_with_xing_button_background)));
            btnLoginWithXing.setOnClickListener(this);
            // The starting enabled state comes from a direct connectivity check. After that,
            // handledNetworkStateChange keeps it in sync.
            if (NetworkUtils.isInternetActivated(getActivity())) {
                activateLoginWithXingButton();
            } else {
                deactivateLoginWithXingButton();
            }
        }
        txtVwLoginWithXingValidationMessage.setTextColor(getResources().getColor(R.color.validation_message_text));
        txtVwLoginWithXingValidationMessage.setVisibility(View.GONE);
        // Login with LinkedIn
        if (EventsManager.getInstance().isNetworkingLinkedinEnabled()) {
            btnLoginWithLinkedin.setVisibility(View.VISIBLE);
            btnLoginWithLinkedin.setTextColor(getResources().getColor(R.color.button_text));
            btnLoginWithLinkedin.setBackgroundDrawable(NetworkingUtils.getNetworkingSocialNetworkButtonSelector(getActivity().getResources().getColor(R.color.login_with_linkedin_button_background)));
            btnLoginWithLinkedin.setOnClickListener(this);
            if (NetworkUtils.isInternetActivated(getActivity())) {
                activateLoginWithLinkedinButton();
            } else {
                deactivateLoginWithLinkedinButton();
            }
        }
        txtVwLoginWithLinkedinValidationMessage.setTextColor(getResources().getColor(R.color.validation_message_text));
        txtVwLoginWithLinkedinValidationMessage.setVisibility(View.GONE);
        // OR
        txtVwOr.setTextColor(getResources().getColor(R.color.or_text));

        //Login with Email and Password
        edtTxtEmail.setTextColor(getResources().getColor(R.color.input_field_text));
        edtTxtEmail.setHintTextColor(getResources().getColor(R.color.input_field_hint_text));
        // Input is capped at 50 characters, which matches the 50-character limit in isEmailValid
        // and isPasswordValid.
        edtTxtEmail.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
        // Both fields share this fragment as their TextWatcher, so any edit to either one
        // re-checks the submit button in afterTextChanged.
        edtTxtEmail.addTextChangedListener(this);
        edtTxtEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        edtTxtPassword.setTextColor(getResources().getColor(R.color.input_field_text));
        edtTxtPassword.setHintTextColor(getResources().getColor(R.color.input_field_hint_text));
        edtTxtPassword.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
        edtTxtPassword.addTextChangedListener(this);
        txtVwLoginWithEmailPasswordValidationMessage.setTextColor(getResources().getColor(R.color.validation_message_text));
        txtVwLoginWithEmailPasswordValidationMessage.setVisibility(View.GONE);
        btnLoginWithEmailAndPassword.setTextColor(getResources().getColor(R.color.button_text));
        // The submit button starts disabled and is enabled only after an edit leaves both fields
        // non-empty while the device is online.
        deactivateLoginWithEmailAndPasswordButton();
        btnLoginWithEmailAndPassword.setOnClickListener(this);
        btnLoginWithEmailAndPassword.setBackgroundDrawable(NetworkingUtils.getNetworkingButtonSelector(getContext(), primaryColor));

        btnForgotPassword.setTextColor(getResources().getColor(R.color.forgot_password_button_text));
        btnForgotPassword.setOnClickListener(this);

        //Signup authentication
        txtVwDontHaveAnAccount.setTextColor(getResources().getColor(R.color.dont_have_an_account_text));
        btnSignupHere.setTextColor(getResources().getColor(R.color.signup_here_button_text));
        btnSignupHere.setOnClickListener(this);

    }

    /**
     * All visible strings come from LocalizationManager keys, except the title, which comes from
     * an Android string resource.
     */
    private void setupLocalizations() {
        // OR
        txtVwOr.setText(LocalizationManager.getString("option_separator_title"));

        // Login with Xing
        btnLoginWithXing.setText(LocalizationManager.getString("button_label_login_with_xing"));

        // Login with LinkedIn
        btnLoginWithLinkedin.setText(LocalizationManager.getString("button_label_login_with_linkedin"));

        // Login with Email and Password
        edtTxtEmail.setHint(LocalizationManager.getString("input_field_hint_email"));
        edtTxtPassword.setHint(LocalizationManager.getString("input_field_hint_password"));
        btnLoginWithEmailAndPassword.setText(LocalizationManager.getString("button_label_submit_login"));
        btnForgotPassword.setText(LocalizationManager.getString("button_label_forgot_password"));
        // Replaces the resource colour set in setupGuiComponents, because this method runs after
        // it.
        btnForgotPassword.setTextColor(EventsManager.getInstance().getPrimaryColor());
        // Signup authentication
        txtVwDontHaveAnAccount.setText(LocalizationManager.getString("label_dont_have_account"));
        btnSignupHere.setText(LocalizationManager.getString("button_label_open_signup"));
        btnSignupHere.setTextColor(EventsManager.getInstance().getPrimaryColor());

        // Not connected
        txtVwNotConnected.setText(LocalizationManager.getString("no_internet_connection"));
        txtTitle.setText(getResources().getString(R.string.sign_in));
        txtDescription.setText(LocalizationManager.getString("login_description"));
    }


    /**
     * Shown when the email login result is Invalid. It stays visible until the next login click
     * calls clearValidationMessages.
     */
    private void displayLoginWithEmailPasswordFailedValidationMessage() {
        String message = LocalizationManager.getString("validation_message_invalid_credentials");
        txtVwLoginWithEmailPasswordValidationMessage.setText(message);
        txtVwLoginWithEmailPasswordValidationMessage.setVisibility(View.VISIBLE);
    }

    private void displayLoginWithXingFailedValidationMessage() {
        String message = LocalizationManager.getString("validation_message_invalid_xing_credentials");
        txtVwLoginWithXingValidationMessage.setText(message);
        txtVwLoginWithXingValidationMessage.setVisibility(View.VISIBLE);
    }

    private void displayLoginWithLinkedinFailedValidationMessage() {
        String message = LocalizationManager.getString("validation_message_invalid_linkedin_credentials");
        txtVwLoginWithLinkedinValidationMessage.setText(message);
        txtVwLoginWithLinkedinValidationMessage.setVisibility(View.VISIBLE);
    }

    /**
     * A transport failure shows a toast rather than an inline message, whichever login method was
     * used.
     */
    private void displayCommunicationFailureMessage() {
        String message = LocalizationManager.getString("error_message_request_failed");
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Called at the start of each login attempt, so messages from an earlier failure do not sit
     * next to a new attempt.
     */
    private void clearValidationMessages() {
        txtVwLoginWithXingValidationMessage.setVisibility(View.GONE);
        txtVwLoginWithLinkedinValidationMessage.setVisibility(View.GONE);
        txtVwLoginWithEmailPasswordValidationMessage.setVisibility(View.GONE);
    }

    private void activateLoginWithEmailAndPasswordButton() {
        btnLoginWithEmailAndPassword.setEnabled(true);
    }

    private void deactivateLoginWithEmailAndPasswordButton() {
        btnLoginWithEmailAndPassword.setEnabled(false);
    }

    private void activateLoginWithXingButton() {
        btnLoginWithXing.setEnabled(true);
    }

    private void deactivateLoginWithXingButton() {
        btnLoginWithXing.setEnabled(false);
    }

    private void activateLoginWithLinkedinButton() {
        btnLoginWithLinkedin.setEnabled(true);
    }

    private void deactivateLoginWithLinkedinButton() {
        btnLoginWithLinkedin.setEnabled(false);
    }

    private boolean isPasswordFieldEmpty() {
        // Trimming makes a field holding only spaces count as empty. For example, "   " trims to
        // length 0.
        return edtTxtPassword.getText().toString().trim().length() == 0;
    }

    private boolean isEmailFieldEmpty() {
        return edtTxtEmail.getText().toString().trim().length() == 0;
    }

    private boolean isEmailValid() {
        // Because of the 50-character LengthFilter, the length check only matters for text set
        // some other way. In practice the rule is non-blank after trimming: " a@b " is valid, "  "
        // is not.
        return edtTxtEmail.getText().length() <= 50 && !isEmailFieldEmpty();
    }

    private boolean isPasswordValid() {
        return edtTxtPassword.getText().length() <= 50 && !isPasswordFieldEmpty();
    }

    /**
     * The key is written before the app leaves for the social network. When the app returns,
     * onResume sees it through isLogingInWithXing or isLogingInWithLinkedin and continues the
     * login.
     */
    private void loginToServiceServer(String authorizationInProgressKey, NativeNetworkingManager.NetworkingAuthenticationService service) {
        ApplicationManager.getAppSharedPreferences(getActivity()).edit().putBoolean(authorizationInProgressKey, true).apply();
        NativeNetworkingManager.NetworkingAuthenticationType type = NativeNetworkingManager.NetworkingAuthenticationType.LOGIN;
        NativeNetworkingManager.getInstance(getActivity()).loginToSocialNetworkAndReturnToApplication(getActivity(), service, type, redirectMeglink);
    }

    private void loginWithEmailAndPassword() {
        // Both values are trimmed before they are sent, so a password with leading or trailing
        // spaces is sent without them. The task reports back through
        // BROADCAST_LOGIN_WITH_EMAIL_AND_PASSWORD_FINISHED.
        String email = edtTxtEmail.getText().toString().trim();
        String password = edtTxtPassword.getText().toString().trim();
        new EmailAndPasswordSignUpOrLoginTask(getActivity(), email, password, NativeNetworkingManager.NetworkingAuthenticationType.LOGIN).execute();
    }

    private void handledNetworkStateChange() {
        NetworkStateManager.NetworkState currentNetworkState = NetworkStateManager.getInstance().getCurrentNetworkState();
        // Online enables both social buttons, even one hidden because its service is off. The
        // submit button is enabled only if both fields pass validation. States other than Online
        // and Offline change nothing.
        if (currentNetworkState == NetworkStateManager.NetworkState.Online) {
            layoutNotConnected.setVisibility(View.GONE);
            activateLoginWithXingButton();
            activateLoginWithLinkedinButton();
            //activateLoginWithEmailAndPasswordButton if email and password are valid
            if(isEmailValid() && isPasswordValid()) {
                activateLoginWithEmailAndPasswordButton();
            } else {
                deactivateLoginWithEmailAndPasswordButton();
            }
            // This fades in a screen hidden in onResume. It returns at once if the screen is
            // already fully visible.
            displayLoginDialogWithDelay();
        } else if (currentNetworkState == NetworkStateManager.NetworkState.Offline) {
            layoutNotConnected.setVisibility(View.VISIBLE);
            deactivateLoginWithEmailAndPasswordButton();
            deactivateLoginWithXingButton();
            deactivateLoginWithLinkedinButton();
        }
    }

    private static boolean isLogingInWithXing(Context context) {
        return ApplicationManager.getAppSharedPreferences(context).getBoolean("SHARED_PREFERENCE_XING_AUTHORIZATION_IN_PROGRESS", false);
    }

    private static boolean isLogingInWithLinkedin(Context context) {
        return ApplicationManager.getAppSharedPreferences(context).getBoolean("SHARED_PREFERENCE_LINKEDIN_AUTHORIZATION_IN_PROGRESS", false);
    }

    /**
     * Starts the attendee-details fetch and the attendee sync, picks a destination, and finally
     * registers the device. The destination is the events list for app-level login, otherwise the
     * redirect meglink if one was given, otherwise a cleared back stack and the attendees list.
     */
    private void handleSuccessfulLogin() {
        NativeNetworkingManager.getInstance(getActivity()).fetchLoggedAttendeeDetailsFromServer(false);
        AttendeesSyncManager.getInstance(getActivity()).sync();
        if (EventsManager.getInstance().isAppLevelLoginEnabled()) {
            FragmentUtils.openEventsListOrDefaultEvent(getActivity());
        } else if(!TextUtils.isEmpty(redirectMeglink)) {
            // The meglink arrives percent-encoded and is decoded before routing. For example,
            // "a%20b" becomes "a b".
            String decodedRedirectMeglink = URLDecoder.decode(redirectMeglink);
            FragmentLauncher.handleNetworkingFragment(getActivity(), decodedRedirectMeglink, decodedRedirectMeglink, "", true);
        } else {
            FragmentUtils.clearFragmentBackStack(getActivity());
            FragmentUtils.openAttendeesListScreen(getActivity());
        }
        NativeNetworkingManager.getInstance(getActivity()).registerDeviceToNetworking();
    }

    @Override
    public void onClick(View view) {

        // The keyboard is hidden from both fields before any button's action runs.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edtTxtEmail.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(edtTxtPassword.getWindowToken(), 0);

        // The parameter shadows the view field and is matched by identity against the cached
        // buttons, so a click from any other view does nothing.
        if (view == btnLoginWithXing) {
            megProgressDialog.showLoadingDialog();
            clearValidationMessages();
            loginToServiceServer("SHARED_PREFERENCE_XING_AUTHORIZATION_IN_PROGRESS", NativeNetworkingManager.NetworkingAuthenticationService.XING);
        } else if (view == btnLoginWithLinkedin) {
            megProgressDialog.showLoadingDialog();
            clearValidationMessages();
            loginToServiceServer("SHARED_PREFERENCE_LINKEDIN_AUTHORIZATION_IN_PROGRESS", NativeNetworkingManager.NetworkingAuthenticationService.LINKEDIN);
        } else if (view == btnLoginWithEmailAndPassword) {
            megProgressDialog.showLoadingDialog();
            clearValidationMessages();
            loginWithEmailAndPassword();
        } else if (view == btnSignupHere) {
            // With no session token, the authentication-success flag is reset. The signup-success
            // flag is always reset before the access-code screen opens, and the redirect meglink
            // is passed along so it can still be used after signup.
            if (TextUtils.isEmpty(NativeNetworkingManager.getInstance(getActivity()).getSessionToken())) {
                ApplicationManager.getAppSharedPreferences(getActivity()).edit().putBoolean("SHARED_PREFERENCE_AUTHENTICATION_SUCCESSFULL", false).apply();
            }
            ApplicationManager.getAppSharedPreferences(getActivity()).edit().putBoolean("SHARED_PREFERENCE_SIGNUP_SUCCESSFULL", false).apply();
            LoginScreenManager.getInstance(getActivity()).openAccessCodeResendScreen(getActivity(), this.redirectMeglink);
        } else if (view == btnForgotPassword) {
            LoginScreenManager.getInstance(getActivity()).openPasswordResendScreen(getActivity(), this.redirectMeglink);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Runs after every edit to either field. Offline always disables the submit button; online, it
     * is enabled only while both fields pass validation.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (NetworkUtils.isInternetActivated(getActivity())) {
            if (isEmailValid() && isPasswordValid()) {
                activateLoginWithEmailAndPasswordButton();
            } else {
                deactivateLoginWithEmailAndPasswordButton();
            }
        } else {
            deactivateLoginWithEmailAndPasswordButton();
        }
    }

    /**
     * broadcastReceiver gets one registration for each login action, and the network receiver
     * listens for state changes. onPause must undo these by unregistering.
     */
    private void registerBroadcastReceivers() {
        getActivity().registerReceiver(broadcastReceiver, new IntentFilter("BROADCAST_LOGIN_WITH_EMAIL_AND_PASSWORD_FINISHED"));
        getActivity().registerReceiver(broadcastReceiver, new IntentFilter("BROADCAST_LOGIN_WITH_XING_FINISHED"));
        getActivity().registerReceiver(broadcastReceiver, new IntentFilter("BROADCAST_LOGIN_WITH_LINKEDIN_FINISHED"));
        getActivity().registerReceiver(networkStateBroadcastReceiver, new IntentFilter("BROADCAST_NETWORK_STATE_CHANGED"));
    }

    private void unregisterBroadcastReceivers() {
        // Unregistering a receiver that is not registered throws in Android, for example on the
        // second call from onDestroy. The exception is only logged. If the first unregister
        // throws, the second one is skipped.
        try {
            if (broadcastReceiver != null) {
                getActivity().unregisterReceiver(broadcastReceiver);
            }
            if (networkStateBroadcastReceiver != null) {
                getActivity().unregisterReceiver(networkStateBroadcastReceiver);
            }
        } catch (Exception e) {
            LoggingUtils.logMessage("Error unregistering broadcast receivers", null);
        }
    }
}
