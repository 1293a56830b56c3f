/*
 * Shows the social sign-in screen with Xing, LinkedIn and Facebook buttons, a switch to the other
 * login screen and an optional access-code button, and carries a sign-in through the provider
 * round trip. A tap writes a per-provider in-progress flag to the app's shared preferences and
 * hands off to NativeNetworkingManager's provider login. When the screen resumes with meglink
 * parameters, every flagged provider gets its sign-up-or-login call. The outcome arrives as a
 * broadcast while the screen is resumed: success fetches the attendee, syncs attendees, navigates
 * and registers the device, and failures show an inline message or a toast. A second receiver
 * enables or disables the buttons as the network goes online or offline.
 */
package com.meldavo.nativenetworking.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.meldavo.nativenetworking.list.AttendeesSyncManager;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.NetworkUtils;
import com.meldavo.utils.Utils;
import com.meldavo.widget.MegButton;
import com.meldavo.widget.MegProcessDialog;
import com.meldavo.widget.MegTextView;

import java.net.URLDecoder;

public class LoginSocialFragment extends BaseFragment implements View.OnClickListener
{
    /**
     * Bundle key for the redirect meglink argument; the access-code flag is stored under a literal
     * key instead.
     */
    private static String REDIRECT_MEGLINK = "REDIRECT_MEGLINK";

    /**
     * Meglink opened after a successful login. It may be empty or null, and then
     * handleSuccessfulLogin opens the attendees list. It is also handed to the provider login in
     * loginToServiceServer.
     */
    private String redirectMeglink;
    /**
     * Created in initializeGuiRelatedVariables, so onResume, onPause and the result receiver
     * depend on onCreateView having run first.
     */
    private MegProcessDialog megProgressDialog;
    /**
     * Decides whether btnValidation is visible.
     */
    private boolean isAccessCodeRequired;

    private View view;
    private MegButton btnLoginWithXing;
    private MegTextView txtVwLoginWithXingValidationMessage;
    private MegButton btnLoginWithLinkedin;
    private MegTextView txtVwLoginWithLinkedinValidationMessage;
    private MegButton btnLoginWithFacebook;
    private MegTextView txtVwLoginWithFacebookValidationMessage;
    private MegButton btnUPLoginSwitch;
    private LinearLayout layoutNotConnected;
    private TextView txtVwNotConnected;
    private MegButton btnValidation;
    private MegTextView txtTitle;
    private MegTextView txtDescription;

    int primaryColor = EventsManager.getInstance().getPrimaryColor();

    /**
     * Factory method for this fragment class.
     * @param redirectMeglink The meglink to open after a successful login.
     *
     * @param isAccessCodeRequired , if true it displays Go to Code Verification Button
     */
    public static LoginSocialFragment newInstance(String redirectMeglink , boolean isAccessCodeRequired)
    {
        // The arguments survive re-creation of the fragment by the system, unlike fields set on
        // the instance.
        Bundle bundle = new Bundle();
        bundle.putString(REDIRECT_MEGLINK, redirectMeglink);
        bundle.putBoolean("IS_ACCESS_CODE_REQUIRED", isAccessCodeRequired);
        LoginSocialFragment fragment = new LoginSocialFragment();
        fragment.setArguments(bundle);
        // onCreateView reads the value back from the arguments, so this field only matters before
        // the view exists.
        fragment.isAccessCodeRequired = isAccessCodeRequired;
        return fragment;
    }

