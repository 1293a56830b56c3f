package com.meldavo.nativenetworking.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.meldavo.ApplicationManager;
import com.meldavo.LocalizationManager;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.FragmentLauncher;

/**
 * Singleton that decides which login-related fragment to open and pushes it with its MegLink.
 */
public class LoginScreenManager {
	
	// ---------- Variables ---------- //
	
	private SharedPreferences sharedPreferences;
	
	/**
	 * Created lazily on the first getInstance call.
	 */
	private static LoginScreenManager _instance;
	
    /**
     * True when a social login is configured. It selects LoginSocialFragment over LoginUPFragment
     * in getLoginFragment.
     */
    private boolean isSocialLoginEnabled;
    
    /**
     * From the configuration. When true and no validation code is stored, openLoginScreen routes
     * to access-code validation instead.
     */
    private boolean isAccessCodeRequired;
	
	// ---------- Initializations ---------- //
	
	/**
	 * Constructor.
	 */
    private LoginScreenManager( Context context) {
        // The preferences come from the context of the first caller. Contexts passed on later
        // calls are ignored.
        sharedPreferences = ApplicationManager.getAppSharedPreferences(context);
        EventsManager eventsManager = EventsManager.getInstance();
        isSocialLoginEnabled = eventsManager.isNetworkingXingEnabled() || eventsManager.isNetworkingLinkedinEnabled()
                || eventsManager.isNetworkingFacebookEnabled();
        isAccessCodeRequired = eventsManager.isNetworkingAccessCodeRequired();
    }// ctor

    /**
     * Static method that allows for singleton instantiation.
     * @return the only one instance of this singleton object.
     */
    public static LoginScreenManager getInstance(Context context) {
        // Not synchronized. The first call creates the instance and every later call returns it.
        if(_instance == null) {
        	_instance = new LoginScreenManager(context);
        }// if
        
        return _instance;
    }// getInstance
    
    // ---------- GUI Management ---------- //
    
    /**
     * opens the login screen related to the application (access code validation if an access code is required and
     * no validation code exists, login if not).
     */
    public void openLoginScreen(FragmentActivity activity, String redirectMeglink) {
        
        // check if the application has already been validated
        String validationCode = sharedPreferences.getString("APPLICATION_VALIDATION_CODE", null);
        // The validation screen is shown only when an access code is required and no code has been
        // stored (null or empty).
        if(isAccessCodeRequired && TextUtils.isEmpty(validationCode)) {            
            // open access code validation screen in case application wasn't validated by the user
            String targetMeglink = redirectMeglink;
            openAccessCodeValidationScreen( activity, targetMeglink);
        }else {
            
            // retrieve the correct login action and create the fragment
            BaseFragment fragment = getLoginFragment( activity, redirectMeglink);
            
            // The back-stack MegLink follows the concrete fragment type, so it stays consistent
            // with getLoginFragment's choice.
            String meglinkString = (fragment instanceof LoginUPFragment) ? "meglink://networking/login"
                    : "meglink://networking/social_login";
            
            // start login screen
            FragmentLauncher.pushDetailsFragmentToBackStack(activity, fragment, meglinkString);
        }// else
    }// openLoginScreen
    
    /**
     * Returns a new login fragment with its title set, without pushing it. Choosing it depends
     * only on isSocialLoginEnabled.
     */
    public BaseFragment getLoginFragment(FragmentActivity activity, String redirectMeglink){
        
        BaseFragment fragment;
        
        // retrieve the correct login action
        if(isSocialLoginEnabled){
            // use social network login
            fragment = LoginSocialFragment.newInstance(redirectMeglink, isAccessCodeRequired);
            fragment.setTitle(LocalizationManager.getString("screen_title_login"));
            
        }else{
            // use the username and password based login fragment
            fragment = LoginUPFragment.newInstance(redirectMeglink, isAccessCodeRequired, isSocialLoginEnabled);
            fragment.setTitle(LocalizationManager.getString("screen_title_login"));
        }// else
        
        return fragment;
    }// getLoginFragment
    
    /**
     * Opens the access code validation screen.
     */
    public void openAccessCodeValidationScreen(FragmentActivity activity, String targetMeglink) {
        // The target MegLink is handed to the fragment, which opens it through openLoginScreen
        // after validation.
        AccessCodeAuthenticationFragment fragment = AccessCodeAuthenticationFragment.newInstance(targetMeglink);
        fragment.setTitle(LocalizationManager.getString("screen_title_access_code"));
        FragmentLauncher.pushDetailsFragmentToBackStack(activity, fragment, "meglink://networking/access_code_validation");
    }// openAccessCodeValidationScreen
    
    /**
     * Opens the access code input screen.
     */
    public void openAccessCodeScreen(FragmentActivity activity, final String targetMeglink) {
        AccessCodeAuthenticationFragment fragment = AccessCodeAuthenticationFragment.newInstance(targetMeglink);
        fragment.setTitle(LocalizationManager.getString("screen_title_access_code"));
        FragmentLauncher.pushDetailsFragmentToBackStack(activity, fragment, "meglink://networking/access_code_validation");
    }// openAccessCodeScreen
    
    /**
     * Opens the access code resend screen.
     */
    public void openAccessCodeResendScreen(FragmentActivity activity, String targetMeglink) {
    	FragmentLauncher.handleNetworkingFragment( activity,
						                        "meglink://networking/access_code_resend",
						                        targetMeglink,
						                        LocalizationManager.getString("screen_title_request_access_code"),
						                        true);
    }// openAccessCodeResendScreen
    
    /**
     * Opens the password resend screen.
     */
    public void openPasswordResendScreen(FragmentActivity activity, String targetMeglink) {
    	FragmentLauncher.handleNetworkingFragment( activity,
			                "meglink://networking/password_resend",
			                targetMeglink,
			                LocalizationManager.getString("screen_title_request_password"),
			                true);
    }// openPasswordResendScreen
    
    public void openSignupScreen(FragmentActivity activity, String targetMeglink) {
    	FragmentLauncher.handleNetworkingFragment( activity,
								                "meglink://networking/signup",
								                targetMeglink,
								                LocalizationManager.getString("screen_title_sign_up"),
								                true);
    	
    }// openSignupScreen
    
    /**
     * Opens the login screen with username and password
     *
     * @param targetMeglink the target MegLink to open after successful login.
     */
    public void openUPLoginScreen(FragmentActivity activity, String targetMeglink){
        
        // Unlike openLoginScreen, this opens the username/password screen directly. It ignores
        // isSocialLoginEnabled and any stored validation code.
        LoginUPFragment fragment = LoginUPFragment.newInstance(targetMeglink, isAccessCodeRequired, isSocialLoginEnabled);
        fragment.setTitle(LocalizationManager.getString("screen_title_login"));
        FragmentLauncher.pushDetailsFragmentToBackStack(activity, fragment, "meglink://networking/login");
        
    }// openUPLoginScreen
    
    public void openSocialLoginScreen(FragmentActivity activity, String targetMeglink){
        
        // Opens social login directly, whatever isSocialLoginEnabled is set to.
        LoginSocialFragment fragment = LoginSocialFragment.newInstance(targetMeglink, isAccessCodeRequired);
        fragment.setTitle(LocalizationManager.getString("screen_title_login"));
        FragmentLauncher.pushDetailsFragmentToBackStack(activity, fragment, "meglink://networking/social_login");
        
    }// openSocialLoginScreen
    
}// LoginScreenManager
