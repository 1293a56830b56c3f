/*
 * Runs the sign-up screen, which offers Xing, LinkedIn and email/password registration.
 * onCreateView reads the redirect argument, then finds, styles and localizes the widgets. onResume
 * registers the result and network receivers, shows the offline banner, and resumes a social
 * sign-up whose shared-preference flag was set before the app was left. Clicks start a sign-up
 * through NativeNetworkingManager or EmailAndPasswordSignUpOrLoginTask, and broadcastReceiver
 * handles the result broadcasts by dismissing the progress dialog and showing a message, opening
 * the access-code screen, or finishing the sign-up. The text watcher and the network receiver
 * enable the email button only when online and both fields are non-blank.
 */
package com.meldavo.nativenetworking.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.meldavo.ApplicationManager;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NativeNetworkingManager.NetworkingAuthenticationService;
import com.meldavo.nativenetworking.NativeNetworkingManager.NetworkingAuthenticationType;
import com.meldavo.nativenetworking.NetworkStateManager;
import com.meldavo.nativenetworking.NetworkStateManager.NetworkState;
import com.meldavo.nativenetworking.NetworkingConstants.EmailAndPasswordResult;
import com.meldavo.nativenetworking.NetworkingConstants.LinkedinAccessTokenResult;
import com.meldavo.nativenetworking.NetworkingConstants.XingAccessTokenResult;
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

public class SignupFragment extends BaseFragment implements View.OnClickListener, TextWatcher {

	/**
	 * Bundle key under which newInstance stores the redirect link and onCreateView reads it back.
	 */
	private static String REDIRECT_MEGLINK = "REDIRECT_MEGLINK";
	/**
	 * Redirect link from the arguments, passed on to every screen or service this fragment opens:
	 * social login, edit profile, login screen and access-code screen.
	 */
	private String redirectMeglink;

	private MegButton btnSignUpWithXing;
	private MegButton btnSignUpWithLinkedin;
	private MegButton btnSignupWithEmailAndPassword;
	private MegButton btnLoginHere;
	private MegTextView txtVwSignUpWithXingValidationMessage;
	private MegTextView txtVwSignUpWithLinkedinValidationMessage;
	private MegTextView txtVwOr;
	private EditText edtTxtEmail;
	private EditText edtTxtPassword;
	private MegTextView txtVwSignUpWithEmailPasswordValidationMessage;
	private MegTextView txtVwAlreadyHaveAnAccount;
	private View alreadyHaveAnAccountLayout;
	private LinearLayout layoutNotConnected;
	private TextView txtVwNotConnected;
	private View view;
	private View orLayout;
	private MegProcessDialog megProgressDialog;
	/**
	 * Read once when the fragment object is built, not per view. It only tints the email/password
	 * button's background selector.
	 */
	int primaryColor = EventsManager.getInstance().getPrimaryColor();
	private MegTextView txtTitle;

	/**
	 * Use this factory rather than the bare constructor. onCreateView calls getArguments() without
	 * a null check, and a fragment with no arguments bundle would get null there.
	 */
	public static SignupFragment newInstance(String redirectMeglink) {
		Bundle bundle = new Bundle();
		bundle.putString(REDIRECT_MEGLINK, redirectMeglink);
		
		SignupFragment fragment = new SignupFragment();
		fragment.setArguments(bundle);
		return fragment;
	}
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    // Inflated with no parent and kept in a field, because initializeGuiRelatedVariables looks
	    // every widget up through this view.
	    view = View.inflate(getActivity(), R.layout.signup_fragment, null);

	    redirectMeglink = getArguments().getString(REDIRECT_MEGLINK);
	    
		// The order matters: the widget fields must be assigned before the styling and
		// localization steps dereference them.
		initializeGuiRelatedVariables();
		setupGuiComponents();
		setupLocalizations();
	    return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Apps without app level login show the localized title of this screen
		if(!TextUtils.isEmpty(this.getTitle()) && !EventsManager.getInstance().isAppLevelLoginEnabled()) {
			getActivity().setTitle(LocalizationManager.getString(this.getTitle()));
		}
		
