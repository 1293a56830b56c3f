/*
 * Lets the signed-in attendee edit their networking profile: text fields, three website slots, a
 * grid of survey topics and a profile photo. Creating the fragment asks the server for fresh
 * attendee details. When a fetch broadcast flagged for this screen arrives, every section is
 * rebuilt from the logged attendee, and a map from section to text is seeded, which text watchers
 * then keep current. Photos come from the camera or the gallery, may pass through a crop activity,
 * are scaled to 512 pixels on the long side, written as JPEG to a fixed file and shown in the
 * header image. Saving turns the map into a new Attendee and starts an AttendeeDetailsUpdateTask,
 * and the update-finished broadcast decides whether the screen closes.
 */
package com.meldavo.nativenetworking.editprofile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.meldavo.ApplicationManager;
import com.meldavo.LocalizationManager;
import com.meldavo.MultiEventsApplication;
import com.meldavo.R;
import com.meldavo.adapters.SurveyQuestionAdapter;
import com.meldavo.database.SurveyState;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkStateManager;
import com.meldavo.nativenetworking.NetworkingConstants;
import com.meldavo.nativenetworking.communication.AttendeeDetailsUpdateTask;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.utils.ColorUtils;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.SurveyUtils;
import com.meldavo.utils.Utils;
import com.meldavo.widget.MegProcessDialog;
import com.meldavo.widget.MegTextView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Edit Profile
 */

public class EditProfileFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener {
    /**
     * Root of the edit form; its touch listener hides the soft keyboard whenever the user touches
     * outside a field.
     */
    View main_view;
    /**
     * Name of the single profile photo file, joined to the external event assets path by
     * createProfileImageFile and isProfileImageFileCreated, so every pick overwrites the same
     * file.
     */
    public static String EDIT_PROFILE_IMAGE_FILENAME = "edit_profile_image.jpg";

    /**
     * Working copy of the logged attendee. It supplies the initial field text and every property
     * the form does not show. It is not stored in the arguments, so after recreation it stays null
     * until the fetch broadcast sets it.
     */
    private Attendee attendee;
    private boolean showAttendeesList;
    private boolean isNetworkingMeetingsEnabled;

    View rootView;
    /**
     * Set by the last-name watcher and by getModifiedAttendeeFromInputs; saveAction refuses to
     * continue while this or firstNameEmpty is true.
     */
    private boolean lastNameEmpty;
    private boolean firstNameEmpty;
    /**
     * Becomes true on any text change, including the setText calls made while sections are built,
     * which is why the fetch receiver resets it right after rebuilding.
     */
    private boolean attendeeDetailsModified;
    /**
     * Set when a photo result arrives or the photo is deleted; passed to the update task and
     * checked by saveAction and cancelAction.
     */
    private boolean attendeeDetailImageModified;
    /**
     * Mirrors the network state; saveProfileChanges sends to the server only when it is true.
     */
    private boolean isConnected;
    private LinearLayout layoutNotConnected;
    private ProgressBar progressBar;
    /**
     * Cancelable dialog whose visibility is kept in step with the LinkedIn-import shared
     * preference across onPause and onResume.
     */
    private MegProcessDialog megProgressDialog;
    /**
     * Non-cancelable dialog shown from the moment an update task starts until the update-finished
     * broadcast arrives.
     */
    private MegProcessDialog sendAttendeeDetailsProgress;

    NetworkImageView imgVwIcon;
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult; both
     * crop paths report back under PIC_CROP.
     */
    private static final int GALLERY_IMAGE_PICKER_SELECT = 1;
    private static final int CAMERA_IMAGE_PICKER_SELECT = 2;
    private static final int PIC_CROP = 3;

    /**
     * Target file for camera output and for the resized JPEG. It is null after the user deletes
     * the photo or after a failed write, until isProfileImageFileCreated rebuilds it.
     */
    private File profileImageFile;

    private ViewGroup sectionLayout;
    /**
     * Link that closeEditProfileFragment hands on to the next screen; empty or null means no
     * redirect.
     */
    private String redirectMeglink;

    /**
     * Current text of each built section. Keys exist only for sections that were built: FULL_NAME
     * and SURVEY_DATA never get one. Values may be null when the attendee getter returned null.
     */
    private HashMap<EditProfileSection, String> editProfileSectionsTextHashtable = new HashMap<EditProfileSection, String>();

    /**
     * Declaration order matters: getModifiedAttendeeFromInputs walks the keys through a TreeSet,
     * which orders enum constants by ordinal, so WEBSITE1 to WEBSITE3 come out in slot order.
     */
    public enum EditProfileSection {
        TITLE,
        FIRST_NAME,
        LAST_NAME,
        FULL_NAME,
        COMPANY,
        POSITION,
        ABOUT_ME,
        ABOUT_MY_COMPANY,
        PHONE,
        EMAIL,
        WEBSITE1,
        WEBSITE2,
        WEBSITE3,
        TWITTER,
        XING,
        LINKEDIN,
        SURVEY_DATA
    }

    /**
     * Sets the fields directly for immediate use and copies the three flags into the arguments, so
     * onCreate can restore them after the system recreates the fragment with its default
     * constructor.
     */
    public static EditProfileFragment newInstance(boolean showAttendeesList, boolean isNetworkingMeetingsEnabled, String redirectMeglink) {
        EditProfileFragment fragment = new EditProfileFragment();

        fragment.showAttendeesList = showAttendeesList;
        fragment.isNetworkingMeetingsEnabled = isNetworkingMeetingsEnabled;
        fragment.attendee = EventsManager.getInstance().getLoggedAttendee();
        fragment.redirectMeglink = redirectMeglink;

        // Reuses any existing arguments so keys put there earlier are kept.
        Bundle args = fragment.getArguments() != null ? fragment.getArguments() : new Bundle();
        args.putBoolean("showAttendeesList", showAttendeesList);
        args.putBoolean("isNetworkingMeetingsEnabled", isNetworkingMeetingsEnabled);
        args.putString("redirectMeglink", redirectMeglink);
        fragment.setArguments(args);

        return fragment;
    }


