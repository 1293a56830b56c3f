/*
 * Caches the child views of a profile header so callers can fill them without repeated lookups.
 * initProfileView must run on the inflated header before any getter, otherwise every getter
 * returns null. It looks each view up by id once and tints the company name with the event's
 * primary color.
 */
package com.meldavo.utils;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.meldavo.R;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;

public class ProfileHeaderView {
	
	private TextView firstNameTextView;
	private TextView lastNameTextView;
	private TextView positionTextView;
	private TextView companyNameTextView;
	
	private NetworkImageView profileImageView;
	private NetworkImageView companyLogoImageView;
	private ProgressBar       progressBar;
	private TextView          progressText;
	private ImageView         favoriteIndicator;
	
	public void initProfileView(View view) {
		
		// A null view leaves every field as it was.
		if (view == null) {
			return;
		}
		
		this.firstNameTextView     = (TextView) view.findViewById(R.id.profile_header_first_name);
		this.lastNameTextView      = (TextView) view.findViewById(R.id.profile_header_last_name);
		this.positionTextView      = (TextView) view.findViewById(R.id.profile_header_position);
		this.companyNameTextView   = (TextView) view.findViewById(R.id.profile_header_company_text);
		// This requires the layout to contain profile_header_company_text; otherwise the lookup
		// gives null and setTextColor throws.
		this.companyNameTextView.setTextColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
		this.profileImageView      = (NetworkImageView) view.findViewById(R.id.image);
		this.companyLogoImageView  = (NetworkImageView) view.findViewById(R.id.profile_header_company_logo);
		this.progressBar           = (ProgressBar) view.findViewById(R.id.matching_progress_bar_small);
		this.progressText          = (TextView) view.findViewById(R.id.match_score_text);
		this.favoriteIndicator     = (ImageView) view.findViewById(R.id.my_favorit_indicator);
	}
	
	public TextView getFirstNameTextView() {
		return firstNameTextView;
	}
	
	public TextView getLastNameTextView() {
		return lastNameTextView;
	}
	
	public TextView getPositionTextView() {
		return positionTextView;
	}
	
	public TextView getCompanyNameTextView() {
		return companyNameTextView;
	}

	public NetworkImageView getProfileImageView() {
		return profileImageView;
	}

	public NetworkImageView getCompanyLogoImageView() {
		return companyLogoImageView;
	}
	
	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public TextView getProgressText() {
		return progressText;
	}
	
	public ImageView getFavoriteIndicator() {
		return favoriteIndicator;
	}
}