    /**
     * Creates this fragment's GUI.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout
        view = View.inflate(getActivity(), R.layout.login_so_fragment, null);
        // Both values come from the arguments written by newInstance. The current field value is
        // only the fallback if the key is missing.
        redirectMeglink = getArguments().getString(REDIRECT_MEGLINK);
        isAccessCodeRequired = getArguments().getBoolean("IS_ACCESS_CODE_REQUIRED", isAccessCodeRequired);
        // Order matters: the views must be looked up before setupGuiComponents and
        // setupLocalizations touch them.
        initializeGuiRelatedVariables();
        setupGuiComponents();
        setupLocalizations();

        view.setVisibility(View.VISIBLE);
        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Registering before the provider calls below lets a result broadcast that follows those
        // calls reach this screen.
        registerBroadcastReceivers();

        // The title is replaced only when getTitle() is non-empty and app-level login is off. With
        // app-level login the activity keeps its title.
        if (!TextUtils.isEmpty(getTitle()) && !EventsManager.getInstance().isAppLevelLoginEnabled())
        {
            getActivity().setTitle(getResources().getString(R.string.sign_in));
        }

        // Shows the not connected notice depending on the current network state
        if (NetworkStateManager.getInstance().getCurrentNetworkState() == NetworkStateManager.NetworkState.Offline)
        {
            // Only the notice follows the network state here. The buttons' enabled state was set
            // in setupGuiComponents and afterwards changes only through handledNetworkStateChange.
            layoutNotConnected.setVisibility(View.VISIBLE);
        }
        else
        {
            layoutNotConnected.setVisibility(View.GONE);
        }

        // Only the screen that the provider's callback opened carries its parameters and goes on
        // with the sign-in. An earlier sign-in screen shown again (a pop brings it back before the
        // provider's page opens) leaves the sign-in pending.
        if (getMegLinkParameters() == null)
        {
            return;
        }

        // A missing key reads as true, so the dialog shows unless onPause or a result broadcast
        // has already written false.
        boolean isAuthenticationInProgress = ApplicationManager.getAppSharedPreferences(getActivity()).getBoolean(
            "SHARED_PREFERENCE_AUTHENTICATION_IN_PROGRESS", true);
        // The three provider checks are independent ifs, not else-ifs. Each provider whose
        // in-progress flag is set gets its call, and all of them receive the same meglink
        // parameters.
        if (isLogingInWithXing(getActivity()))
        {
            // The isLoadingDialogShowing check keeps the dialog from being shown a second time
            // while it is still up.
            if (!megProgressDialog.isLoadingDialogShowing() && isAuthenticationInProgress)
            {
                megProgressDialog.showLoadingDialog();
            }
            // The result receiver registered above listens for the matching finished broadcast for
            // this provider.
            NativeNetworkingManager.getInstance(getActivity()).signUpOrLoginWithXing(getActivity(),
                getMegLinkParameters(), NativeNetworkingManager.NetworkingAuthenticationType.LOGIN);

        }
        if (isLogingInWithLinkedin(getActivity()))
        {
            if (!megProgressDialog.isLoadingDialogShowing() && isAuthenticationInProgress)
            {
                megProgressDialog.showLoadingDialog();
            }
            NativeNetworkingManager.getInstance(getActivity()).signUpOrLoginWithLinkedin(getActivity(),
                getMegLinkParameters(), NativeNetworkingManager.NetworkingAuthenticationType.LOGIN);

        }
        if (isLogingInWithFacebook(getActivity()))
        {
            if (!megProgressDialog.isLoadingDialogShowing() && isAuthenticationInProgress)
            {
                megProgressDialog.showLoadingDialog();
            }
            NativeNetworkingManager.getInstance(getActivity()).signUpOrLoginWithFacebook(getActivity(),
            		getMegLinkParameters(), NativeNetworkingManager.NetworkingAuthenticationType.LOGIN);

        }

    }

    @Override
    public void onPause()
    {
        // Registered in onResume: only the shown screen acts on a sign-in result.
        unregisterBroadcastReceivers();
        // Writing false here lets a resume after leaving for the provider continue the sign-in
        // without showing the dialog again. For example, tap Xing and the dialog shows; opening
        // the provider pauses this screen, so the flag becomes false and the dialog closes; back
        // in onResume the Xing call still runs, but no dialog appears.
        if (megProgressDialog.isLoadingDialogShowing())
        {
            // Stop status dialog
            ApplicationManager.getAppSharedPreferences(getActivity()).edit()
                .putBoolean("SHARED_PREFERENCE_AUTHENTICATION_IN_PROGRESS", false).apply();
            megProgressDialog.dismissLoadingDialog();
        }

        // getView() is null before onCreateView returns or after the view is destroyed, so there
        // is no window token to hide the keyboard from.
        if (getView() != null)
        {
            Utils.hideKeyBoard(getActivity(), this.getView().getWindowToken());
        }
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        // Adds home menu item
        if (!EventsManager.getInstance().isAppLevelLoginEnabled())
        {
            // The home item is added only when app-level login is off and the event shows a home
            // button.
            if (EventsManager.getInstance().isHomeButtonVisibleInApp())
            {
                addHomeMenuItem(menu);
            }
        }
    }

    /**
     * Initializes variables relevant to the layout of this fragment's GUI.
     */
    private void initializeGuiRelatedVariables()
    {
        // Gets Views from the UI
        btnLoginWithXing = (MegButton) view.findViewById(R.id.btnLoginWithXing);
        txtVwLoginWithXingValidationMessage = (MegTextView) view.findViewById(R.id.txtVwLoginWithXingValidationMessage);
        btnLoginWithLinkedin = (MegButton) view.findViewById(R.id.btnLoginWithLinkedin);
        txtVwLoginWithLinkedinValidationMessage = (MegTextView) view.findViewById(R.id.txtVwLoginWithLinkedinValidationMessage);
        btnLoginWithFacebook = (MegButton) view.findViewById(R.id.btnLoginWithFacebook);
        txtVwLoginWithFacebookValidationMessage = (MegTextView) view.findViewById(R.id.txtVwLoginWithFacebookValidationMessage);
        layoutNotConnected = (LinearLayout) view.findViewById(R.id.layout_not_connected);
        // The not-connected text sits inside layoutNotConnected, so it is looked up from that
        // layout rather than from the root view.
        txtVwNotConnected = (TextView) layoutNotConnected.findViewById(R.id.txt_not_connected);

        // Initialize a cancelable loading dialog.
        megProgressDialog = new MegProcessDialog(getActivity());
        // Cancelable, so the user can close the waiting dialog with back or an outside tap.
        megProgressDialog.setLoadingDialogCancelable(true);

        txtTitle = (MegTextView)view.findViewById(R.id.txtTitle);
        btnValidation = (MegButton) view.findViewById(R.id.btnValidation);
        txtDescription = (MegTextView) view.findViewById(R.id.txtDescription);
        btnUPLoginSwitch = (MegButton)view.findViewById(R.id.btnUPLoginSwitch);
    }

