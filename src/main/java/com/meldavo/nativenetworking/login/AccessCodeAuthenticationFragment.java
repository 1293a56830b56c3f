package com.meldavo.nativenetworking.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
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

import androidx.core.content.ContextCompat;

import com.meldavo.ApplicationManager;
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
import com.meldavo.utils.NetworkUtils;
import com.meldavo.utils.Utils;
import com.meldavo.widget.MegButton;
import com.meldavo.widget.MegEditText;
import com.meldavo.widget.MegProcessDialog;
import com.meldavo.widget.MegTextView;

/**
 * Screen where the user enters an access code. The submit button is enabled only while the code
 * passes isAccessCodeValid and the device is online. The result arrives asynchronously through the
 * BROADCAST_ACCESS_CODE_AUTHENTICATION_FINISHED broadcast.
 */
public class AccessCodeAuthenticationFragment extends BaseFragment implements View.OnClickListener, TextWatcher{
    
    /**
     * Bundle key under which newInstance stores the MegLink to open after validation.
     */
    private static String REDIRECT_MEGLINK_KEY = "redirect_meglink_key";
    
    /**
     * Read once, when the fragment object is created, and reused for the authenticate button
     * background.
     */
    int primaryColor = EventsManager.getInstance().getPrimaryColor();
    
    private View view;
    
    private String redirectMeglink;
    
    private MegTextView txtVwEnterAccessCodePrompt;
    
    private MegEditText edtTxtAccessCode;
    
    private MegTextView txtVwValidationMessage;
    
    private MegButton btnAuthenticate;
    
    private MegButton btnRequestNewAccessCode;
    
    private MegTextView txtVwAlreadyHaveAnAccount;
    
    private MegButton btnLoginHere;
    
    private TextView txtVwNotConnected;
    
    private LinearLayout layoutNotConnected;
    
    private MegTextView txtTitle;
    
    private LinearLayout layoutAlreadyValidated;
    
    private MegProcessDialog megProgressDialog;
    
    private boolean receiversRegistered;
    
    /**
     * Constructor method.
     */
    public AccessCodeAuthenticationFragment(){
        
    }// ctor
    
    /**
     * Creates an instance of the AccessCodeAuthenticationFragment.
     *
     * @param targetMeglink the target MegLink to open after successful validation.
     *
     * @return the newly built instance.
     */
    public static AccessCodeAuthenticationFragment newInstance(String targetMeglink){
        AccessCodeAuthenticationFragment instance = new AccessCodeAuthenticationFragment();
        
        // The target MegLink goes into the arguments rather than a field so that it is still
        // available when the fragment is recreated. A null target is stored as null.
        Bundle args = new Bundle();
        args.putString(REDIRECT_MEGLINK_KEY, targetMeglink);
        
        instance.setArguments(args);
        
        return instance;
    }// newInstance
    