    /**
     * Locks the navigation drawer closed until closeEditProfileFragment unlocks it, restores the
     * launch flags, starts the attendee fetch and registers the receivers that react to its
     * result.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((DrawerLayout) getActivity().findViewById(R.id.drawer_layout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // Arguments win over the field values because they are the only copy that survives
        // recreation; the current field value is the fallback when a key is absent.
        Bundle args = getArguments();
        if (args != null) {
            showAttendeesList = args.getBoolean("showAttendeesList", showAttendeesList);
            isNetworkingMeetingsEnabled = args.getBoolean("isNetworkingMeetingsEnabled", isNetworkingMeetingsEnabled);
            redirectMeglink = args.getString("redirectMeglink", redirectMeglink);
        }

        // Request attendee details from server
        fetchAttendeeDetails();

        // The photo file must exist before the picker dialog hands its URI to the camera or crop
        // activity.
        createProfileImageFile();

        // Check if the application has permission to write to external storage and take photos
        if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Both permissions are requested together, with request code 0, whenever the camera
            // one is missing.
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
        // Registered here and removed in onDestroy, so broadcasts still reach the fragment while
        // it is paused.
        registerBroadcastReceivers();
    }


    /**
     * Inflates the form and creates both dialogs. It builds the sections now only when the
     * attendee is already known; otherwise the fetch receiver builds them later.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.nn_edit_profile_layout, container, false);

        sendAttendeeDetailsProgress = new MegProcessDialog(getActivity());
        // Cannot be dismissed by the user, so a save in progress cannot be hidden while the task
        // runs.
        sendAttendeeDetailsProgress.setLoadingDialogCancelable(false);

        layoutNotConnected = (LinearLayout) rootView.findViewById(R.id.layout_not_connected);

        TextView noInternetTextView = (TextView) layoutNotConnected.findViewById(R.id.txt_not_connected);
        noInternetTextView.setText(LocalizationManager.getString("no_internet_connection"));

        // Determine the main layout
        sectionLayout = (ViewGroup) rootView.findViewById(R.id.sectionLayout);
        // The section container gets a group background from ColorUtils; the argument is passed
        // through unchanged.
        sectionLayout.setBackgroundDrawable(ColorUtils.getGroupBackground(10));

        main_view = rootView.findViewById(R.id.main_edit_profile_layout);
        // Touch on the form background only hides the keyboard; see onTouch.
        main_view.setOnTouchListener(this);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

        megProgressDialog = new MegProcessDialog(getActivity());
        megProgressDialog.setLoadingDialogCancelable(true);
        // Right after a sign-up the logged attendee is still being fetched: the fetch broadcast builds the views.
        if (attendee != null)
            initializeAndUpdateViews();

        return rootView;
    }


    /**
     * Refreshes the title, the offline banner with isConnected, and restores the LinkedIn-import
     * dialog when the shared preference says an import is still running.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The drawer item's title, else the screen's own.
        getActivity().setTitle(LocalizationManager.getString(TextUtils.isEmpty(title) ? "edit_profile" : title));

        // Only the Offline state shows the banner and blocks saving; every other state counts as
        // connected here, whereas handledNetworkStateChange changes the flag only on Online or
        // Offline.
        if(NetworkStateManager.getInstance().getCurrentNetworkState() == NetworkStateManager.NetworkState.Offline) {
            layoutNotConnected.setVisibility(View.VISIBLE);
            isConnected = false;
        } else {
            layoutNotConnected.setVisibility(View.GONE);
            isConnected = true;
        }

        // If a process imorting from linkedin was in progress
        // while the activity was destroyed, the progress dialog will be shown when the activity will be recreated
        SharedPreferences sharedPreferences = ApplicationManager.getAppSharedPreferences(getActivity());
        // A missing key counts as false: neither sign-up nor e-mail sign-in stores the key, and
        // no import is running then.
        if(!megProgressDialog.isLoadingDialogShowing() && sharedPreferences != null
                && sharedPreferences.getBoolean("SHARED_PREFERENCE_LINKEDIN_IMPORT_IN_PROGRESS", false)) {

            // Reshown only if not already visible, so repeated resumes do not stack dialogs.
            megProgressDialog.showLoadingDialog();
        }
    }


    /**
     * Hides the keyboard. If the import dialog is visible, it clears the in-progress preference
     * and dismisses the dialog, so onResume shows it again only if the flag is set anew meanwhile.
     */
    @Override
    public void onPause() {
        super.onPause();

        if(getView() != null) {
            Utils.hideKeyBoard(getActivity(), getView().getWindowToken());
        }

        if (megProgressDialog.isLoadingDialogShowing()) {
            SharedPreferences sharedPreferences = ApplicationManager.getAppSharedPreferences(getActivity());
            if(sharedPreferences != null) {
                sharedPreferences.edit().putBoolean("SHARED_PREFERENCE_LINKEDIN_IMPORT_IN_PROGRESS", false).apply();
            }
            megProgressDialog.dismissLoadingDialog();
        }
    }


    /**
     * Releases the image click listener and all broadcast registrations made in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // imgVwIcon is set by configureProfileImage only once the views are built.
        if (imgVwIcon != null) {
            // Drops the reference from the view to this fragment.
            imgVwIcon.setOnClickListener(null);
        }
        unregisterBroadcastReceivers();
    }


    /**
     * The profile image is the only view registered with this listener, in configureProfileImage.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.image) {
            imagePickerDialog();
        }
    }


    /**
     * Returns false so the touch still reaches the view's normal handling after the keyboard is
     * hidden.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Utils.hideKeyBoard(getActivity(), v.getWindowToken());
        return false;
    }


    /**
     * Collects a new photo from the three request codes. A camera or gallery result first tries to
     * start a crop; when a crop starts, nothing is shown yet and the PIC_CROP result completes the
     * flow later. Whatever bitmap is obtained is resized, saved to the profile file and displayed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Canceled results of any kind, crop included, leave the image and the file unchanged.
        if (resultCode == Activity.RESULT_OK) {

            Bitmap bitmap = null;
            if (requestCode == GALLERY_IMAGE_PICKER_SELECT) {
                // The flag is set before the crop starts, so it stays true even if the user
                // cancels the crop afterwards.
                attendeeDetailImageModified = true;
                // A false result means no crop activity could be started, so the gallery image is
                // decoded directly from the picked URI.
                if (!performGalleryImageCrop(data)) {
                    bitmap = getBitmapFromGalleryData(data);
                }
            } else if (requestCode == CAMERA_IMAGE_PICKER_SELECT) {
                attendeeDetailImageModified = true;
                // The camera has already written to the profile file through EXTRA_OUTPUT, and
                // performCameraImageCrop crops that file.
                if (!performCameraImageCrop()) {
                    // if there is no app to crop the image, set the image bitmap data that was returned by the camera,
                    // else the photo the camera wrote to the profile file
                    if (data != null && data.getExtras() != null) {
                        bitmap = (Bitmap) data.getExtras().get("data");
                    }
                    if (bitmap == null && profileImageFile != null) {
                        bitmap = BitmapFactory.decodeFile(profileImageFile.getAbsolutePath());
                    }
                }
            } else if (requestCode == PIC_CROP) {
                // A crop that returns no intent leaves the current image as it is.
                if(data == null) {
                    return;
                }
                //get the returned data
                Bundle extras = data.getExtras();
                if(extras == null) {
                    try {
                        // Without extras the crop result is read from the path of the returned
                        // data URI; any failure, such as a missing URI, abandons the result.
                        bitmap = BitmapFactory.decodeFile(data.getData().getPath());
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                } else {
                    //get the cropped bitmap
                    bitmap = extras.getParcelable("data");
                }
            }
            // Any branch that produced no bitmap, including an unrecognised request code, ends
            // here without changes.
            if (bitmap != null) {
                Bitmap resizedBitmap = resizeImage(bitmap);
                saveBitmapToFile(resizedBitmap);
                displayImage(resizedBitmap);
            }
        }
    }



    /**
     * Called on first build and on every fetch broadcast. Clearing the container first keeps
     * repeated fetches from adding duplicate sections; the profile image sits outside the
     * container and is only reconfigured.
     */
    private void initializeAndUpdateViews() {
        // Remove all views from main layout and create only what is needed. Aggain when server sends the values
        sectionLayout.removeAllViews();
        configureProfileImage();
        addEditProfileSectionViews();
    }