    /**
     * Applies various settings to this fragments GUI components.
     */
    private void setupGuiComponents()
    {

        // Modifies the button so it looks like a networking one
        if (EventsManager.getInstance().isNetworkingXingEnabled())
        {
            // Each provider block runs only when that provider is enabled for the event. A
            // disabled provider's button gets no listener, colours or visibility change here.
            btnLoginWithXing.setVisibility(View.VISIBLE);
            btnLoginWithXing.setTextColor(getResources().getColor(R.color.button_text));
            btnLoginWithXing.setBackgroundDrawable(NetworkingUtils.getNetworkingSocialNetworkButtonSelector(getActivity()
                .getResources().getColor(R.color.login_with_xing_button_background)));
            btnLoginWithXing.setOnClickListener(this);
            // The initial enabled state comes from NetworkUtils at view creation. Later changes
            // come from the network-state broadcast while the screen is resumed.
            if (NetworkUtils.isInternetActivated(getActivity()))
            {
                activateLoginWithXingButton();
            }
            else
            {
                deactivateLoginWithXingButton();
            }
        }
        if (EventsManager.getInstance().isNetworkingLinkedinEnabled())
        {
            btnLoginWithLinkedin.setVisibility(View.VISIBLE);
            btnLoginWithLinkedin.setTextColor(getResources().getColor(R.color.button_text));
            btnLoginWithLinkedin.setBackgroundDrawable(NetworkingUtils
                .getNetworkingSocialNetworkButtonSelector(getActivity().getResources().getColor(
                    R.color.login_with_linkedin_button_background)));
            btnLoginWithLinkedin.setOnClickListener(this);

            if (NetworkUtils.isInternetActivated(getActivity()))
            {
                activateLoginWithLinkedinButton();
            }
            else
            {
                deactivateLoginWithLinkedinButton();
            }
        }
        if (EventsManager.getInstance().isNetworkingFacebookEnabled())
        {
            btnLoginWithFacebook.setVisibility(View.VISIBLE);
            btnLoginWithFacebook.setTextColor(getResources().getColor(R.color.button_text));
            btnLoginWithFacebook.setBackgroundDrawable(NetworkingUtils
                .getNetworkingSocialNetworkButtonSelector(getActivity().getResources().getColor(
                		R.color.login_with_facebook_button_background)));
            btnLoginWithFacebook.setOnClickListener(this);

            if (NetworkUtils.isInternetActivated(getActivity()))
            {
                activateLoginWithFacebookButton();
            }
            else
            {
                deactivateLoginWithFacebookButton();
            }
        }

        // Sets the validation message colour
        txtVwLoginWithXingValidationMessage.setTextColor(getResources().getColor(R.color.validation_message_text));
        // Validation messages start hidden and appear only after an Invalid result.
        txtVwLoginWithXingValidationMessage.setVisibility(View.GONE);

        txtVwLoginWithLinkedinValidationMessage.setTextColor(getResources().getColor(R.color.validation_message_text));
        txtVwLoginWithLinkedinValidationMessage.setVisibility(View.GONE);

        // Setup Switch To UP Login Btn
        btnUPLoginSwitch.setTextColor(EventsManager.getInstance().getPrimaryColor());
        btnUPLoginSwitch.setOnClickListener(this);

        // Setup Access Code Validation Screen Btn
        btnValidation.setTextColor(EventsManager.getInstance().getPrimaryColor());
        btnValidation.setOnClickListener(this);
        // The access-code button is the only control whose visibility depends on
        // isAccessCodeRequired.
        btnValidation.setVisibility(isAccessCodeRequired ? View.VISIBLE: View.GONE);
    }

