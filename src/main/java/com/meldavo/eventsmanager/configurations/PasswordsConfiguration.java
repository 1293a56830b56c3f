/*
 * Reads event and document password settings from the passwords package's "config" JSON. The two
 * enabled flags are required keys. When its key is absent, case sensitivity defaults to false and
 * each password value defaults to the empty string.
 */
package com.meldavo.eventsmanager.configurations;

import com.meldavo.eventsmanager.EventConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Configuration of Passwords package.
 *
 */
public class PasswordsConfiguration extends EventConfiguration {
	
	// Configs
	private boolean eventPasswordEnabled;
	private boolean eventPasswordCaseSensitive;
	private String eventPasswordValue;
	private boolean documentsPasswordEnabled;
	private boolean documentsPasswordCaseSensitive;
	private String documentsPasswordValue;

	@Override
	protected void populateConfigurationValues() throws JSONException {
		// populates configuration values
		if (configuration != null) {
			JSONObject configObject = configuration.getJSONObject("config");
			// A missing event_password_enabled or documents_password_enabled key makes getBoolean
			// throw JSONException and stops parsing, so this call leaves the later fields unset.
			this.eventPasswordEnabled = configObject.getBoolean("event_password_enabled");
			this.eventPasswordCaseSensitive = false;
			if (configObject.has("event_password_case_sensitive")) {this.eventPasswordCaseSensitive = configObject.getBoolean("event_password_case_sensitive");}
			// Because of this default, an enabled password with no value key has an empty stored
			// value.
			this.eventPasswordValue = "";
			if (configObject.has("event_password_value")) {this.eventPasswordValue = configObject.getString("event_password_value");}
			this.documentsPasswordEnabled = configObject.getBoolean("documents_password_enabled");
			this.documentsPasswordCaseSensitive = false;
			if (configObject.has("documents_password_case_sensitive")) {this.documentsPasswordCaseSensitive = configObject.getBoolean("documents_password_case_sensitive");}
			this.documentsPasswordValue = "";
			if (configObject.has("documents_password_value")) {this.documentsPasswordValue = configObject.getString("documents_password_value");}
		}
	}
	
	public PasswordsConfiguration(String eventIdentifier) {
		super(eventIdentifier);
		this.packageName = "android_passwords";
	}

	public boolean isEventPasswordEnabled() {
		return eventPasswordEnabled;
	}

	/**
	 * Returns the parsed flag as it is. This class compares no passwords; it only stores settings.
	 */
	public boolean isEventPasswordCaseSensitive() {
		return eventPasswordCaseSensitive;
	}

	public String getEventPasswordValue() {
		return eventPasswordValue;
	}

	public boolean isDocumentsPasswordEnabled() {
		return documentsPasswordEnabled;
	}

	public boolean isDocumentsPasswordCaseSensitive() {
		return documentsPasswordCaseSensitive;
	}

	public String getDocumentsPasswordValue() {
		return documentsPasswordValue;
	}
}