    // Every section is inserted at index 0,
    // so sections are added from bottom to top
    private void addEditProfileSectionViews() {

        // Because each add goes to index 0, the final top-to-bottom order is: personal header,
        // title, first name, last name, company, position, about me, about my company, survey,
        // contact header, phone, e-mail, websites, social header, Twitter, Xing, LinkedIn. To move
        // a section, move its call in the opposite direction.
        addSectionView(EditProfileSection.LINKEDIN,
                LocalizationManager.getString("edit_profile_linkedin"),
                false,
                LocalizationManager.getString("edit_profile_linkedin_hint"),
                2,
                InputType.TYPE_CLASS_TEXT,
                true);

        addSectionView(EditProfileSection.XING,
                LocalizationManager.getString("edit_profile_xing"),
                false,
                LocalizationManager.getString("edit_profile_xing_hint"),
                2,
                InputType.TYPE_CLASS_TEXT,
                false);

        addSectionView(EditProfileSection.TWITTER,
                LocalizationManager.getString("edit_profile_twitter"),
                false,
                LocalizationManager.getString("edit_profile_twitter_hint"),
                2,
                InputType.TYPE_CLASS_TEXT,
                false);

        // The header has to be added after the TWITTER, XING and LINKEDIN layouts, because
        // the headers will be inserted always at CHILD_INDEX=0, so this way we will end up with
        // Header - Twitter - Xing - Linkedin
        addHeaderView(LocalizationManager.getString("edit_profile_social_networks"), 2);

        // The website block holds three fields in one view and is placed above the social networks
        // header.
        addWebsitesSectionView();

        addSectionView(EditProfileSection.EMAIL,
                LocalizationManager.getString("edit_profile_email"),
                false, LocalizationManager.getString("edit_profile_email_hint"),
                2,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                false);

        addSectionView(EditProfileSection.PHONE,
                LocalizationManager.getString("edit_profile_phone"),
                false, LocalizationManager.getString("edit_profile_phone_hint"),
                2,
                InputType.TYPE_CLASS_PHONE,
                false);

        // Header ordinals 0, 1 and 2 go to addHeaderView, which uses them to choose the shading
        // strength.
        addHeaderView(LocalizationManager.getString("edit_profile_contact_details"), 1);

        // Placed here so the survey grid ends up between the company description and the contact
        // header.
        addSurveySectionAdapterInDetailViewAdapter(sectionLayout);

        // Marked required so addSectionView shows the characters-left counter; the last flag adds
        // a bottom margin to this field.
        addSectionView(EditProfileSection.ABOUT_MY_COMPANY,
                LocalizationManager.getString("edit_profile_about_my_company"),
                true,
                LocalizationManager.getString("edit_profile_about_my_company_hint"),
                5,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE,
                true);

        addSectionView(EditProfileSection.ABOUT_ME,
                LocalizationManager.getString("edit_profile_about_me"),
                true,
                LocalizationManager.getString("edit_profile_about_me_hint"),
                5,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE,
                false);

        addSectionView(EditProfileSection.POSITION,
                LocalizationManager.getString("edit_profile_position"),
                false,
                LocalizationManager.getString("edit_profile_position_hint"),
                2,
                InputType.TYPE_CLASS_TEXT,
                false);

        addSectionView(EditProfileSection.COMPANY,
                LocalizationManager.getString("edit_profile_company"),
                false,
                LocalizationManager.getString("edit_profile_company_hint"),
                2,
                InputType.TYPE_CLASS_TEXT,
                false);

        // Required here means the field shows the required-field note, and MyTextWatcher tracks
        // whether it is empty.
        addSectionView(EditProfileSection.LAST_NAME,
                LocalizationManager.getString("edit_profile_last_name"),
                true,
                LocalizationManager.getString("edit_profile_last_name_hint"),
                2,
                InputType.TYPE_CLASS_TEXT,
                false);

        addSectionView(EditProfileSection.FIRST_NAME,
                LocalizationManager.getString("edit_profile_first_name"),
                true,
                LocalizationManager.getString("edit_profile_first_name_hint"),
                2,
                InputType.TYPE_CLASS_TEXT,
                false);

        addSectionView(EditProfileSection.TITLE,
                LocalizationManager.getString("edit_profile_title"),
                false,
                LocalizationManager.getString("edit_profile_title_hint"),
                2,
                InputType.TYPE_CLASS_TEXT,
                false);

        // Added last, so it ends up at the top of the form.
        addHeaderView(LocalizationManager.getString("edit_profile_personal_information"), 0);
    }


    /**
     * Inflates one group header and inserts it at the top of the container.
     */
    private void addHeaderView(String string, int ordinalSection) {
        LayoutInflater inflator = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflator.inflate(R.layout.nn_edit_profile_header, null);

        RelativeLayout layoutGroup = (RelativeLayout) view.findViewById(R.id.layoutGroup);
        MegTextView txtGroupName = (MegTextView) view.findViewById(R.id.txtVwGroupTitle);
        ImageView imgVwSeparator = (ImageView) view.findViewById(R.id.imgVwGroupSeparator);

        // With shading enabled, the background alpha comes from the section ordinal and the
        // separator is hidden; otherwise a plain gray background with a visible separator is used.
        if (CurrentEventConfigurationProvider.isSectionHeaderShadingEnabled()) {
            layoutGroup.setBackgroundDrawable(ColorUtils.getGroupBackground(ColorUtils.getGroupBackgroundAlpha(ordinalSection, 0)));

            imgVwSeparator.setVisibility(View.GONE);

        } else {
            imgVwSeparator.setVisibility(View.VISIBLE);
            layoutGroup.setBackgroundResource(R.color.gray);
        }

        txtGroupName.setText(string);
        // The title color is chosen to contrast with the event's primary color.
        txtGroupName.setTextColor(ColorUtils.getMatchingForegroundColorForBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColorString()));
        sectionLayout.addView(view, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }


    // Add all views from bottom to top
    private void addSectionView(EditProfileSection tag,
                                String status,
                                boolean isRequired,
                                String hint,
                                int maxNumberOfLines,
                                int inputType,
                                boolean isMyCompanyView) {
        // Builds one labelled text field for a section. The section tag goes on both the container
        // and the EditText, because the watcher and setEditTextCharactersLeftOrRequiredText read
        // it from the container.
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.nn_edit_profile_section_layout, null);
        view.setTag(tag);
        TextView txtTitleView = (TextView) view.findViewById(R.id.txtTitle);
        txtTitleView.setText(status);

        EditText editTitle = (EditText) view.findViewById(R.id.editTitle);
        editTitle.setLines(maxNumberOfLines);
        editTitle.setTag(tag);
        // The watcher is attached before setText, so filling in the stored value fires it, marks
        // the profile modified and updates the map.
        editTitle.addTextChangedListener(new MyTextWatcher(view));
        editTitle.setHint(hint);
        editTitle.setInputType(inputType);