    /**
     * Localizes this fragment's GUI.
     */
    private void setupLocalizations()
    {
        btnLoginWithXing.setText(LocalizationManager.getString("button_label_login_with_xing"));
        btnLoginWithLinkedin.setText(LocalizationManager.getString("button_label_login_with_linkedin"));
        btnLoginWithFacebook.setText(LocalizationManager.getString("button_label_login_with_facebook"));
        btnUPLoginSwitch.setText(LocalizationManager.getString("switch_to_up_login"));
        btnValidation.setText(LocalizationManager.getString("goto_validate"));
        txtVwNotConnected.setText(LocalizationManager.getString("no_internet_connection"));
        txtTitle.setText(LocalizationManager.getString("sign_in"));
        // Unlike the other labels, the description comes from Android string resources rather than
        // LocalizationManager.
        txtDescription.setText(getResources().getString(R.string.login_description));
    }

    /**
     * Displays a validation message indicating that the supplied credentials were wrong.
     */
    private void displayLoginWithXingFailedValidationMessage()
    {
        // Shown below the Xing button. It stays visible until clearValidationMessages runs on the
        // next provider tap.
        String validationMessage = LocalizationManager.getString("validation_message_invalid_xing_credentials");
        txtVwLoginWithXingValidationMessage.setText(validationMessage);
        txtVwLoginWithXingValidationMessage.setVisibility(View.VISIBLE);
    }

    /**
     * Displays a validation message indicating that the supplied credentials were wrong.
     */
    private void displayLoginWithLinkedinFailedValidationMessage()
    {
        String validationMessage = LocalizationManager.getString("validation_message_invalid_linkedin_credentials");
        txtVwLoginWithLinkedinValidationMessage.setText(validationMessage);
        txtVwLoginWithLinkedinValidationMessage.setVisibility(View.VISIBLE);
    }

    /**
     * Shows a message indicating that there was a problem contacting the server.
     */
    private void displayCommunicationFailureMessage()
    {
        // Used for RequestFailed from all three providers. Unlike the credential messages, it is a
        // transient toast and leaves the layout unchanged.
        String communicationError = LocalizationManager.getString("error_message_request_failed");
        Toast.makeText(getActivity(), communicationError, Toast.LENGTH_LONG).show();
    }

    /**
     * Clears all validation messages.
     */
    private void clearValidationMessages()
    {
        // Hides all three messages whichever provider is tapped, so only the newest attempt's
        // result can be on screen.
        txtVwLoginWithXingValidationMessage.setVisibility(View.GONE);
        txtVwLoginWithLinkedinValidationMessage.setVisibility(View.GONE);
        txtVwLoginWithFacebookValidationMessage.setVisibility(View.GONE);
    }

    /**
     * Enables Login to Xing button.
     */
    private void activateLoginWithXingButton()
    {
        btnLoginWithXing.setEnabled(true);
    }

    /**
     * Disables Login to Xing button.
     */
    private void deactivateLoginWithXingButton()
    {
        // A disabled button delivers no clicks, so onClick cannot start this provider's login
        // while offline.
        btnLoginWithXing.setEnabled(false);
    }