		// Register the broadcast receiver for messages from authorization
		registerBroadcastReceivers();

		// show or hide the "not connected" layout
		if(NetworkStateManager.getInstance().getCurrentNetworkState() == NetworkState.Offline) {
			layoutNotConnected.setVisibility(View.VISIBLE);
		} else {
			layoutNotConnected.setVisibility(View.GONE);
		}
		
		// check if the sign up was initiated
		boolean isAuthorizationInProgress = ApplicationManager.getAppSharedPreferences(getActivity()).getBoolean("SHARED_PREFERENCE_AUTHENTICATION_IN_PROGRESS", true);
		
		// The Xing flag was set by loginToXingServer before leaving for the social login. On each
		// resume while it stays set, the sign-up is continued with the link parameters, and the
		// dialog is reopened only if an authentication is still marked in progress.
		if(isAuthorizingWithXing(getActivity())) {
			if(!megProgressDialog.isLoadingDialogShowing() && isAuthorizationInProgress == true) {
			    megProgressDialog.showLoadingDialog();
			}
			NativeNetworkingManager.getInstance(getActivity()).signUpOrLoginWithXing(getActivity(), getMegLinkParameters(), NetworkingAuthenticationType.SIGNUP);
		}
		
		// Same continuation as for Xing, driven by the LinkedIn flag that loginToLinkedinServer
		// sets.
		if(isAuthorizingWithLinkedin(getActivity())) {
			if(!megProgressDialog.isLoadingDialogShowing() && isAuthorizationInProgress == true) {
			    megProgressDialog.showLoadingDialog();
			}
			NativeNetworkingManager.getInstance(getActivity()).signUpOrLoginWithLinkedin(getActivity(), getMegLinkParameters(), NetworkingAuthenticationType.SIGNUP);
		}
	}
	
    @Override  
	public void onPause() {  
		// A dialog still showing at pause means an authentication was underway. The flag is
		// cleared so the next onResume won't reopen the dialog, and the dialog is dismissed while
		// the window is going away.
		if(megProgressDialog.isLoadingDialogShowing()) {
			ApplicationManager.getAppSharedPreferences(getActivity()).edit().putBoolean("SHARED_PREFERENCE_AUTHENTICATION_IN_PROGRESS", false).apply();
			megProgressDialog.dismissLoadingDialog();
		}
		// getView() can be null if the view was never created or is already torn down, so the
		// keyboard is hidden only when a window token exists.
		if (getView() != null) {
			Utils.hideKeyBoard(getActivity(), getView().getWindowToken());
		}
	    super.onPause();
	}
	
	@Override
	public void onDestroy() {
		// Receivers are registered in onResume but removed only here. Results that arrive while
		// paused, such as during an external social login, are therefore still delivered.
		super.onDestroy();
		unregisterBroadcastReceivers();
	}
	
	@Override
	public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Adds the home item only when there is no app-level login and the event config allows a
		// home button.
		if(!EventsManager.getInstance().isAppLevelLoginEnabled() && EventsManager.getInstance().isHomeButtonVisibleInApp()) {
			addHomeMenuItem(menu);
		}
	}

	/**
	 * Each cast must match the widget type in signup_fragment. The not-connected text is looked up
	 * inside its own layout, not the root view.
	 */
	private void initializeGuiRelatedVariables() {
		btnSignUpWithXing = (MegButton) view.findViewById(R.id.btnSignUpWithXing);
		txtVwSignUpWithXingValidationMessage = (MegTextView) view.findViewById(R.id.txtVwSignUpWithXingValidationMessage);
		btnSignUpWithLinkedin = (MegButton) view.findViewById(R.id.btnSignUpWithLinkedin);
		txtVwSignUpWithLinkedinValidationMessage = (MegTextView) view.findViewById(R.id.txtVwSignUpWithLinkedinValidationMessage);
		orLayout = view.findViewById(R.id.nn_or_layout);
		txtVwOr = (MegTextView) view.findViewById(R.id.txtVwOr);
		edtTxtEmail = (MegEditText) view.findViewById(R.id.edtTxtEmail);
		edtTxtPassword = (MegEditText) view.findViewById(R.id.edtTxtPassword);
		txtVwSignUpWithEmailPasswordValidationMessage = (MegTextView) view.findViewById(R.id.txtVwSignUpWithEmailPasswordValidationMessage);
		btnSignupWithEmailAndPassword = (MegButton) view.findViewById(R.id.btnSignupWithEmailAndPassword);
		alreadyHaveAnAccountLayout = view.findViewById(R.id.alreadyHaveAnAccountLayout);
		txtVwAlreadyHaveAnAccount = (MegTextView) view.findViewById(R.id.txt_already_have_account);
		btnLoginHere = (MegButton) view.findViewById(R.id.btn_login_here);
		layoutNotConnected = (LinearLayout) view.findViewById(R.id.layout_not_connected);
		txtVwNotConnected = (TextView) layoutNotConnected.findViewById(R.id.txt_not_connected);
		
		// The single progress dialog is shared by the click handlers, onResume, onPause and
		// broadcastReceiver, which all check isLoadingDialogShowing before showing or dismissing
		// it.
		megProgressDialog = new MegProcessDialog(getActivity());
		megProgressDialog.setLoadingDialogCancelable(true);
		
		// title
		txtTitle = (MegTextView) view.findViewById(R.id.txtTitle);
	}
	
	private void setupGuiComponents() {
		// The social buttons are visible only when the event enables that network; otherwise they
		// are GONE and take no space.
		btnSignUpWithXing.setVisibility(EventsManager.getInstance().isNetworkingXingEnabled() ? View.VISIBLE : View.GONE);
		btnSignUpWithXing.setOnClickListener(this);
		btnSignUpWithLinkedin.setVisibility(EventsManager.getInstance().isNetworkingLinkedinEnabled() ? View.VISIBLE : View.GONE);
		btnSignUpWithLinkedin.setOnClickListener(this);
		txtVwSignUpWithXingValidationMessage.setTextColor(getResources().getColor(R.color.validation_message_text));
		txtVwSignUpWithXingValidationMessage.setVisibility(View.GONE);
		
		txtVwSignUpWithLinkedinValidationMessage.setTextColor(getResources().getColor(R.color.validation_message_text));
		txtVwSignUpWithLinkedinValidationMessage.setVisibility(View.GONE);
		
		txtVwOr.setTextColor(getResources().getColor(R.color.or_text));
		
		edtTxtEmail.setTextColor(getResources().getColor(R.color.input_field_text));
		edtTxtEmail.setHintTextColor(getResources().getColor(R.color.input_field_hint_text));
		// Caps input at 50 characters, the same bound that isEmailValid and isPasswordValid check.
		edtTxtEmail.setFilters(new InputFilter[] {new InputFilter.LengthFilter(50)});
		edtTxtEmail.addTextChangedListener(this);
		edtTxtEmail.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
		
		edtTxtPassword.setTextColor(getResources().getColor(R.color.input_field_text));
		edtTxtPassword.setHintTextColor(getResources().getColor(R.color.input_field_hint_text));
		edtTxtPassword.setFilters(new InputFilter[] {new InputFilter.LengthFilter(50)});
		// Both fields share this fragment as their watcher, so afterTextChanged re-evaluates the
		// button after an edit in either one.
		edtTxtPassword.addTextChangedListener(this);
		
		txtVwSignUpWithEmailPasswordValidationMessage.setTextColor(getResources().getColor(R.color.validation_message_text));
		txtVwSignUpWithEmailPasswordValidationMessage.setVisibility(View.GONE);
		
		btnSignupWithEmailAndPassword.setTextColor(getResources().getColor(R.color.button_text));
		// The button starts disabled and is enabled only by afterTextChanged or
		// handledNetworkStateChange once both fields qualify.
		deactivateSignUpWithEmailAndPasswordButton();
		btnSignupWithEmailAndPassword.setOnClickListener(this);
        btnSignupWithEmailAndPassword.setBackgroundDrawable(NetworkingUtils.getNetworkingButtonSelector(getContext(), primaryColor));
		
		alreadyHaveAnAccountLayout.setVisibility(View.VISIBLE);
		txtVwAlreadyHaveAnAccount.setTextColor(getResources().getColor(R.color.already_have_an_account_text));
		btnLoginHere.setTextColor(getResources().getColor(R.color.login_here_button_text));
		btnLoginHere.setOnClickListener(this);
		
		txtTitle.setText(LocalizationManager.getString("register"));
	}
	
	private void setupLocalizations() {
		txtVwOr.setText(LocalizationManager.getString("option_separator_title"));
		btnSignUpWithXing.setText(LocalizationManager.getString("button_label_sign_up_with_xing"));
		btnSignUpWithLinkedin.setText(LocalizationManager.getString("button_label_sign_up_with_linkedin"));
		edtTxtEmail.setHint(LocalizationManager.getString("input_field_hint_email"));
		edtTxtPassword.setHint(LocalizationManager.getString("input_field_hint_create_password"));
		btnSignupWithEmailAndPassword.setText(LocalizationManager.getString("button_label_submit_signup"));
		txtVwAlreadyHaveAnAccount.setText(LocalizationManager.getString("label_already_have_account"));
		
		// The whole label is underlined so the button reads as a link.
		SpannableString content = new SpannableString(LocalizationManager.getString("button_label_login_here"));
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		btnLoginHere.setText(content);
		txtVwNotConnected.setText(LocalizationManager.getString("no_internet_connection"));
	}

	private boolean isPasswordFieldEmpty() {
		// Trimming makes whitespace-only input count as empty, so "   " leaves the submit button
		// disabled.
		return edtTxtPassword.getText().toString().trim().length() == 0;
	}
	
	private boolean isEmailFieldEmpty() {
		return edtTxtEmail.getText().toString().trim().length() == 0;
	}
	
	/**
	 * Only length and non-blankness are checked here, for enabling the button. A non-blank entry
	 * such as "abc" passes, and the address format is judged later in onClick by
	 * NetworkingUtils.isEmailValid.
	 */
	private boolean isEmailValid() {
		if ((edtTxtEmail.getText().length() <= 50) && !isEmailFieldEmpty())
			return true;
		return false;
	}
	
	private boolean isPasswordValid() {
		if ((edtTxtPassword.getText().length() <= 50) && !isPasswordFieldEmpty())
			return true;
		return false;
	}
	
	/**
	 * Builds one message from the two format checks. If both fail, the result is two lines, "-
	 * <email msg>" and "- <password msg>", joined by a newline. If only one fails, its text
	 * appears without a dash. If neither fails, the label is still made visible, with empty text.
	 */
	private void displayEmailPasswordValidationMessage() {
		String validationMessage = "";
		String emailValidationMessage = "";
		String passwordValidationMessage = "";
		
		if (!NetworkingUtils.isEmailValid(edtTxtEmail.getText().toString()))
			emailValidationMessage = LocalizationManager.getString("validation_message_invalid_email");

		if (!NetworkingUtils.isPasswordValid(edtTxtPassword.getText().toString()))
			passwordValidationMessage = LocalizationManager.getString("validation_message_invalid_password");
		
		if (emailValidationMessage.length() > 0 && passwordValidationMessage.length() > 0) {
			emailValidationMessage = "- " + emailValidationMessage;
			passwordValidationMessage = "- " + passwordValidationMessage;
			validationMessage = String.format("%s\n%s", emailValidationMessage, passwordValidationMessage);
		} else if (emailValidationMessage.length() > 0) {
			validationMessage = emailValidationMessage;
		} else if (passwordValidationMessage.length() > 0) {
			validationMessage = passwordValidationMessage;
		}
		
		txtVwSignUpWithEmailPasswordValidationMessage.setText(validationMessage);
		txtVwSignUpWithEmailPasswordValidationMessage.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Used only for the EmailTaken result of the email/password sign-up.
	 */
	private void displaySignnupWithEmailPasswordFailedValidationMessage() {
		String emailTakenMessage = LocalizationManager.getString("validation_message_email_taken");
		
		txtVwSignUpWithEmailPasswordValidationMessage.setText(emailTakenMessage);
		txtVwSignUpWithEmailPasswordValidationMessage.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Shown as a long toast for any RequestFailed result, regardless of which sign-up method was
	 * used.
	 */
	private void displayCommunicationFailureMessage() {
		String communicationFailureMessage = LocalizationManager.getString("error_message_request_failed");
		Toast.makeText(getActivity(), communicationFailureMessage, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Hides all three inline messages so that a fresh attempt doesn't show a previous attempt's
	 * error.
	 */
	private void clearValidationMessages() {
		txtVwSignUpWithXingValidationMessage.setVisibility(View.GONE);
		txtVwSignUpWithLinkedinValidationMessage.setVisibility(View.GONE);
		txtVwSignUpWithEmailPasswordValidationMessage.setVisibility(View.GONE);
	}
	
	private void activateSignUpWithEmailAndPasswordButton() {
		btnSignupWithEmailAndPassword.setEnabled(true);
	}

	private void deactivateSignUpWithEmailAndPasswordButton() {
		btnSignupWithEmailAndPassword.setEnabled(false);
	}
	
	private void activateSignUpWithXingButton() {
		btnSignUpWithXing.setEnabled(true);
	}
	
	private void deactivateSignUpWithXingButton() {
		btnSignUpWithXing.setEnabled(false);
	}
	
	private void activateSignUpWithLinkedinButton() {
		btnSignUpWithLinkedin.setEnabled(true);
	}
	
	private void deactivateSignUpWithLinkedinButton() {
		btnSignUpWithLinkedin.setEnabled(false);
	}
	
	/**
	 * The flag must be written before the app is left, so that onResume can recognise the return
	 * and complete the Xing sign-up.
	 */
	private void loginToXingServer() {
		// Add the flag indicating that Xing sign up is in progress
		ApplicationManager.getAppSharedPreferences(getActivity()).edit().putBoolean("SHARED_PREFERENCE_XING_AUTHORIZATION_IN_PROGRESS", true).apply();
		
		NativeNetworkingManager.getInstance(getActivity()).loginToSocialNetworkAndReturnToApplication(getActivity(), NetworkingAuthenticationService.XING, NetworkingAuthenticationType.SIGNUP, redirectMeglink);
	}

	/**
	 * Mirrors loginToXingServer, using the LinkedIn flag.
	 */
	private void loginToLinkedinServer() {
		// Add the flag that indicates Linkedin sign up is in progress
		ApplicationManager.getAppSharedPreferences(getActivity()).edit().putBoolean("SHARED_PREFERENCE_LINKEDIN_AUTHORIZATION_IN_PROGRESS", true).apply();
		
		NativeNetworkingManager.getInstance(getActivity()).loginToSocialNetworkAndReturnToApplication(getActivity(), NetworkingAuthenticationService.LINKEDIN, NetworkingAuthenticationType.SIGNUP, redirectMeglink);
	}

	/**
	 * Sends the trimmed values, while onClick validated the untrimmed text. The call returns right
	 * away, and the outcome is handled in broadcastReceiver under the email/password finished
	 * action.
	 */
	private void signUpWithEmailAndPassword() {
		String email = edtTxtEmail.getText().toString().trim();
		String password = edtTxtPassword.getText().toString().trim();
		
		EmailAndPasswordSignUpOrLoginTask emailAndPasswordSignUpOrLoginTask = new EmailAndPasswordSignUpOrLoginTask(getActivity(), email, password, NetworkingAuthenticationType.SIGNUP);
		emailAndPasswordSignUpOrLoginTask.execute();
	}
	
	/**
	 * Reads the state from NetworkStateManager. Online re-enables the social buttons and enables
	 * the email button only if both fields qualify. Offline shows the banner and disables all
	 * three buttons. Any other state leaves the screen unchanged.
	 */
	private void handledNetworkStateChange() {
		NetworkState networkState = NetworkStateManager.getInstance().getCurrentNetworkState();
		if (networkState == NetworkState.Online) {
			layoutNotConnected.setVisibility(View.GONE);
			
			activateSignUpWithXingButton();
			activateSignUpWithLinkedinButton();
			
			if (isEmailValid() && isPasswordValid())
				activateSignUpWithEmailAndPasswordButton();
			else
				deactivateSignUpWithEmailAndPasswordButton();
	    }
	    else if (networkState == NetworkState.Offline) {
	    	layoutNotConnected.setVisibility(View.VISIBLE);
	    	
	    	deactivateSignUpWithEmailAndPasswordButton();
	    	deactivateSignUpWithXingButton();
	    	deactivateSignUpWithLinkedinButton();
	    }
	}
	
	/**
	 * False when the key is absent, so nothing is resumed unless loginToXingServer set it.
	 */
	private static boolean isAuthorizingWithXing(Context context) {
		return ApplicationManager.getAppSharedPreferences(context).getBoolean("SHARED_PREFERENCE_XING_AUTHORIZATION_IN_PROGRESS", false);
	}
	
	private static boolean isAuthorizingWithLinkedin(Context context) {
		return ApplicationManager.getAppSharedPreferences(context).getBoolean("SHARED_PREFERENCE_LINKEDIN_AUTHORIZATION_IN_PROGRESS", false);
	}
	
	/**
	 * The attendee details fetch and the attendee sync start before any navigation. The device is
	 * registered with networking last, whichever screen is opened.
	 */
	private void handleSuccessfulSignup() {
		// Clearing the back stack detaches this fragment, so the activity is kept for what follows.
		FragmentActivity activity = getActivity();
		NativeNetworkingManager.getInstance(activity).fetchLoggedAttendeeDetailsFromServer(false);
		AttendeesSyncManager.getInstance(activity).sync();

		if (EventsManager.getInstance().isAppLevelLoginEnabled()) {
			FragmentUtils.openEventsListOrDefaultEvent(activity);
		} else {
			// The meetings-enabled setting of the current event is what gets passed to the
			// edit-profile screen as the returned-from-login argument.
			boolean isReturnedFromLogin = CurrentEventConfigurationProvider.isNetworkingMeetingsEnabled();
			FragmentUtils.clearFragmentBackStack(activity);
			FragmentUtils.openEditProfileScreen(activity, isReturnedFromLogin, true, redirectMeglink);
		}

		NativeNetworkingManager nativeNetworkingManager = NativeNetworkingManager.getInstance(activity);
		nativeNetworkingManager.registerDeviceToNetworking();
	}
	
	/**
	 * Hides the keyboard for both fields first, then dispatches on the clicked view by identity.
	 */
	@Override
	public void onClick(View currentView) {
		// Hide keyboard
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(edtTxtEmail.getWindowToken(), 0);
    	imm.hideSoftInputFromWindow(edtTxtPassword.getWindowToken(), 0);

    	// For social sign-up, the dialog is shown before leaving the app, and onPause or
    	// broadcastReceiver later dismisses it.
    	if (currentView == btnSignUpWithXing) {
			megProgressDialog.showLoadingDialog();
			clearValidationMessages();
    		loginToXingServer();
    	}
    	else if (currentView == btnSignUpWithLinkedin) {
    		megProgressDialog.showLoadingDialog();
    		clearValidationMessages();
    		loginToLinkedinServer();
    	}
    	else if (currentView == btnSignupWithEmailAndPassword) {
    		// The button may be enabled for any non-blank input, so the real format check happens
    		// here. On failure, no request is sent and the inline message explains why.
    		if (NetworkingUtils.isEmailValid(edtTxtEmail.getText().toString()) && NetworkingUtils.isPasswordValid(edtTxtPassword.getText().toString())) {
				megProgressDialog.showLoadingDialog();
    			clearValidationMessages();
				signUpWithEmailAndPassword();
    		}
    		else {
	    		displayEmailPasswordValidationMessage();
    		}
    	} else if(currentView == btnLoginHere) {
			// Marks sign-up as successful and clears the session token before switching to the
			// social login screen.
			ApplicationManager.getAppSharedPreferences(getActivity()).edit().putBoolean("SHARED_PREFERENCE_SIGNUP_SUCCESSFULL", true).apply();
			NativeNetworkingManager.getInstance(getActivity()).setSessionToken(null);
    		LoginScreenManager.getInstance(getActivity()).openSocialLoginScreen(getActivity(), redirectMeglink);
    	}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	/**
	 * The button is enabled only when the connection is active and both fields are non-blank and
	 * within 50 characters. This uses NetworkUtils, whereas handledNetworkStateChange uses the
	 * NetworkStateManager state.
	 */
	@Override
	public void afterTextChanged(Editable s) {
    	// Check the current internet connection together with the input fields
        if (NetworkUtils.isInternetActivated(getActivity()) && isEmailValid() && isPasswordValid())
        	activateSignUpWithEmailAndPasswordButton();
        else
        	deactivateSignUpWithEmailAndPasswordButton();
	}
	
	/**
	 * Reacts to BROADCAST_NETWORK_STATE_CHANGED by re-evaluating the banner and the buttons.
	 */
	private BroadcastReceiver networkStateBroadcastReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	handledNetworkStateChange();
	    }
	};

	// Handles the results of the email/password, Xing and Linkedin sign up requests
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		// Whatever the action, the in-progress flag is cleared and the dialog is closed before the
		// result is dispatched.
		@Override
		public void onReceive(Context context, Intent intent) {
			// reset the authentication in progress flag
			ApplicationManager.getAppSharedPreferences(getActivity()).edit().putBoolean("SHARED_PREFERENCE_AUTHENTICATION_IN_PROGRESS", false).apply();
			// close the loading dialog if necessary
			if (megProgressDialog.isLoadingDialogShowing())
				megProgressDialog.dismissLoadingDialog();
				
			if(intent.getAction().equals("BROADCAST_SIGN_UP_WITH_EMAIL_AND_PASSWORD_FINISHED")) {
			    // The result enum is carried as a Serializable extra under BROADCAST_PARAM_RESULT.
			    EmailAndPasswordResult signUpWithEmailAndPasswordResult = (EmailAndPasswordResult) intent.getSerializableExtra("BROADCAST_PARAM_RESULT");
			    switch (signUpWithEmailAndPasswordResult) {
				case EmailTaken:
					displaySignnupWithEmailPasswordFailedValidationMessage();
					break;
					
				// An invalid result drops the session token, marks authentication as unsuccessful
				// and sends the user to the access-code screen.
				case Invalid:
					// reset tokens
					NativeNetworkingManager.getInstance(getActivity()).setSessionToken(null);
					ApplicationManager.getAppSharedPreferences(context).edit().putBoolean("SHARED_PREFERENCE_AUTHENTICATION_SUCCESSFULL", false).apply();
					LoginScreenManager.getInstance(getActivity()).openAccessCodeScreen(getActivity(), redirectMeglink);
					break;

				case RequestFailed:
					displayCommunicationFailureMessage();
					break;
					
				case Succeeded:
					handleSuccessfulSignup();
					break;

				// Any result not listed leaves the screen as it is.
				default:
					break;
			    }
			} else if(intent.getAction().equals("BROADCAST_SIGN_UP_WITH_XING_FINISHED")) {
			    XingAccessTokenResult xingAccessTokenResult = (XingAccessTokenResult) intent.getSerializableExtra("BROADCAST_PARAM_RESULT");
			    switch (xingAccessTokenResult) {
				case Invalid:
					// reset tokens
					NativeNetworkingManager.getInstance(getActivity()).setSessionToken(null);
					ApplicationManager.getAppSharedPreferences(context).edit().putBoolean("SHARED_PREFERENCE_AUTHENTICATION_SUCCESSFULL", false).apply();
					LoginScreenManager.getInstance(getActivity()).openAccessCodeScreen(getActivity(), redirectMeglink);
		    		break;

				case RequestFailed:
					displayCommunicationFailureMessage();
					break;
					
				case Succeeded:
					handleSuccessfulSignup();
			    	break;

				default:
					break;
			    }
			} else if(intent.getAction().equals("BROADCAST_SIGN_UP_WITH_LINKEDIN_FINISHED")) {
				LinkedinAccessTokenResult signUpWithLinkedinResult = (LinkedinAccessTokenResult) intent.getSerializableExtra("BROADCAST_PARAM_RESULT");
			    switch (signUpWithLinkedinResult) {
				case Invalid:
					// reset tokens
					NativeNetworkingManager.getInstance(getActivity()).setSessionToken(null);
					ApplicationManager.getAppSharedPreferences(context).edit().putBoolean("SHARED_PREFERENCE_AUTHENTICATION_SUCCESSFULL", false).apply();
					LoginScreenManager.getInstance(getActivity()).openAccessCodeScreen(getActivity(), redirectMeglink);
		    		break;

				case RequestFailed:
					displayCommunicationFailureMessage();
					break;
					
				case Succeeded:
					handleSuccessfulSignup();
			    	break;

				default:
					break;
			    }
			}
		}
    };
	
	/**
	 * onResume runs on every return to the screen, while unregistering happens only in onDestroy.
	 * This guard keeps the receivers from being registered more than once.
	 */
	private boolean receiversRegistered = false;

	private void registerBroadcastReceivers() {
	    if (receiversRegistered) {
	        return;
	    }
	    receiversRegistered = true;
	    // register receiver for authentication response
	    registerAppReceiver(broadcastReceiver, new IntentFilter("BROADCAST_SIGN_UP_WITH_EMAIL_AND_PASSWORD_FINISHED"));
	    registerAppReceiver(broadcastReceiver, new IntentFilter("BROADCAST_SIGN_UP_WITH_XING_FINISHED"));
	    registerAppReceiver(broadcastReceiver, new IntentFilter("BROADCAST_SIGN_UP_WITH_LINKEDIN_FINISHED"));
	    // register receiver for network state change
    	registerAppReceiver(networkStateBroadcastReceiver, new IntentFilter("BROADCAST_NETWORK_STATE_CHANGED"));
	}

	/**
	 * On Android 13 and later, RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
	 * Older versions have no such flag and use the two-argument call.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(receiver, filter);
		}
	}
	
	/**
	 * The guard is reset first, so a later onResume can register again. A single
	 * unregisterReceiver call removes a receiver from all of its filters.
	 */
	private void unregisterBroadcastReceivers() {
	    receiversRegistered = false;
	    // unregister receiver for network state change
	    try {
		    if (networkStateBroadcastReceiver != null) {
		    	getActivity().unregisterReceiver(networkStateBroadcastReceiver);
			}
		    // unregister receiver for authentication response
		    if (broadcastReceiver != null) {
		    	getActivity().unregisterReceiver(broadcastReceiver);
			}
	    }
	    catch (Exception e) {
	    	// Unregistering a receiver that is not registered throws, and that exception is only
	    	// logged here without its details.
	    	LoggingUtils.logMessage("Error unregistering broadcast receivers", null);
	    }
	}
}