        // Besides returning the stored value, this call seeds the map entry for the section, so
        // untouched fields are still sent on save.
        String editTextString = getEditTextString(tag);
        if (!TextUtils.isEmpty(editTextString)) {
            // The stored value is rendered as HTML, so markup is turned into styled text and
            // entities are decoded in the field; API 24 and above require the mode argument.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                editTitle.setText(Html.fromHtml(editTextString, Html.FROM_HTML_MODE_LEGACY));
            } else {
                editTitle.setText(Html.fromHtml(editTextString));
            }
        }
        if (isRequired) {
            // The counter uses the length of the raw stored string, so it can differ from the
            // rendered text until the user types and the watcher recounts.
            int length = editTextString != null ? editTextString.length() : 0;
            setEditTextCharactersLeftOrRequiredText(view, length);
        }
        if (isMyCompanyView) {
            // The flag adds a 20 dp bottom margin below this field and leaves the other margins at
            // zero.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) editTitle.getLayoutParams();
            params.setMargins(Utils.dpToPx(0, getActivity()), Utils.dpToPx(0, getActivity()), Utils.dpToPx(0, getActivity()), Utils.dpToPx(20, getActivity()));
        }

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Index 0 is what makes addEditProfileSectionViews work from bottom to top.
        sectionLayout.addView(view, 0, layoutParams);
    }


    /**
     * Builds the three website fields in one block. Each field keeps its own section tag on the
     * EditText, and each slot is seeded into the map.
     */
    private void addWebsitesSectionView() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.nn_edit_profile_websites_section_layout, null);

        TextView websitesViewTitle = (TextView) view.findViewById(R.id.txtTitle);
        websitesViewTitle.setText(LocalizationManager.getString("edit_profile_website"));

        // The list always has exactly three entries, so get(0) to get(2) cannot go out of range.
        List<String> webSites = getWebsitesEditTextArray();

        EditText websitesEditTextView1 = (EditText) view.findViewById(R.id.editTitle1);
        websitesEditTextView1.setLines(2);
        websitesEditTextView1.setTag(EditProfileSection.WEBSITE1);
        // The watcher receives the EditText itself, whose tag is the WEBSITE constant; those tags
        // never hit the counter or name branches in afterTextChanged.
        websitesEditTextView1.addTextChangedListener(new MyTextWatcher(websitesEditTextView1));
        websitesEditTextView1.setHint(LocalizationManager.getString("edit_profile_website_hint"));
        websitesEditTextView1.setText(webSites.get(0));
        websitesEditTextView1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        // Seeded explicitly because this block does not go through getEditTextString.
        if (editProfileSectionsTextHashtable != null) {
            editProfileSectionsTextHashtable.put(EditProfileSection.WEBSITE1, webSites.get(0));
        }

        EditText websitesEditTextView2 = (EditText) view.findViewById(R.id.editTitle2);
        websitesEditTextView2.setLines(2);
        websitesEditTextView2.setTag(EditProfileSection.WEBSITE2);
        websitesEditTextView2.addTextChangedListener(new MyTextWatcher(websitesEditTextView2));
        websitesEditTextView2.setHint(LocalizationManager.getString("edit_profile_website_hint"));
        websitesEditTextView2.setText(webSites.get(1));
        websitesEditTextView2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        if (editProfileSectionsTextHashtable != null) {
            editProfileSectionsTextHashtable.put(EditProfileSection.WEBSITE2, webSites.get(1));
        }

        EditText websitesEditTextView3 = (EditText) view.findViewById(R.id.editTitle3);
        websitesEditTextView3.setLines(2);
        websitesEditTextView3.setTag(EditProfileSection.WEBSITE3);
        websitesEditTextView3.addTextChangedListener(new MyTextWatcher(websitesEditTextView3));
        websitesEditTextView3.setHint(LocalizationManager.getString("edit_profile_website_hint"));
        websitesEditTextView3.setText(webSites.get(2));
        websitesEditTextView3.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        if (editProfileSectionsTextHashtable != null) {
            editProfileSectionsTextHashtable.put(EditProfileSection.WEBSITE3, webSites.get(2));
        }

        sectionLayout.addView(view, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }


    /**
     * Adds the survey topics block. The survey state is loaded for the logged attendee under the
     * default survey, using the answer payload stored on that attendee.
     */
    private void addSurveySectionAdapterInDetailViewAdapter(@NonNull ViewGroup sectionLayout) {
        // The logged attendee is read again here; the attendee field is not used for this call.
        SurveyState surveyState = SurveyState.getInstanceForSurvey(getActivity(), EventsManager.getInstance().getLoggedAttendee().getUuid(), Utils.getDefaultSurveyUUID(getActivity()), EventsManager.getInstance().getLoggedAttendee().getSurveyAnswerJsonPayload(), false);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.nn_edit_profile_survey_questions_section_layout, sectionLayout, false);
        view.setTag(EditProfileSection.SURVEY_DATA);
        TextView txtTitleView = (TextView) view.findViewById(R.id.edit_surveyTitle);
        txtTitleView.setText(LocalizationManager.getString("matrix_topics_profile"));

        view.setTag(EditProfileSection.SURVEY_DATA);

        RecyclerView recyclerView = view.findViewById(R.id.edit_survey_recycler);
        // The adapter gets the list merged by SurveyUtils from the displayable questions for the
        // attendee field and for the logged attendee, plus the survey and attendee identifiers.
        recyclerView.setAdapter(new SurveyQuestionAdapter(getActivity(), surveyState, SurveyUtils.getFinalDisplayableList(SurveyUtils.getDisplayableQuestionsList(surveyState, attendee.getUuid()), SurveyUtils.getDisplayableQuestionsList(surveyState, EventsManager.getInstance().getLoggedAttendee().getUuid())),
                Utils.getDefaultSurveyUUID(getActivity()), attendee.getUuid(), true, true));
        // Topics are laid out in a grid of two columns.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(recyclerView.getContext(), 2);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setTag(EditProfileSection.SURVEY_DATA);
        sectionLayout.addView(view, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }


    /**
     * Returns the attendee's stored text for a section and records it in the map as the starting
     * value. With no attendee it yields an empty string; a null from a getter is returned and
     * stored as null.
     */
    private String getEditTextString(EditProfileSection tag) {

        String editTextString = "";
        if (attendee != null) {
            switch (tag) {
                case TITLE:
                    editTextString = attendee.getTitle();
                    break;
                case FIRST_NAME:
                    editTextString = attendee.getFirstName();
                    break;
                case LAST_NAME:
                    editTextString = attendee.getLastName();
                    break;
                case FULL_NAME:
                    editTextString = attendee.getFullName();
                    break;
                case COMPANY:
                    editTextString = attendee.getCompany();
                    break;
                case POSITION:
                    editTextString = attendee.getPosition();
                    break;
                case ABOUT_ME:
                    editTextString = attendee.getAboutMe();
                    break;
                case ABOUT_MY_COMPANY:
                    editTextString = attendee.getAboutMyCompany();
                    break;
                case PHONE:
                    editTextString = attendee.getPhone();
                    break;
                case EMAIL:
                    editTextString = attendee.getEmail();
                    break;
                case TWITTER:
                    editTextString = attendee.getTwitter();
                    break;
                case XING:
                    editTextString = attendee.getXing();
                    break;
                case LINKEDIN:
                    editTextString = attendee.getLinkedInd();
                    break;
                // SURVEY_DATA and the unbuilt FULL_NAME keep the empty default.
                case SURVEY_DATA:
                    break;
                default:
                    break;
            }
        }

        if (editProfileSectionsTextHashtable != null) {
            editProfileSectionsTextHashtable.put(tag, editTextString);
        }
        return editTextString;
    }


    /**
     * Returns exactly three website strings, padded with empty ones. Example: stored ["a", "b"]
     * gives ["a", "b", ""]; stored with five entries keeps only the first three.
     */
    private ArrayList<String> getWebsitesEditTextArray() {
        ArrayList<String> webSites = new ArrayList<String>();
        // Add 3 empty URL addresses
        webSites.add(0, "");
        webSites.add(1, "");
        webSites.add(2, "");

        if (attendee != null) {
            List<String> urls = attendee.getWebSites();

            if (urls != null) {
                // The loop bound also stops at three, so extra stored websites are dropped rather
                // than growing the list.
                for (int i = 0; i < urls.size() && i < webSites.size(); i++) {
                    webSites.remove(i);
                    webSites.add(i, urls.get(i));
                }
            }
        }

        return webSites;
    }


    /**
     * Keeps the map and the modified and empty flags current for one field. The view passed in
     * must carry an EditProfileSection tag, either on the section container or on the website
     * EditText.
     */
    private class MyTextWatcher implements TextWatcher {
        private View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }


        /**
         * Writes every keystroke into the map, which getModifiedAttendeeFromInputs later reads;
         * the fields themselves are not read again at save time.
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Update the edit hashtable
            editProfileSectionsTextHashtable.put((EditProfileSection) view.getTag(), s.toString());
        }


        /**
         * Any change, including the programmatic setText during build, marks the profile modified.
         * Only the two description fields refresh their counter, and only the name fields update
         * their empty flags.
         */
        @Override
        public void afterTextChanged(Editable s) {
            attendeeDetailsModified = true;
            EditProfileSection tag = (EditProfileSection) view.getTag();
            if (tag.equals(EditProfileSection.ABOUT_ME) ||
                    tag.equals(EditProfileSection.ABOUT_MY_COMPANY)) {

                // Recounts from the live text, so the counter follows typing.
                setEditTextCharactersLeftOrRequiredText(view, s.length());
            }
            if (tag.equals(EditProfileSection.FIRST_NAME)) {
                firstNameEmpty = (s.length() == 0);
            }
            if (tag.equals(EditProfileSection.LAST_NAME)) {
                lastNameEmpty = (s.length() == 0);
            }
        }
    }



    /**
     * Writes the helper text under a field. The description fields show the remaining count from a
     * 500-character budget; the name fields show the required note; other sections are left alone.
     */
    private void setEditTextCharactersLeftOrRequiredText(View view, int length) {
        // Setup Characters Left
        TextView txtEditCharsLeft = (TextView) view.findViewById(R.id.txtEditCharsLeft);
        EditProfileSection tag = (EditProfileSection) view.getTag();
        switch (tag) {
            case ABOUT_ME:
            case ABOUT_MY_COMPANY:
                // Example: 120 characters typed gives "380" followed by the localized
                // characters-left text; 520 characters gives "-20", since nothing here limits
                // input.
                txtEditCharsLeft.setText(String.valueOf(500 - length) + " " + LocalizationManager.getString("characters_left"));
                break;
            case FIRST_NAME:
            case LAST_NAME:
                txtEditCharsLeft.setText(LocalizationManager.getString("edit_profile_field_required"));
                break;
            default:
                break;
        }
    }



    /**
     * Leaves the screen. It unlocks the drawer locked in onCreate, hides any open keyboard, pops
     * this fragment, then opens the next screen. It does nothing when the fragment is no longer
     * attached.
     */
    private void closeEditProfileFragment() {
        Activity activity = getActivity();
        if (activity != null){
            ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden only when an input method is currently accepting text.
            if(imm.isAcceptingText()) {
                Utils.hideKeyBoard(getActivity(), rootView.getWindowToken());
            }
            // This fragment is removed before the next screen opens, so going back does not return
            // to the editor.
            FragmentUtils.removeLastNetworkingFragmentFromStack(getActivity());
            // With networking meetings enabled, the availability screen takes the attendees-list
            // flag and the redirect link. Otherwise the attendees list and the redirect are
            // handled here, and either or both may open.
            if (isNetworkingMeetingsEnabled) {
                FragmentUtils.openAvailabilityScreen(getActivity(), showAttendeesList, redirectMeglink);
            } else {
                if (showAttendeesList) {
                    FragmentUtils.openAttendeesListScreen(getActivity());
                }
                if(!TextUtils.isEmpty(redirectMeglink)) {
                    FragmentLauncher.handleNetworkingFragment(getActivity(), redirectMeglink, redirectMeglink, "", false);
                }
            }
        }
    }



    /**
     * Sends the edited attendee when online. Offline, it shows a failure toast and a dialog whose
     * OK closes the screen, so the edits are lost.
     */
    private void saveProfileChanges() {
        if (isConnected) {
            sendAttendeeDetailModificationToServer(getModifiedAttendeeFromInputs());
        }
        else {
            Toast.makeText(getActivity(), LocalizationManager.getString("attendee_update_failed"), Toast.LENGTH_SHORT).show();
            showNoInternetConnectionDialog();
        }
    }


    /**
     * Save runs saveProfileChanges; Discard closes without sending anything.
     */
    private void showSaveProfileChangesConfirmationDialog() {

        new AlertDialog.Builder(getActivity())
                .setMessage(LocalizationManager.getString("save_before_exit"))
                .setPositiveButton(LocalizationManager.getString("save"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveProfileChanges();
                    }
                })
                .setNegativeButton(LocalizationManager.getString("discard"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        closeEditProfileFragment();
                    }
                }).create().show();
    }



    /**
     * Closing from here discards the edits, because nothing was queued while offline.
     */
    private void showNoInternetConnectionDialog() {

        new AlertDialog.Builder(getActivity())
                .setTitle(LocalizationManager.getString("no_internet_connection"))
                .setMessage(LocalizationManager.getString("profile_changes_not_saved"))
                .setPositiveButton(LocalizationManager.getString("ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        closeEditProfileFragment();
                    }
                })
                .create().show();
    }



    /**
     * Save entry point called from outside this fragment. An empty name blocks it with a toast; no
     * changes just closes; otherwise the user confirms in a dialog first.
     */
    public void saveAction() {
        if (isFirstNameOrLastNameEmpty()) {
            Toast.makeText(getActivity(), LocalizationManager.getString("edit_profile_empty_fields_message"), Toast.LENGTH_SHORT).show();
        } else if (!isAttendeeDetailModified() && !isAttendeeDetailImageModified()) {
            closeEditProfileFragment();
        } else {
            showSaveProfileChangesConfirmationDialog();
        }
    }


    /**
     * Cancel entry point. Without changes it closes, but with changes it saves straight away
     * without asking, and the screen closes later only if the update succeeds.
     */
    public void cancelAction() {
        if (!isAttendeeDetailModified() && !isAttendeeDetailImageModified()) {
            closeEditProfileFragment();
        } else {
            saveProfileChanges();
        }
    }



    private boolean isAttendeeDetailModified() {
        return attendeeDetailsModified;
    }


    private boolean isAttendeeDetailImageModified() {
        return attendeeDetailImageModified;
    }


    private boolean isFirstNameOrLastNameEmpty() {
        return firstNameEmpty || lastNameEmpty;
    }


    /**
     * Builds the Attendee to send from the map. The uuid, URLs, etag, image URLs, tags, matching
     * score and job title index are copied from the current attendee. Each field the map lacks,
     * and each whose stored value is null, becomes null.
     */
    private Attendee getModifiedAttendeeFromInputs() {

        HashMap<EditProfileSection, String> hashtable = editProfileSectionsTextHashtable;
        Attendee editedAttendee = null;
        String firstName = null;
        String lastName = null;
        String company = null;
        String position = null;
        String title = null;
        String aboutMe = null;
        String aboutMyCompany = null;
        String twitter = null;
        String linkedInd = null;
        String xing = null;
        String phone = null;
        String email = null;
        String fullName = null;
        List<String> webSites = new ArrayList<String>();
        List<String> tags = new ArrayList<String>();

        if (hashtable != null) {

            // Only sections that were built have keys, and a section with no entry stays null in
            // the new Attendee. Keys are visited in section order, so the websites keep theirs.
            Set<EditProfileSection> profileDataKeys = new TreeSet<EditProfileSection>(hashtable.keySet());
            // Iteration follows enum order, so TITLE, FIRST_NAME and LAST_NAME are seen before the
            // rest.
            for (EditProfileSection key : profileDataKeys) {
                switch (key) {
                    case TITLE:
                        title = hashtable.get(EditProfileSection.TITLE);
                        break;
                    case FIRST_NAME:
                        firstName = hashtable.get(EditProfileSection.FIRST_NAME);
                        // The empty flags are recomputed from the map, so a name that was null on
                        // the server also counts as empty at the next saveAction.
                        firstNameEmpty = TextUtils.isEmpty(firstName);
                        break;
                    case LAST_NAME:
                        lastName = hashtable.get(EditProfileSection.LAST_NAME);
                        lastNameEmpty = TextUtils.isEmpty(lastName);
                        break;
                    case COMPANY:
                        company = hashtable.get(EditProfileSection.COMPANY);
                        break;
                    case POSITION:
                        position = hashtable.get(EditProfileSection.POSITION);
                        break;
                    case ABOUT_ME:
                        aboutMe = hashtable.get(EditProfileSection.ABOUT_ME);
                        break;
                    case ABOUT_MY_COMPANY:
                        aboutMyCompany = hashtable.get(EditProfileSection.ABOUT_MY_COMPANY);
                        break;
                    case PHONE:
                        phone = hashtable.get(EditProfileSection.PHONE);
                        break;
                    case EMAIL:
                        email = hashtable.get(EditProfileSection.EMAIL);
                        break;
                    case WEBSITE1:
                    case WEBSITE2:
                    case WEBSITE3:
                        // Slots are appended in WEBSITE1 to WEBSITE3 order, and empty strings are
                        // kept, so the list has one entry per built slot.
                        String str = hashtable.get(key);
                        webSites.add(str);
                        break;
                    case TWITTER:
                        twitter = hashtable.get(EditProfileSection.TWITTER);
                        break;
                    case XING:
                        xing = hashtable.get(EditProfileSection.XING);
                        break;
                    case LINKEDIN:
                        linkedInd = hashtable.get(EditProfileSection.LINKEDIN);
                        break;
                    case SURVEY_DATA:
                    default:
                        break;
                }

                // Set once both names have been read. Example: "Ana" and "Ruiz" give "Ana Ruiz";
                // if either is null, fullName stays null.
                if (firstName != null && lastName != null) {
                    fullName = firstName + " " + lastName;
                }
            }

            // Copy all properties other than the properties from edit hashtable
            // Mandatory data which is not displayed in layout will be preserved
            editedAttendee = new Attendee(attendee.getUuid(),
                    title,
                    fullName,
                    firstName,
                    lastName,
                    company,
                    position,
                    attendee.getUrl(),
                    attendee.getTableImageUrl(),
                    attendee.getEtag(),
                    attendee.getImageUrl(),
                    attendee.getDetailImageUrl(),
                    aboutMe,
                    aboutMyCompany,
                    phone,
                    email,
                    webSites,
                    twitter,
                    xing,
                    linkedInd,
                    attendee.getTags(),
                    attendee.getMatchingScore(),
                    null,
                    attendee.getJobTitleIndex());
        }
        // Null only when the map is null; the map is created at declaration, so the attendee field
        // must be non-null by the time this runs.
        return editedAttendee;
    }


    /**
     * Starts the server fetch whose outcome returns through the receivers registered in onCreate.
     */
    private void fetchAttendeeDetails() {
        // Request the logged attendee details from the server
        Toast.makeText(getActivity(), LocalizationManager.getString("edit_profile_status_message_fetching"), Toast.LENGTH_SHORT).show();
        // The true argument is passed on to fetchLoggedAttendeeDetailsFromServer unchanged.
        NativeNetworkingManager.getInstance(getActivity()).fetchLoggedAttendeeDetailsFromServer(true);
    }


    // The attendee details are sent to the server by AttendeeDetailsUpdateTask
    AttendeeDetailsUpdateTask attendeeDetailsUpdateTask;
    /**
     * Starts one update task at a time. A save requested while a previous task is still pending or
     * running is ignored, and no dialog is shown for it.
     */
    private void sendAttendeeDetailModificationToServer(Attendee attendee) {
        // True when no task has been created yet or the last one has finished.
        boolean taskFinished = (attendeeDetailsUpdateTask == null || attendeeDetailsUpdateTask.getStatus() == AsyncTask.Status.FINISHED);

        if (taskFinished)
        {
            // Shown before the task starts; the update-finished branch of the receiver dismisses
            // it.
            sendAttendeeDetailsProgress.showLoadingDialog();

            // The application context is passed, and the image file goes together with the flag
            // saying whether the image changed; after a delete the file is null.
            attendeeDetailsUpdateTask = new AttendeeDetailsUpdateTask(getActivity().getApplicationContext(), attendee, profileImageFile, isAttendeeDetailImageModified());
            attendeeDetailsUpdateTask.execute();
        }
    }


    /**
     * Handles the fetch and update results. Fetch results act only when the intent's flag marks
     * them as triggered from this screen, so fetches started elsewhere do not rebuild the form.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The progress bar is hidden for every action this receiver gets, whatever the
            // outcome.
            progressBar.setVisibility(View.GONE);

            if (intent.getAction().equals("DEBUG_BROADCAST_LOGGED_ATTENDEE_DETAILS_FETCHED_FROM_SERVER")
                    || intent.getAction().equals("DEBUG_BROADCAST_LOGGED_ATTENDEE_DETAILS_NOT_FETCHED_FROM_SERVER_UNCHANGED")) {

                if (intent.getBooleanExtra("BROADCAST_PARAM_TASK_TRIGGERED_BY_EDIT_PROFILE", false)) {
                    // The freshest logged attendee replaces the working copy before the views are
                    // rebuilt from it.
                    attendee = EventsManager.getInstance().getLoggedAttendee();

                    if (attendee != null) {
                        initializeAndUpdateViews();
                        // Reset after the rebuild, because filling the fields fired the watchers
                        // and set these flags.
                        attendeeDetailsModified = false;
                        firstNameEmpty = false;
                        lastNameEmpty = false;
                    }
                }

            } else if (intent.getAction().equals("BROADCAST_LOGGED_ATTENDEE_DETAILS_NOT_FETCHED_FROM_SERVER_FAILURE")) {
                if (intent.getBooleanExtra("BROADCAST_PARAM_TASK_TRIGGERED_BY_EDIT_PROFILE", false)) {
                    // Fetching the attendee details failed
                    Toast.makeText(getActivity(), LocalizationManager.getString("edit_profile_error_message_fetch_failed"), Toast.LENGTH_SHORT).show();
                    // A failed fetch leaves the form unusable, so the screen closes after the
                    // toast.
                    closeEditProfileFragment();
                }

            } else if (intent.getAction().equals("BROADCAST_ATTENDEE_DETAILS_UPDATE_FINISHED")) {
                // The dialog may already be gone, for example if the update was started before a
                // pause.
                if(sendAttendeeDetailsProgress.isLoadingDialogShowing()) {
                    sendAttendeeDetailsProgress.dismissLoadingDialog();
                }
                NetworkingConstants.AttendeeDetailsUpdateResult result =
                        (NetworkingConstants.AttendeeDetailsUpdateResult) intent.getSerializableExtra("BROADCAST_PARAM_RESULT");
                // Without a result, the broadcast only dismisses the dialog.
                if (result == null) {
                    return;
                }
                switch (result) {
                    case Succeeded:
                        Toast.makeText(getActivity(), LocalizationManager.getString("edit_profile_status_message_success"), Toast.LENGTH_SHORT).show();
                        // Remove tmp profile image file
                        if (profileImageFile != null && profileImageFile.exists()) {
                            // The temporary photo file is removed once the server has accepted the
                            // update.
                            profileImageFile.delete();
                        }
                        closeEditProfileFragment();
                        break;
                    case RequestFailed:
                        // On a request failure the screen stays open so the user can retry.
                        Toast.makeText(getActivity(), LocalizationManager.getString("edit_profile_error_message_send_failed"), Toast.LENGTH_LONG).show();
                        break;
                    case Invalid:
                        Toast.makeText(getActivity(), LocalizationManager.getString("edit_profile_error_message_send_failed"), Toast.LENGTH_LONG).show();
                        // An invalid result clears the stored session token before closing.
                        NativeNetworkingManager.getInstance(getActivity()).setSessionToken(null);
                        closeEditProfileFragment();
                        break;
                }
            }
        }
    };


    /**
     * Syncs the banner and isConnected with the current state. States other than Online and
     * Offline leave both unchanged.
     */
    private void handledNetworkStateChange() {
        NetworkStateManager.NetworkState state = NetworkStateManager.getInstance().getCurrentNetworkState();
        if (state == NetworkStateManager.NetworkState.Online) {
            layoutNotConnected.setVisibility(View.GONE);
            isConnected = true;
        } else if (state == NetworkStateManager.NetworkState.Offline) {
            layoutNotConnected.setVisibility(View.VISIBLE);
            isConnected = false;
        }
    }


    /**
     * Reacts to the app's network-state broadcast while the fragment is registered, between
     * onCreate and onDestroy.
     */
    private BroadcastReceiver networkStateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handledNetworkStateChange();
        }
    };


    /**
     * Shows the profile image with its edit marker and makes it open the picker. It loads the
     * attendee's detail image URL through the Volley image loader, with the initials as a
     * placeholder; with no attendee, both are null.
     */
    private void configureProfileImage() {
        imgVwIcon = (NetworkImageView) rootView.findViewById(R.id.image);
        imgVwIcon.setVisibility(View.VISIBLE);
        imgVwIcon.setOnClickListener(this);
        String pictureUrl = null;
        String initials = null;
        if (attendee != null) {
            pictureUrl = attendee.getDetailImageUrl();
            initials = attendee.getInitials();
        }

        rootView.findViewById(R.id.my_edit_icon).setVisibility(View.VISIBLE);
        // The size argument 42 matches the one displayImage uses, so both paths render the same
        // way.
        Utils.setupItemImageUrlWithPlaceHolder(getVolley().getImageLoader(), imgVwIcon, initials, pictureUrl, 42);
    }


    /**
     * Decodes a picked gallery image. URIs containing the checked substring are read through a
     * file descriptor from the content resolver. Others are resolved to a file path through the
     * media DATA column and decoded with subsampling. Any descriptor failure returns null, so
     * nothing is shown.
     */
    private Bitmap getBitmapFromGalleryData(Intent data) {
        Uri imageUri = data.getData();

        if (imageUri.toString().contains("com.google")) {
            try {
                ParcelFileDescriptor parcelFileDescriptor = getActivity().getContentResolver().openFileDescriptor(imageUri, "r");
                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();

                Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                parcelFileDescriptor.close();

                return image;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        String[] filePathColumn = {MediaStore.Images.Media.DATA};

        // The cursor is moved to its first row and read from there.
        Cursor cursor = getActivity().getContentResolver().query(imageUri, filePathColumn, null, null, null);
        cursor.moveToFirst();

        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        String filePath = cursor.getString(columnIndex);
        cursor.close();
        return getImageProfileBitmapFromFilePath(filePath);
    }


    /**
     * Decodes a file at a reduced size close to the profile image view. The first pass reads only
     * the dimensions; the second decodes with inSampleSize set to the smaller of the width and
     * height ratios. Example: a 4000x3000 photo and a 200x200 view give min(20, 15) = 15.
     */
    private Bitmap getImageProfileBitmapFromFilePath(String filePath) {
        final int imgVwWidth = imgVwIcon.getWidth();
        final int imgVwHeight = imgVwIcon.getHeight();

        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        final int imageWidth = options.outWidth;
        final int imageHeight = options.outHeight;

        final int scaleFactor = Math.min(imageWidth / imgVwWidth, imageHeight / imgVwHeight);

        // The same options object is reused, so inJustDecodeBounds must be switched back off or
        // the second decode would also return only the bounds.
        options.inJustDecodeBounds = false;
        options.inSampleSize = scaleFactor;
        options.inPurgeable = true;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        return bitmap;
    }


    /**
     * Clears any loaded or default image and background before drawing the new bitmap. A null
     * bitmap, as after delete, falls back to the attendee's initials placeholder.
     */
    private void displayImage(Bitmap bitmap) {
        imgVwIcon.setDefaultImageDrawable(null);
        imgVwIcon.setImageBitmap(null);
        imgVwIcon.setBackgroundDrawable(null);
        Utils.setupItemImageBitmapWithPlaceHolder(bitmap, imgVwIcon, attendee.getInitials(), 42);
    }


    /**
     * Offers camera, gallery and delete. The item index follows the order of the items array, so
     * reordering the strings requires changing the switch cases to match.
     */
    private void imagePickerDialog() {
        final String[] items = {LocalizationManager.getString("edit_profile_take_photo"), LocalizationManager.getString("edit_profile_gallery"), LocalizationManager.getString("edit_profile_delete")};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(LocalizationManager.getString("image_picker_choose"))
                .setNegativeButton(LocalizationManager.getString("cancel"), new DialogInterface.OnClickListener() {
                    // if this button is clicked, just close
                    // the dialog box and do nothing
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {

                        switch (item) {
                            //Camera image selection
                            case 0:
                                // API 19 and below get a plain file URI for the camera output;
                                // newer versions need a FileProvider content URI, because file
                                // URIs shared with other apps are rejected there.
                                if (Build.VERSION.SDK_INT <= 19){
                                    Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                                    intent.putExtra("android.intent.extras.CAMERA_FACING", android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT);
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(profileImageFile));
                                    intent.putExtra("return-data", true);
                                    startActivityForResult(intent, CAMERA_IMAGE_PICKER_SELECT);
                                }
                                else {
                                    // The authority is the package name plus ".fileProvider"; it
                                    // must match the provider declared for the app or
                                    // getUriForFile throws.
                                    Uri uri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".fileProvider", profileImageFile);
                                    Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                                    intent.putExtra("android.intent.extras.CAMERA_FACING", android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT);
                                    getActivity().grantUriPermission("com.android.camera", uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                                    intent.putExtra("return-data", true);
                                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                    startActivityForResult(intent, CAMERA_IMAGE_PICKER_SELECT);
                                }
                                break;
                            //From gallery
                            case 1:
                                // The gallery result returns under GALLERY_IMAGE_PICKER_SELECT,
                                // where a crop is tried first.
                                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                startActivityForResult(photoPickerIntent, GALLERY_IMAGE_PICKER_SELECT);
                                break;
                            case 2:
                                // Deleting only clears the local file reference and the displayed
                                // image; the change reaches the server as a modified image with a
                                // null file at the next save.
                                profileImageFile = null;
                                displayImage(null);
                                attendeeDetailImageModified = true;
                                break;
                        }
                    }
                });

        builder.show();
    }

    /**
     * Creates the assets directory and an empty photo file when missing. Errors are only logged,
     * and if the path lookup throws before assignment, profileImageFile keeps its previous value.
     */
    private void createProfileImageFile() {
        try {
            new File(MultiEventsApplication.getInstance().getExternalEventAssetsStoragePath() + "/").mkdirs();
            profileImageFile = new File(MultiEventsApplication.getInstance().getExternalEventAssetsStoragePath(), EDIT_PROFILE_IMAGE_FILENAME);
            if(!profileImageFile.exists()) {
                profileImageFile.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Despite the name, this rebuilds profileImageFile at the fixed path, so a file nulled by
     * delete or by a failed write is restored before the next save. It returns whether the file
     * exists on disk.
     */
    private boolean isProfileImageFileCreated() {
        try {
            profileImageFile = new File(MultiEventsApplication.getInstance().getExternalEventAssetsStoragePath(), EDIT_PROFILE_IMAGE_FILENAME);
            return profileImageFile.exists();
        } catch (Exception e) {
        }
        return false;
    }


    /**
     * Writes the bitmap as JPEG at quality 80 over the profile file and also registers a copy in
     * the device media store. Any failure nulls profileImageFile, so the update task receives no
     * file instead of a half-written one.
     */
    private void saveBitmapToFile(Bitmap bitmap) {
        OutputStream outputStream = null;

        try {
            // Nothing is written when the file does not already exist.
            if (isProfileImageFileCreated()) {
                outputStream = new FileOutputStream(profileImageFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
                MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), profileImageFile.getAbsolutePath(), profileImageFile.getName(), profileImageFile.getName());
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The stream is still flushed and closed in the finally block below.
            profileImageFile = null;
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.flush();
                    outputStream.close();
                }
            } catch (IOException e) {
                profileImageFile = null;
                e.printStackTrace();
            }
        }
    }



    /**
     * Starts the crop activity on the photo the camera wrote. It returns false when no activity
     * handles the crop action or when setting it up throws, and onActivityResult then uses the
     * camera result directly.
     */
    private boolean performCameraImageCrop() {
        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        cropIntent.setType("image/*");

        // If no activity handles the crop action, this returns false, and onActivityResult falls
        // back to the bitmap in the camera result's "data" extra, or to the photo file.
        List<ResolveInfo> list = getActivity().getPackageManager().queryIntentActivities(cropIntent, 0);
        // An empty query result means no crop app is installed, so a toast explains why the photo
        // is used uncropped.
        int size = list.size();
        if (size == 0) {
            Toast.makeText(getActivity(), LocalizationManager.getString("edit_profile_crop_not_supported"), Toast.LENGTH_SHORT).show();
            return false;
        } else {
            try {
                // The input is the camera output file, exposed through the same FileProvider
                // authority as in the picker.
                Uri profileImageUri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".fileProvider", profileImageFile);
                Uri tempUri = getTempFileUri();

                // Access to both the input and the output URI is granted to the package the code
                // names.
                getActivity().grantUriPermission("com.android.camera", profileImageUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                getActivity().grantUriPermission("com.android.camera", tempUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                cropIntent.setData(profileImageUri);
                cropIntent.putExtra("crop", true);
                // Asks for a square 150x150 crop with a 1:1 aspect, scaled up when smaller,
                // returned both as data and written to the temporary output URI.
                cropIntent.putExtra("outputX", 150);
                cropIntent.putExtra("outputY", 150);
                cropIntent.putExtra("aspectX", 1);
                cropIntent.putExtra("aspectY", 1);
                cropIntent.putExtra("scale", true);
                cropIntent.putExtra("scaleUpIfNeeded", true);
                cropIntent.putExtra("return-data", true);
                cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
                cropIntent.putExtra("outputFormat", "JPG");
                cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                cropIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                Intent i = new Intent(cropIntent);
                ResolveInfo res = list.get(0);

                // The copy is pinned to the first matching activity, so the system does not show
                // an app chooser.
                i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));

                startActivityForResult(i, PIC_CROP);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }


    /**
     * Starts a square crop directly on the picked gallery URI without checking for a handler
     * first. When starting it throws, a toast is shown and false makes onActivityResult decode the
     * gallery image uncropped.
     */
    private boolean performGalleryImageCrop(Intent data) {
        try {
            Uri gallery_image_uri = data.getData();
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            cropIntent.setDataAndType(gallery_image_uri, "image/*");
            // The crop flag is a string here, while the camera path passes a boolean.
            cropIntent.putExtra("crop", "true");
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            cropIntent.putExtra("outputX", 150);
            cropIntent.putExtra("outputY", 150);
            cropIntent.putExtra("return-data", true);
            cropIntent.putExtra("scale", true);
            cropIntent.putExtra("scaleUpIfNeeded", true);
            // Output goes to a new temporary file URI; if creating the temporary file fails, the
            // extra is null.
            cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, getTempFileUri());
            cropIntent.putExtra("outputFormat", "JPG");
            startActivityForResult(cropIntent, PIC_CROP);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), LocalizationManager.getString("edit_profile_crop_not_supported"), Toast.LENGTH_SHORT).show();
        }
        return false;
    }


    /**
     * Scales the bitmap so its longer side is exactly 512 while keeping the aspect ratio; smaller
     * images are enlarged. Example: 1000x2000 gives a ratio of 0.5, so 256x512; 150x150 gives
     * 512x512. The three branches cover every pair, so the -1 defaults never reach
     * createScaledBitmap.
     */
    public Bitmap resizeImage(Bitmap bitmap) {
        int srcWidth = bitmap.getWidth();
        int srcHeight = bitmap.getHeight();
        int dstWidth = -1;
        int dstHeight = -1;
        int maxDimension = 512;
        if (srcHeight > srcWidth) {
            float ratio = (float) srcWidth / (float) srcHeight;
            dstWidth = (int) (maxDimension * ratio);
            dstHeight = maxDimension;
        }
        if (srcHeight < srcWidth) {
            float ratio = (float) srcHeight / (float) srcWidth;
            dstWidth = maxDimension;
            dstHeight = (int) (maxDimension * ratio);
        }
        if (srcHeight == srcWidth) {
            dstWidth = maxDimension;
            dstHeight = maxDimension;
        }
        // Filtering is off, so scaling uses nearest-neighbour sampling.
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight, false);
        return resizedBitmap;
    }

    /**
     * Creates a temporary JPEG in external storage, marked for deletion when the JVM exits, and
     * returns a FileProvider content URI for it. It returns null when the file cannot be created.
     */
    private Uri getTempCameraFileUri() {
        File file = null;
        Uri uri = null;

        try {
            file = File.createTempFile("crop", ".jpg",Environment.getExternalStorageDirectory());
            file.deleteOnExit();
            file.createNewFile();
            uri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".fileProvider", file);
        } catch (IOException e) {
        }

        return uri;
    }

    /**
     * Same temporary file scheme as getTempCameraFileUri, but returns a plain file URI; it returns
     * null when creation fails.
     */
    private Uri getTempFileUri() {
        File file = null;
        Uri uri = null;

        try {
            file = File.createTempFile("crop", ".jpg", Environment.getExternalStorageDirectory());
            file.deleteOnExit();
            uri = Uri.fromFile(file);
        } catch (IOException e) {
        }

        return uri;
    }


    /**
     * Back closes the editor at once and consumes the key, without the save prompt that saveAction
     * or cancelAction would show.
     */
    @Override
    public boolean onKey( View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeEditProfileFragment();
            return true;
        }

        return false;
    }


    /**
     * One receiver is registered under four separate filters so each action is matched exactly.
     * Not exported, so only broadcasts from inside the app are delivered.
     */
    private void registerBroadcastReceivers() {
        ContextCompat.registerReceiver(getActivity(), broadcastReceiver, new IntentFilter("DEBUG_BROADCAST_LOGGED_ATTENDEE_DETAILS_FETCHED_FROM_SERVER"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), broadcastReceiver, new IntentFilter("DEBUG_BROADCAST_LOGGED_ATTENDEE_DETAILS_NOT_FETCHED_FROM_SERVER_UNCHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), broadcastReceiver, new IntentFilter("BROADCAST_LOGGED_ATTENDEE_DETAILS_NOT_FETCHED_FROM_SERVER_FAILURE"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), broadcastReceiver, new IntentFilter("BROADCAST_ATTENDEE_DETAILS_UPDATE_FINISHED"), ContextCompat.RECEIVER_NOT_EXPORTED);

        ContextCompat.registerReceiver(getActivity(), networkStateBroadcastReceiver, new IntentFilter("BROADCAST_NETWORK_STATE_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }


    /**
     * A single unregisterReceiver call removes all the registrations of that receiver. Errors,
     * such as a receiver that was never registered, are logged and swallowed, so teardown still
     * continues.
     */
    private void unregisterBroadcastReceivers() {
        try {
            if(networkStateBroadcastReceiver != null) {
                getActivity().unregisterReceiver(networkStateBroadcastReceiver);
            }
            if(broadcastReceiver != null) {
                getActivity().unregisterReceiver(broadcastReceiver);
            }
        } catch (Exception e) {
            LoggingUtils.logMessage("Error unregistering broadcast receivers", null);
        }
    }
}