    /**
     * Enables Login to Linkedin button.
     */
    private void activateLoginWithLinkedinButton()
    {
        btnLoginWithLinkedin.setEnabled(true);
    }

    /**
     * Disables Login to Linkedin button.
     */
    private void deactivateLoginWithLinkedinButton()
    {
        btnLoginWithLinkedin.setEnabled(false);
    }
    
    /**
     * Enables Login to Facebook button.
     */
    private void activateLoginWithFacebookButton()
    {
        btnLoginWithFacebook.setEnabled(true);
    }

    /**
     * Disables Login to Facebook button.
     */
    private void deactivateLoginWithFacebookButton()
    {
        btnLoginWithFacebook.setEnabled(false);
    }


    /**
     * Marks the authorization as in progress and starts the login with the given social network.
     */
    private void loginToServiceServer(String authorizationInProgressKey,
                                      NativeNetworkingManager.NetworkingAuthenticationService authenticationService)
    {
        // The per-provider flag is what onResume checks to decide which sign-in to continue.
        // apply() updates the in-memory preferences at once, so the value is readable when this
        // screen resumes even before the disk write ends.
        ApplicationManager.getAppSharedPreferences(getActivity()).edit().putBoolean(authorizationInProgressKey, true).apply();
        NativeNetworkingManager.NetworkingAuthenticationType authenticationType = NativeNetworkingManager.NetworkingAuthenticationType.LOGIN;
        // Passes the chosen service, the LOGIN type and redirectMeglink to
        // NativeNetworkingManager.
        NativeNetworkingManager.getInstance(getActivity()).loginToSocialNetworkAndReturnToApplication(getActivity(),
            authenticationService, authenticationType, redirectMeglink);
    }

    /**
     * Handler for network state changes.
     */
    private void handledNetworkStateChange()
    {
        NetworkStateManager.NetworkState networkState = NetworkStateManager.getInstance()
            .getCurrentNetworkState();

        // States other than Online and Offline leave the screen unchanged. All three buttons are
        // toggled, including one hidden because its provider is disabled, but their visibility is
        // not touched.
        if (networkState == NetworkStateManager.NetworkState.Online)
        {
            layoutNotConnected.setVisibility(View.GONE);
            activateLoginWithXingButton();
            activateLoginWithLinkedinButton();
            activateLoginWithFacebookButton();
        }
        else if (networkState == NetworkStateManager.NetworkState.Offline)
        {
            layoutNotConnected.setVisibility(View.VISIBLE);
            deactivateLoginWithXingButton();
            deactivateLoginWithLinkedinButton();
            deactivateLoginWithFacebookButton();
        }
    }

    /**
     * Provides a static indication of pending logins with Xing.
     *
     * @param context The context used to access the shared preferences.
     * @return True if the user is currently logging in to Xing, false otherwise.
     */
    private static boolean isLogingInWithXing(Context context)
    {
        // A missing key reads as false, so onResume skips a provider with no stored flag.
        boolean isLogingInWithXing = ApplicationManager.getAppSharedPreferences(context).getBoolean(
            "SHARED_PREFERENCE_XING_AUTHORIZATION_IN_PROGRESS", false);
        return isLogingInWithXing;
    }

    /**
     * Provides a static indication of pending logins with Linkedin.
     *
     * @param context The context used to access the shared preferences.
     * @return True if the user is currently logging in to Linkedin, false otherwise.
     */
    private static boolean isLogingInWithLinkedin(Context context)
    {
        boolean isLogingInWithLinkedin = ApplicationManager.getAppSharedPreferences(context).getBoolean(
        	"SHARED_PREFERENCE_LINKEDIN_AUTHORIZATION_IN_PROGRESS", false);
        return isLogingInWithLinkedin;
    }

    /**
     * Provides a static indication of pending logins with Facebook.
     *
     * @param context The context used to access the shared preferences.
     * @return True if the user is currently logging in to Facebook, false otherwise.
     */
    private static boolean isLogingInWithFacebook(Context context)
    {
        boolean isLogingInWithFacebook = ApplicationManager.getAppSharedPreferences(context).getBoolean(
        	"SHARED_PREFERENCE_FACEBOOK_AUTHORIZATION_IN_PROGRESS", false);
        return isLogingInWithFacebook;
    }