    // ---------- Lifecycle management ---------- //
    
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle){
        view = View.inflate(getActivity(), R.layout.access_code_authentication_fragment, null);
        
        Bundle args = getArguments();
        // Arguments must have been set through newInstance. Without them getArguments() returns
        // null and this line throws.
        redirectMeglink = args.getString(REDIRECT_MEGLINK_KEY);
        
        // resolve important GUI components/variables
        initializeGuiRelatedVariables();
        
        // setup GUI components
        setupGuiComponents();
        
        // set localizations
        setupLocalizations();
        
        return view;
    }// onCreateView
    
    @Override
    public void onResume(){
        super.onResume();
        
        // The activity title is set only when the fragment has a non-empty title and app-level
        // login is disabled.
        if(!TextUtils.isEmpty(getTitle()) && !EventsManager.getInstance().isAppLevelLoginEnabled()){
            getActivity().setTitle(LocalizationManager.getString(getTitle()));
        }
        // register receivers
        registerBroadcastReceivers();
        
        // Network changes that happen while the receivers are not registered are never delivered,
        // so the offline notice is re-synced from the current state here. Any state other than
        // Offline hides the notice. The button state is not touched.
        if(NetworkStateManager.getInstance().getCurrentNetworkState() == NetworkStateManager.NetworkState.Offline){
            layoutNotConnected.setVisibility(View.VISIBLE);
        }else{
            layoutNotConnected.setVisibility(View.GONE);
        }
        
    }// onResume
    
    @Override
    public void onPause(){
        super.onPause();
        
        if(edtTxtAccessCode != null){
            Utils.hideKeyBoard(getActivity(), edtTxtAccessCode.getWindowToken());
        }
    }// onPause
    
    @Override
    public void onDestroy(){
        // Both receivers are released here rather than in onPause, so they keep receiving
        // broadcasts while the fragment is paused.
        super.onDestroy();
        
        // unregister broadcast receivers
        unregisterBroadcastReceivers();
    }// onDestroy
    
    @Override
    public void onCreateOptionsMenu(ActionBarMenu menu,MenuInflater menuInflater){
        super.onCreateOptionsMenu(menu, menuInflater);
        // The home item is added only when app-level login is disabled and the app shows a home
        // button.
        if(!EventsManager.getInstance().isAppLevelLoginEnabled()){
            
            if(EventsManager.getInstance().isHomeButtonVisibleInApp()){
                
                addHomeMenuItem(menu);
                
            }
        }
        
    }// onCreateOptionsMenu
    
    // ---------- GUI Management ---------- //
    
    /**
     * Initializes frequently used GUI related variables (View resolutions).
     */
    private void initializeGuiRelatedVariables(){
        txtVwEnterAccessCodePrompt = (MegTextView) view.findViewById(R.id.txt_enter_access_code_prompt);
        edtTxtAccessCode = (MegEditText) view.findViewById(R.id.edt_txt_access_code);
        txtVwValidationMessage = (MegTextView) view.findViewById(R.id.txt_validation_message);
        btnAuthenticate = (MegButton) view.findViewById(R.id.btn_authenticate);
        btnRequestNewAccessCode = (MegButton) view.findViewById(R.id.btn_request_new_access_code);
        txtVwAlreadyHaveAnAccount = (MegTextView) view.findViewById(R.id.txt_already_have_account);
        btnLoginHere = (MegButton) view.findViewById(R.id.btn_login_here);
        layoutNotConnected = (LinearLayout) view.findViewById(R.id.layout_not_connected);
        // The label is looked up inside the not-connected layout, not inside the root view.
        txtVwNotConnected = (TextView) layoutNotConnected.findViewById(R.id.txt_not_connected);
        
        layoutAlreadyValidated = (LinearLayout) view.findViewById(R.id.already_have_registered_code);
        
        // Not cancelable, so the user cannot dismiss it while a request runs. Only the result
        // broadcast dismisses it.
        megProgressDialog = new MegProcessDialog(getActivity());
        megProgressDialog.setLoadingDialogCancelable(false);
        txtTitle = (MegTextView) view.findViewById(R.id.txtTitle);
    }// initializeGuiRelatedVariables
    
    /**
     * Setups the visual components of the fragment.
     */
    private void setupGuiComponents(){
        // setup prompt label
        txtVwEnterAccessCodePrompt.setTextColor(getResources().getColor(R.color.enter_access_code_prompt_text));
        
        // setup associated fields
        edtTxtAccessCode.setTextColor(getResources().getColor(R.color.input_field_text));
        edtTxtAccessCode.setHintTextColor(getResources().getColor(R.color.input_field_hint_text));
        edtTxtAccessCode.addTextChangedListener(this);
        
        // setup authenticate button
        btnAuthenticate.setTextColor(getResources().getColor(R.color.button_text));
        // The button starts disabled. Only afterTextChanged or a network state change can enable
        // it.
        deactivateAuthenticateButton();
        btnAuthenticate.setOnClickListener(this);
        
        btnAuthenticate.setBackgroundDrawable(NetworkingUtils.getNetworkingButtonSelector(getContext(), primaryColor));
        
        // setup validation message
        txtVwValidationMessage.setTextColor(getResources().getColor(R.color.validation_message_text));
        txtVwValidationMessage.setVisibility(View.GONE);
        
        // setup request access code button
        btnRequestNewAccessCode.setTextColor(getResources().getColor(R.color.request_new_access_code_button_text));
        btnRequestNewAccessCode.setOnClickListener(this);
        
        // setup already have account label
        txtVwAlreadyHaveAnAccount.setTextColor(getResources().getColor(R.color.already_have_an_account_text));
        
        // The "already have an account" section is shown only when an access code was stored by an
        // earlier successful validation.
        if(TextUtils.isEmpty(ApplicationManager.getAppSharedPreferences(getActivity())
                .getString("APPLICATION_VALIDATION_CODE", null))){
            layoutAlreadyValidated.setVisibility(View.GONE);
        }else{
            layoutAlreadyValidated.setVisibility(View.VISIBLE);
        }
        
        // setup login here button
        btnLoginHere.setTextColor(getResources().getColor(R.color.login_here_button_text));
        btnLoginHere.setOnClickListener(this);
        txtTitle.setText(LocalizationManager.getString("validate"));
        
    }// setupGuiComponents
    
    /**
     * Sets up the gui localizations.
     */
    private void setupLocalizations(){
        // label that prompts the user to provide an access code
        txtVwEnterAccessCodePrompt.setText(LocalizationManager.getString("label_enter_access_code"));
        
        // field where the access code MUST be provided
        edtTxtAccessCode.setHint(LocalizationManager.getString("input_field_hint_access_code"));
                
        // button that initiates the access code authentication procedure
        btnAuthenticate.setText(LocalizationManager.getString("button_label_submit_access_code"));
        
        // button that initiates the access code request procedure
        btnRequestNewAccessCode.setText(LocalizationManager
                .getString("button_label_request_new_access_code"));
        // Overrides the resource color set in setupGuiComponents. This works because
        // setupLocalizations runs after it, so the primary color wins.
        btnRequestNewAccessCode.setTextColor(EventsManager.getInstance().getPrimaryColor());
        
        // label that prompts the user if an account has already been created
        txtVwAlreadyHaveAnAccount.setText(LocalizationManager.getString("label_already_have_account"));
        
        // button that opens the login screen
        btnLoginHere.setText(LocalizationManager.getString("button_label_open_login"));
        // Same override as for the request button: the primary color replaces the resource color
        // set earlier.
        btnLoginHere.setTextColor(EventsManager.getInstance().getPrimaryColor());
        
        txtVwNotConnected.setText(LocalizationManager.getString("no_internet_connection"));
    }// setupLocalizations
    
    /**
     * Displays the error message which informs the user that the provided access code was not authenticated.
     */
    private void displayAuthenticationFailureValidationMessage(){
        String message = LocalizationManager.getString("validation_message_access_code_invalid");
        txtVwValidationMessage.setText(message);
        txtVwValidationMessage.setVisibility(View.VISIBLE);
    }// displayAuthenticationFailureValidationMessage
    
    /**
     * Displays the error message which informs the user that the authentication request failed.
     */
    private void displayCommunicationFailureMessage(){
        String message = LocalizationManager.getString("error_message_request_failed");
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }// displayCommunicationFailureMessage
    
    /**
     * Displays a toast that informs the user that the given access code was already activated.
     */
    protected void displayAccountAlreadyActivatedMessage(){
        String message = LocalizationManager.getString("account_already_activated");
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }// displayAccountAlreadyActivatedMessage
    
    /**
     * Clears any of the displayed validation messages over the GUI components.
     */
    private void clearValidationMessages(){
        txtVwValidationMessage.setVisibility(View.GONE);
    }// clearValidationMessages
    
    /**
     * Activates the authenticate button of the fragment.
     */
    private void activateAuthenicateButton(){
        btnAuthenticate.setEnabled(true);
    }// activateAuthenicateButton
    
    /**
     * Deactivates the authenticate button of the fragment.
     */
    private void deactivateAuthenticateButton(){
        btnAuthenticate.setEnabled(false);
    }// deactivateAuthenticateButton
    
    // ---------- Validations ---------- //
    
    /**
     * Determines if the current text inside the access code field is empty (trimmed). (true for empty, false if not)
     *
     * @return true for empty, false if not.
     */
    private boolean isAccessCodeFieldEmpty(){
        // The text is trimmed, so a field holding only whitespace counts as empty.
        String text = edtTxtAccessCode.getText().toString().trim();
        if(text.length() == 0){
            return true;
        }else{
            return false;
        }
    }// isAccessCodeFieldEmpty
    
    /**
     * Determines if the current text inside the access code field is valid (true if valid, false if not).
     *
     * @return true if valid, false if not.
     */
    private boolean isAccessCodeValid(){
        
        // at most 50 characters and not blank
        if(edtTxtAccessCode.getText().length() <= 50 && !isAccessCodeFieldEmpty()){
            return true;
        }else{
            return false;
        }
    }// isAccessCodeValid
    
    // ---------- Execution ---------- //
    
    /**
     * Performs the authorization related to the access code.
     */
    private void performAccessCodeAuthentication(){
        // The trimmed code is sent. The Succeeded branch stores the same trimmed form.
        String accessCode = edtTxtAccessCode.getText().toString().trim();
        
        // perform the authorization operation
        NativeNetworkingManager.getInstance(getActivity()).performAccessCodeAuthorization(accessCode);
    }// performAccessCodeAuthentication
    
    /**
     * Updates the offline notice and the authenticate button according to the current network state.
     */
    private void handledNetworkStateChange(){
        NetworkStateManager.NetworkState currentNetworkState = NetworkStateManager.getInstance().getCurrentNetworkState();
        // Only Online and Offline are handled. Any other state leaves the notice and the button as
        // they are.
        if(currentNetworkState == NetworkStateManager.NetworkState.Online){
            layoutNotConnected.setVisibility(View.GONE);
            if(isAccessCodeValid()){
                activateAuthenicateButton();
            }else{
                deactivateAuthenticateButton();
            }
        }else if(currentNetworkState == NetworkStateManager.NetworkState.Offline){
            layoutNotConnected.setVisibility(View.VISIBLE);
            deactivateAuthenticateButton();
        }
    }// handledNetworkStateChange
    
    // ---------- Event handlers ---------- //
    
    private BroadcastReceiver networkStateBroadcastReceiver = new BroadcastReceiver(){
        
        @Override
        public void onReceive(Context context, Intent intent){
            handledNetworkStateChange();
            
        }
    };
    
    /**
     * Event handler for the onClick event.
     */
    @Override
    public void onClick(View view){
        // The keyboard is hidden before any button is handled, including clicks on unrelated
        // views.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edtTxtAccessCode.getWindowToken(), 0);
        if(view == btnAuthenticate){
            
            // display the process dialog
            megProgressDialog.showLoadingDialog();
            
            // clear the validation messages over the GUI components
            clearValidationMessages();
            
            // perform the access code authentication
            performAccessCodeAuthentication();
            
        }else if(view == btnLoginHere){
            
            // Both flags are set to true before navigating. apply() writes to disk asynchronously,
            // but the in-memory preferences are updated immediately, so the login screen already
            // sees them.
            ApplicationManager.getAppSharedPreferences(getActivity()).edit()
                    .putBoolean("SHARED_PREFERENCE_AUTHENTICATION_SUCCESSFULL", true).apply();
            
            ApplicationManager.getAppSharedPreferences(getActivity()).edit()
                    .putBoolean("SHARED_PREFERENCE_SIGNUP_SUCCESSFULL", true).apply();
            
            // open the login screen
            LoginScreenManager.getInstance(getActivity()).openLoginScreen(getActivity(), redirectMeglink);
            
        }else if(view == btnRequestNewAccessCode){
            // open the screen that resends the access code related to the
            // device
            LoginScreenManager.getInstance(getActivity()).openAccessCodeResendScreen(getActivity(), redirectMeglink);
        }
        
    }// onClick
    
    /**
     * Event handler for after text changed event.
     */
    @Override
    public void afterTextChanged(Editable editable){
        // Online status is checked through NetworkUtils here, while handledNetworkStateChange uses
        // NetworkStateManager. Both the validity check and the online check must pass.
        if(isAccessCodeValid() && NetworkUtils.isInternetActivated(getActivity())){
            activateAuthenicateButton();
        }else{
            deactivateAuthenticateButton();
        }
        
    }// afterTextChanged
    
    /**
     * The broadcast receiver.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent){
            
            // Only the authentication-finished action is handled. Any other action delivered to
            // this receiver is ignored.
            if(intent.getAction().equals("BROADCAST_ACCESS_CODE_AUTHENTICATION_FINISHED")){
                
                // The dialog is dismissed for every result, before branching.
                megProgressDialog.dismissLoadingDialog();
                NetworkingConstants.AccessCodeAuthenticationResult result = (NetworkingConstants.AccessCodeAuthenticationResult) intent
                        .getSerializableExtra("BROADCAST_PARAM_RESULT");
                
                // The result extra must be present. Switching on a null enum throws a
                // NullPointerException.
                switch(result){
                    case Succeeded:
                        
                        // store the used access code in shared preferences
                        String accessCode = edtTxtAccessCode.getText().toString().trim();
                        // Storing the code reveals the "already validated" section on the next
                        // visit. It also lets LoginScreenManager.openLoginScreen skip the
                        // validation screen.
                        ApplicationManager.getAppSharedPreferences(getActivity()).edit()
                                .putString("APPLICATION_VALIDATION_CODE", accessCode).apply();
                        
                        // open login screen
                        LoginScreenManager.getInstance(getActivity()).openLoginScreen(getActivity(), redirectMeglink);
                        break;
                    
                    // Unlike Succeeded, this branch stores no code before opening the login
                    // screen.
                    case AlreadyActivated:
                        
                        // display the account has already activated message
                        displayAccountAlreadyActivatedMessage();
                        
                        // open the login screen
                        LoginScreenManager.getInstance(getActivity()).openLoginScreen(getActivity(), redirectMeglink);
                        
                        break;
                    
                    // The user stays on this screen with an inline message and can edit the code
                    // and retry.
                    case Failed:
                        
                        // display the authentication failure message
                        displayAuthenticationFailureValidationMessage();
                        break;
                    
                    // A transport failure only shows a toast. The validation message is left
                    // hidden.
                    case RequestFailed:
                        
                        displayCommunicationFailureMessage();
                        break;
                }
            }
            
        }
    };
    
    // ---------- Broadcast Receiver Registering ---------- //
    
    /**
     * Registers the broadcast receivers.
     */
    private void registerBroadcastReceivers(){
        if(receiversRegistered){
            return;
        }
        receiversRegistered = true;
        // RECEIVER_NOT_EXPORTED means only broadcasts sent from within this app are delivered.
        ContextCompat.registerReceiver(getActivity(), broadcastReceiver,
                new IntentFilter("BROADCAST_ACCESS_CODE_AUTHENTICATION_FINISHED"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), networkStateBroadcastReceiver,
                new IntentFilter("BROADCAST_NETWORK_STATE_CHANGED"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        
    }// registerBroadcastReceivers
    
    /**
     * Unregisters the BroadcastReceivers.
     */
    public void unregisterBroadcastReceivers(){
        receiversRegistered = false;
        
        // Both unregister calls share one try block, so if the first one throws, the second is
        // skipped. The exception is logged and swallowed.
        try{
            if(networkStateBroadcastReceiver != null){
                getActivity().unregisterReceiver(networkStateBroadcastReceiver);
            }
            if(broadcastReceiver != null){
                getActivity().unregisterReceiver(broadcastReceiver);
            }
        }catch(Exception ex){
            LoggingUtils.logMessage("Error unregistering broadcast receivers", null);
        }
    }// unregisterBroadcastReceivers
    
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after){
        
    }
    
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count){
        
    }
}// AccessCodeAuthenticationFragment
