/*
 * Collects an email address and asks the networking manager to resend either an access code or a
 * password, depending on the ResendCredentialsType given to newInstance. onCreateView restores
 * type and redirect link from the arguments, looks up the views, styles them and sets localized
 * texts, in that order, because styling and texts read type and the looked-up views. The submit
 * button is enabled only while the email passes NetworkingUtils.isEmailValid and the device is
 * online, and this is rechecked on each text change and each network-state broadcast. Submitting
 * shows a non-cancelable loading dialog. The outcome arrives as a broadcast that closes the dialog
 * and then either moves on to the next login screen or shows an error.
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
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkStateManager;
import com.meldavo.nativenetworking.NetworkingConstants;
import com.meldavo.nativenetworking.NetworkingUtils;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.NetworkUtils;
import com.meldavo.utils.Utils;
import com.meldavo.widget.MegButton;
import com.meldavo.widget.MegEditText;
import com.meldavo.widget.MegProcessDialog;
import com.meldavo.widget.MegTextView;

/**
 * Fragment that lets a user resend his/her credentials/access code.
 */
public class ResendCredentialsFragment extends BaseFragment
        implements View.OnClickListener, TextWatcher {
    /**
     * Root view inflated in onCreateView; every lookup in initializeGuiRelatedVariables reads from
     * it, so it must be set before that call.
     */
    private View view;

    private MegTextView txtVwEnterEmailPrompt;
    private MegEditText edtTxtEmail;
    private MegTextView txtVwValidationMessage;
    private MegButton btnResendCredentials;
    private MegButton btnValidation;

    private LinearLayout layoutNotConnected;
    private TextView txtVwNotConnected;

    private MegProcessDialog megProgressDialog;

    /**
     * Forwarded unchanged to the access code or social login screen after a successful resend;
     * this class never reads it otherwise.
     */
    private String redirectMeglink;

    /**
     * Selects the prompt colour, the texts and which request the submit button sends. It is
     * restored from the arguments in onCreateView, so it survives a fragment recreation in which
     * the fields set by newInstance start out empty.
     */
    private ResendCredentialsType type;

    /**
     * type must be non-null, because setupGuiComponents calls type.equals and would throw. Both
     * values are stored in fields and in the arguments Bundle.
     */
    public static ResendCredentialsFragment newInstance(ResendCredentialsType type, String redirectMeglink) {
        ResendCredentialsFragment fragment = new ResendCredentialsFragment();
        fragment.type = type;
        fragment.redirectMeglink = redirectMeglink;
        Bundle args = new Bundle();
        args.putSerializable("type", type);
        args.putString("redirectMeglink", redirectMeglink);
        fragment.setArguments(args);
        return fragment;
    }

    public enum ResendCredentialsType {
        ACCESS_CODE, PASSWORD
    }

    /**
     * Read once, when the fragment object is constructed, and used for the submit button
     * background; btnValidation instead reads the colour again in setupGuiComponents.
     */
    int primaryColor = EventsManager.getInstance().getPrimaryColor();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments override the fields set by newInstance. Both hold the same values on first
        // creation, but only the arguments remain after the system recreates the fragment.
        if (getArguments() != null) {
            type = (ResendCredentialsType) getArguments().getSerializable("type");
            redirectMeglink = getArguments().getString("redirectMeglink");
        }
        view = View.inflate(getActivity(), R.layout.resend_credentials_fragment, null);

        // Order matters: views must be looked up before setupGuiComponents and setupLocalizations
        // touch them.
        initializeGuiRelatedVariables();

        setupGuiComponents();

        setupLocalizations();

        return view;

    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with unregisterBroadcastReceivers in onPause, so the receivers are active only
        // while the fragment is resumed.
        registerBroadcastReceivers();

        // The title is set only when a title exists and app-level login is off.
        if (!TextUtils.isEmpty(getTitle())&&!EventsManager.getInstance().isAppLevelLoginEnabled()) {
            getActivity().setTitle(LocalizationManager.getString(getTitle()));
        }

        // If currently device is not connected, display not connected layout, otherwise make it
        // hidden (default state)
        if (NetworkStateManager.getInstance().getCurrentNetworkState() == NetworkStateManager.NetworkState.Offline) {
            layoutNotConnected.setVisibility(View.VISIBLE);
        } else {
            layoutNotConnected.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        if (edtTxtEmail != null) {
            Utils.hideKeyBoard(getActivity(), edtTxtEmail.getWindowToken());
        }
        // Receivers are registered in onResume and unregistered here. A result that arrives while
        // paused is missed, so the dialog that waits for it is closed too.
        unregisterBroadcastReceivers();
        if (megProgressDialog.isLoadingDialogShowing()) {
            megProgressDialog.dismissLoadingDialog();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The home item is added only when app-level login is off and the event settings make the
        // home button visible.
        if (!EventsManager.getInstance().isAppLevelLoginEnabled()) {
            if (EventsManager.getInstance().isHomeButtonVisibleInApp()) {
                addHomeMenuItem(menu);
            }
        }
    }

    /**
     * Initialize GUI related variables.
     */
    private void initializeGuiRelatedVariables() {
        txtVwEnterEmailPrompt = (MegTextView) view.findViewById(R.id.txtVwEnterEmailPrompt);
        edtTxtEmail = (MegEditText) view.findViewById(R.id.edtTxtEmail);
        txtVwValidationMessage = (MegTextView) view.findViewById(R.id.txtVwValidationMessage);
        btnResendCredentials = (MegButton) view.findViewById(R.id.btnResendCredentials);

        layoutNotConnected = (LinearLayout) view.findViewById(R.id.layout_not_connected);
        txtVwNotConnected = (TextView) layoutNotConnected.findViewById(R.id.txt_not_connected);

        // Because the dialog cannot be cancelled, once a request is sent only broadcastReceiver or
        // onPause dismisses it.
        megProgressDialog = new MegProcessDialog(getActivity());
        megProgressDialog.setLoadingDialogCancelable(false);

        btnValidation = (MegButton) view.findViewById(R.id.btnValidation);

    }

    /**
     * Setup GUI components.
     */
    private void setupGuiComponents() {
        // The enum has only these two values, so exactly one branch sets the prompt colour.
        if (type.equals(ResendCredentialsType.ACCESS_CODE)) {
            txtVwEnterEmailPrompt.setTextColor(getResources().getColor(R.color.enter_access_code_prompt_text));
        } else if (type.equals(ResendCredentialsType.PASSWORD)) {
            txtVwEnterEmailPrompt.setTextColor(getResources().getColor(R.color.enter_password_prompt_text));
        }

        edtTxtEmail.setTextColor(getResources().getColor(R.color.input_field_text));
        edtTxtEmail.setHintTextColor(getResources().getColor(R.color.input_field_hint_text));
        // Caps input at 50 characters; registering this fragment as the watcher makes
        // afterTextChanged drive the button state.
        edtTxtEmail.setFilters(new InputFilter[] {new InputFilter.LengthFilter(50)});
        edtTxtEmail.addTextChangedListener(this);
        edtTxtEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        /*
         * As resend credentials button will depend on email address field,
         * will add a text changed listener and do not enable the button
         * initially.
         */
        btnResendCredentials.setTextColor(getResources().getColor(R.color.button_text));
        // Starts disabled until afterTextChanged or a network broadcast finds a valid email while
        // online.
        deactivateResendCredentialsButton();
        btnResendCredentials.setOnClickListener(this);

        // The selector is built from primaryColor, the value cached at construction.
        btnResendCredentials.setBackgroundDrawable(NetworkingUtils.getNetworkingButtonSelector(getContext(),primaryColor));

        txtVwValidationMessage.setTextColor(getResources().getColor(R.color.validation_message_text));
        // Hidden until a result reports EmailNotFound.
        txtVwValidationMessage.setVisibility(View.GONE);

        btnValidation.setTextColor(EventsManager.getInstance().getPrimaryColor());
        btnValidation.setOnClickListener(this);

    }

    /**
     * Setup localizations.
     */
    private void setupLocalizations() {
        // Texts follow the same type branches as the colours in setupGuiComponents.
        if (type.equals(ResendCredentialsType.ACCESS_CODE)) {
            txtVwEnterEmailPrompt.setText(LocalizationManager.getString("label_enter_access_code_resend"));
            btnResendCredentials.setText(LocalizationManager.getString("button_label_submit_access_code_resend"));
        } else if (type.equals(ResendCredentialsType.PASSWORD)) {
            txtVwEnterEmailPrompt.setText(LocalizationManager.getString("label_enter_password_resend"));
            btnResendCredentials.setText(LocalizationManager.getString("button_label_submit_password_resend"));
        }

        edtTxtEmail.setHint(LocalizationManager.getString("input_field_hint_email"));
        txtVwNotConnected.setText(LocalizationManager.getString("no_internet_connection"));
        btnValidation.setText(LocalizationManager.getString("goto_validate"));
    }

    /**
     * Displays error email failure validation message.
     */
    private void displayEmailFailureValidationMessage() {
        // Shown inline under the field, unlike the toast messages below, and hidden again by
        // clearValidationMessages on the next submit.
        String validationMessage = LocalizationManager.getString("validation_message_invalid_email");
        txtVwValidationMessage.setText(validationMessage);
        txtVwValidationMessage.setVisibility(View.VISIBLE);
    }

    /**
     * Displays access code resend successful message.
     */
    private void displayAccessCodeResendSuccessfulMessage() {
        String message = LocalizationManager.getString("request_access_code_success");
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Displays password resend successful message.
     */
    private void displayPasswordResendSuccessfulMessage() {
        String message = LocalizationManager.getString("request_password_success");
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Displays communication failure message.
     */
    private void displayCommunicationFailureMessage() {
        // Used for RequestFailed results of either request type.
        String message = LocalizationManager.getString("error_message_request_failed");
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Clears all validation messages (happens when user re-submits the data).
     */
    private void clearValidationMessages() {
        txtVwValidationMessage.setVisibility(View.GONE);
    }

    /**
     * Activates the resend credentials button (user can press it).
     */
    private void activateResendCredentialsButton() {
        btnResendCredentials.setEnabled(true);
    }

    /**
     * Deactivates the resend credentials button (user cannot press it).
     */
    private void deactivateResendCredentialsButton() {
        btnResendCredentials.setEnabled(false);
    }

    /**
     * Performs access code resend task.
     */
    private void performAccessCodeResendTask() {
        // Surrounding spaces are trimmed before sending. The reply comes back later as a
        // BROADCAST_ACCESS_CODE_RESEND_FINISHED broadcast, handled in broadcastReceiver.
        String email = edtTxtEmail.getText().toString().trim();
        NativeNetworkingManager.getInstance(getActivity()).performRequestAccessCodeTask(email);
    }

    /**
     * Performs password resend task.
     */
    private void performPasswordResendTask() {
        // Surrounding spaces are trimmed before sending. The reply comes back later as a
        // BROADCAST_PASSWORD_RESEND_FINISHED broadcast, handled in broadcastReceiver.
        String email = edtTxtEmail.getText().toString().trim();
        NativeNetworkingManager.getInstance(getActivity()).performRequestPasswordTask(email);
    }

    /**
     * Handles internet state change.
     */
    private void handledNetworkStateChange() {
        // Reads the state from NetworkStateManager rather than from the intent. Online
        // re-evaluates the email, so an address that is valid but was typed while offline becomes
        // submittable. Offline always disables the button. A state other than these two changes
        // nothing.
        NetworkStateManager.NetworkState currentState = NetworkStateManager.getInstance().getCurrentNetworkState();
        if (currentState == NetworkStateManager.NetworkState.Online) {
            layoutNotConnected.setVisibility(View.GONE);
            if (NetworkingUtils.isEmailValid(edtTxtEmail.getText().toString())) {
                activateResendCredentialsButton();
            } else {
                deactivateResendCredentialsButton();
            }
        } else if (currentState == NetworkStateManager.NetworkState.Offline) {
            layoutNotConnected.setVisibility(View.VISIBLE);
            deactivateResendCredentialsButton();
        }
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden for either button before acting.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edtTxtEmail.getWindowToken(), 0);

        if (v == btnResendCredentials) {
            // The dialog stays up until the matching result broadcast or onPause. Clearing the
            // message first means a new EmailNotFound result is shown on its own.
            megProgressDialog.showLoadingDialog();
            clearValidationMessages();
            if (type.equals(ResendCredentialsType.ACCESS_CODE)) {
                performAccessCodeResendTask();
            } else if (type.equals(ResendCredentialsType.PASSWORD)) {
                performPasswordResendTask();
            }
        } else if (v == btnValidation) {
            // Opens the validation screen with a null redirect link, whatever the type.
            LoginScreenManager.getInstance(getActivity()).openAccessCodeValidationScreen(getActivity(), null);
        }
    }


    /**
     * Called when email address EditText's text changes, cause we need to
     * enable setting enabled to true depending whether entered values are
     * valid or not.
     */
    @Override
    public void afterTextChanged(Editable s) {
        // Checks the field's whole text rather than the Editable passed in, and requires both a
        // valid email and NetworkUtils reporting internet. For example, a valid address typed
        // while offline leaves the button disabled until an Online network broadcast enables it.
        if (NetworkingUtils.isEmailValid(edtTxtEmail.getText().toString()) &&
                NetworkUtils.isInternetActivated(getActivity())) {
            activateResendCredentialsButton();
        } else {
            deactivateResendCredentialsButton();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Nothing to do here

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Nothing to do here

    }

    /**
     * Registers all broadcast receivers.
     */
    private void registerBroadcastReceivers() {
        // One receiver handles both result actions and tells them apart by action; network changes
        // go to a separate receiver. All are registered on the activity and removed in onPause.
        getActivity().registerReceiver(broadcastReceiver, new IntentFilter("BROADCAST_ACCESS_CODE_RESEND_FINISHED"));
        getActivity().registerReceiver(broadcastReceiver, new IntentFilter("BROADCAST_PASSWORD_RESEND_FINISHED"));
        getActivity().registerReceiver(networkStateBroadcastReceiver, new IntentFilter("BROADCAST_NETWORK_STATE_CHANGED"));
    }

    /**
     * Unregisters all broadcast receivers.
     */
    private void unregisterBroadcastReceivers() {
        // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. The catch logs the error so that onPause still finishes.
        try {
            if (networkStateBroadcastReceiver != null) {
                getActivity().unregisterReceiver(networkStateBroadcastReceiver);
            }
            if (broadcastReceiver != null) {
                getActivity().unregisterReceiver(broadcastReceiver);
            }
        } catch (Exception e) {
            LoggingUtils.logMessage("Error unregistering broadcast receivers", null);
        }
    }

    /**
     * Broadcast receiver to handle network state changes.
     */
    private BroadcastReceiver networkStateBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            handledNetworkStateChange();
        }

    };

    /**
     * Broadcast receiver to handle successful and failed events.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Either result dismisses the loading dialog before acting on the result.
            if (intent.getAction().equals("BROADCAST_ACCESS_CODE_RESEND_FINISHED")) {
                megProgressDialog.dismissLoadingDialog();

                // The extra is cast to the enum that matches the action, so the sender must put an
                // AccessCodeResendResult under BROADCAST_PARAM_RESULT.
                NetworkingConstants.AccessCodeResendResult result = (NetworkingConstants.AccessCodeResendResult)
                        intent.getSerializableExtra("BROADCAST_PARAM_RESULT");

                switch (result) {
                    case Succeeded:
                        displayAccessCodeResendSuccessfulMessage();
                        // On success, the last stack entry is removed before the access code
                        // screen opens with the stored redirect link.
                        FragmentUtils.removeLastFragmentFromStack(getActivity());
                        LoginScreenManager.getInstance(getActivity()).openAccessCodeScreen(getActivity(), redirectMeglink);
                        break;
                    // The inline message is shown and the user stays on this form to correct the
                    // address.
                    case EmailNotFound:
                        displayEmailFailureValidationMessage();
                        break;
                    case RequestFailed:
                        displayCommunicationFailureMessage();
                        break;
                }
            } else if (intent.getAction().equals("BROADCAST_PASSWORD_RESEND_FINISHED")) {
                megProgressDialog.dismissLoadingDialog();

                NetworkingConstants.PasswordResendResult result = (NetworkingConstants.PasswordResendResult)
                        intent.getSerializableExtra("BROADCAST_PARAM_RESULT");

                switch (result) {
                    case Succeeded:
                        displayPasswordResendSuccessfulMessage();
                        FragmentUtils.removeLastFragmentFromStack(getActivity());
                        // A successful password resend opens the social login screen instead of
                        // the access code screen.
                        LoginScreenManager.getInstance(getActivity()).openSocialLoginScreen(getActivity(), redirectMeglink);
                        break;
                    case EmailNotFound:
                        displayEmailFailureValidationMessage();
                        break;
                    case RequestFailed:
                        displayCommunicationFailureMessage();
                        break;
                }
            }
        }

    };

}