    /**
     * Handles a successful social network login.
     */
    private void handleSuccessfulLogin()
    {
        // Fetching and syncing start before navigation, and device registration runs last, after
        // the next screen is opened.
        NativeNetworkingManager.getInstance(getActivity()).fetchLoggedAttendeeDetailsFromServer(false);
        AttendeesSyncManager.getInstance(getActivity()).sync();

        // With app-level login, redirectMeglink is ignored and the events list or default event
        // opens.
        if (EventsManager.getInstance().isAppLevelLoginEnabled())
        {
            FragmentUtils.openEventsListOrDefaultEvent(getActivity());
        }
        else
        {
            if (!TextUtils.isEmpty(redirectMeglink))
            {
                // Decodes percent-escapes using the platform default charset and turns '+' into a
                // space; for example, a stored "a%2Fb" becomes "a/b". The decoded value is passed
                // as both link arguments.
                String decodedMeglink = URLDecoder.decode(redirectMeglink);
                FragmentLauncher.handleNetworkingFragment(getActivity(), decodedMeglink, decodedMeglink, "", true);
            }
            else
            {
                // The back stack is cleared first, so going back from the attendees list does not
                // return to this sign-in screen.
                FragmentUtils.clearFragmentBackStack(getActivity());
                FragmentUtils.openAttendeesListScreen(getActivity());
            }
        }

        NativeNetworkingManager.getInstance(getActivity()).registerDeviceToNetworking();
    }
    
    /**
     * Starts the selected login type or opens the selected login screen.
     */
    @Override
    public void onClick(View view)
    {
        // Views are compared by identity against the fields, so any other view passed here does
        // nothing.
        if (view == btnLoginWithXing)
        {
            // The dialog shows and old messages clear before the hand-off. The flag write in
            // loginToServiceServer happens before NativeNetworkingManager is called, so the flag
            // is already set when the screen resumes.
            megProgressDialog.showLoadingDialog();
            clearValidationMessages();
            loginToServiceServer("SHARED_PREFERENCE_XING_AUTHORIZATION_IN_PROGRESS",
                NativeNetworkingManager.NetworkingAuthenticationService.XING);

        }
        else if (view == btnLoginWithLinkedin)
        {
            megProgressDialog.showLoadingDialog();
            clearValidationMessages();
            loginToServiceServer("SHARED_PREFERENCE_LINKEDIN_AUTHORIZATION_IN_PROGRESS",
                NativeNetworkingManager.NetworkingAuthenticationService.LINKEDIN);
        }
        else if (view == btnLoginWithFacebook)
        {
            megProgressDialog.showLoadingDialog();
            clearValidationMessages();
            loginToServiceServer("SHARED_PREFERENCE_FACEBOOK_AUTHORIZATION_IN_PROGRESS",
                NativeNetworkingManager.NetworkingAuthenticationService.FACEBOOK);
        }
        else if(view == btnUPLoginSwitch)
        {
            // Passes null as the second argument, so the redirect meglink is not carried over to
            // the other screen.
            LoginScreenManager.getInstance(getActivity()).openUPLoginScreen(getActivity(), null);
        }
        else if(view == btnValidation)
        {
            LoginScreenManager.getInstance(getActivity()).openAccessCodeValidationScreen(getActivity(), null);
        }
    }

	/**
	 * One receiver instance serves all three finished actions. Each registerReceiver call adds
	 * another filter to that same instance.
	 */
	private void registerBroadcastReceivers()
    {
        // Register xing authorization broadcast
        getActivity().registerReceiver(broadcastReceiver, new IntentFilter("BROADCAST_LOGIN_WITH_XING_FINISHED"));

        // Register linkedin authorization broadcast
        getActivity().registerReceiver(broadcastReceiver,
            new IntentFilter("BROADCAST_LOGIN_WITH_LINKEDIN_FINISHED"));

        getActivity().registerReceiver(broadcastReceiver,
            new IntentFilter("BROADCAST_LOGIN_WITH_FACEBOOK_FINISHED"));

        // Network changes go to a second receiver that only refreshes the notice and the buttons.
        getActivity().registerReceiver(networkStateBroadcastReceiver,
            new IntentFilter("BROADCAST_NETWORK_STATE_CHANGED"));
    }

    private void unregisterBroadcastReceivers()
    {
        // unregisterReceiver removes every filter registered for a receiver, so one call undoes
        // all three login registrations. It throws IllegalArgumentException for a receiver that is
        // not registered, which the catch absorbs.
        try
        {
            if (broadcastReceiver != null)
            {
                getActivity().unregisterReceiver(broadcastReceiver);
            }
            if (networkStateBroadcastReceiver != null)
            {
                getActivity().unregisterReceiver(networkStateBroadcastReceiver);
            }
        }
        catch (Exception exception)
        {
            // Only a fixed message is logged; the exception itself is dropped and onPause carries
            // on.
            LoggingUtils.logMessage("Error unregistering broadcast receivers", null);
        }
    }

    /**
     * Handles network state changes.
     */
    private BroadcastReceiver networkStateBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Receivers registered without a handler run on the main thread, so touching views
            // here is allowed.
            handledNetworkStateChange();
        }
    };

    /**
     * Defines the broadcast receiver that gets the result of the Xing, Linkedin and Facebook logins.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
        // Every result, success included, first clears the shared in-progress flag and closes the
        // dialog, so a later resume does not show the dialog again.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Clears the authentication process indicator in shared preferences.
            ApplicationManager.getAppSharedPreferences(getActivity()).edit()
                .putBoolean("SHARED_PREFERENCE_AUTHENTICATION_IN_PROGRESS", false).apply();

            if (megProgressDialog.isLoadingDialogShowing())
            {
                megProgressDialog.dismissLoadingDialog();
            }

            // Actions are matched exactly. The result extra is a different enum type for each
            // provider, so each branch casts to its own type.
            if (intent.getAction().equals("BROADCAST_LOGIN_WITH_XING_FINISHED"))
            {
                NetworkingConstants.XingAccessTokenResult accessTokenResult = (NetworkingConstants.XingAccessTokenResult)intent
                    .getSerializableExtra("BROADCAST_PARAM_RESULT");
                // A null result extra makes this switch throw NullPointerException. The Facebook
                // branch uses comparisons instead, where null matches no case.
                switch (accessTokenResult)
                {
                    case Succeeded:
                    {
                        handleSuccessfulLogin();
                        break;
                    }
                    case Invalid:
                    {
                        displayLoginWithXingFailedValidationMessage();
                        break;
                    }
                    case RequestFailed:
                    {
                        displayCommunicationFailureMessage();
                        break;
                    }
                    // Any other result value closes the dialog and leaves the screen as it is.
                    default:
                    {
                        // do nothing
                    }
                }
            }
            else if (intent.getAction().equals("BROADCAST_LOGIN_WITH_LINKEDIN_FINISHED"))
            {
                NetworkingConstants.LinkedinAccessTokenResult accessTokenResult = (NetworkingConstants.LinkedinAccessTokenResult)intent
                    .getSerializableExtra("BROADCAST_PARAM_RESULT");
                switch (accessTokenResult)
                {
                    case Succeeded:
                    {
                        handleSuccessfulLogin();
                        break;
                    }
                    case Invalid:
                    {
                        displayLoginWithLinkedinFailedValidationMessage();
                        break;
                    }
                    case RequestFailed:
                    {
                        displayCommunicationFailureMessage();
                        break;
                    }
                    default:
                    {
                        // do nothing
                    }
                }
            }
            else if (intent.getAction().equals("BROADCAST_LOGIN_WITH_FACEBOOK_FINISHED"))
            {
                NetworkingConstants.FacebookAccessTokenResult accessTokenResult = (NetworkingConstants.FacebookAccessTokenResult)intent
                    .getSerializableExtra("BROADCAST_PARAM_RESULT");
                // Same three outcomes as the switches above, but the invalid-credentials text is
                // set here directly rather than through a helper.
                if (accessTokenResult == NetworkingConstants.FacebookAccessTokenResult.Succeeded)
                {
                    handleSuccessfulLogin();
                }
                else if (accessTokenResult == NetworkingConstants.FacebookAccessTokenResult.Invalid)
                {
                    txtVwLoginWithFacebookValidationMessage.setText(LocalizationManager.getString("validation_message_invalid_facebook_credentials"));
                    txtVwLoginWithFacebookValidationMessage.setVisibility(View.VISIBLE);
                }
                else if (accessTokenResult == NetworkingConstants.FacebookAccessTokenResult.RequestFailed)
                {
                    displayCommunicationFailureMessage();
                }
            }
        }
    };
}
