/*
 * Shows a contact screen with a localized text and buttons to dial two phone numbers, start an
 * email, open a website and save the organisation to the device contacts. onCreateView inflates
 * the layout, labels each button from LocalizationManager and registers the fragment itself as
 * click listener on all five clickable views, so onClick tells them apart by view id. Each branch
 * of onClick logs the tap twice, once with logInAnalytics and once with logEventInGA, before
 * acting. The save branch calls addMegToContacts11AndAbove, which builds an insert-or-edit contact
 * intent from rows repeating the phone numbers, email address and website used by the other
 * branches.
 */
package com.meldavo.fragments;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.utils.Utils;
import com.meldavo.widget.MegTextView;

import java.util.ArrayList;
import java.util.Locale;

@TargetApi(11)
public class ContactMEGFragment extends BaseFragment implements OnClickListener {

    

    @Override
    public void onStart() {
        super.onStart();
        // Logged on every start, so coming back from the dialer or another app records a new view,
        // while the open event in onCreateView is logged only when the view is rebuilt.
        LoggingUtils.logViewInGA("Contact MEG screen");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        
        
        LoggingUtils.logInAnalytics("contact_meg_opened|");
        
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // to the container itself.
        View root = inflater.inflate(R.layout.contact_meg_fragment_layout, container, false);

        MegTextView text = ((MegTextView) root.findViewById(R.id.txtVwContactPageText));
        // Label texts are looked up by key in LocalizationManager, not in Android string
        // resources.
        text.setText(LocalizationManager.getString("meg_contact_page_text"));
        
        Button contactButton = (Button) root.findViewById(R.id.btnContactPageContactUs);
        contactButton.setText(LocalizationManager.getString("meg_contact_page_contact"));
        contactButton.setOnClickListener(this);
        
        Button visitButton = (Button) root.findViewById(R.id.btnContactPageVisitWebSite);
        visitButton.setText(LocalizationManager.getString("meg_contact_page_visit"));
        visitButton.setOnClickListener(this);
        
        Button addToContactsButton = (Button) root.findViewById(R.id.meg_save_to_contacts);
        addToContactsButton.setText(LocalizationManager.getString("meg_contact_page_contacts"));
        addToContactsButton.setOnClickListener(this);
        
        ((TextView) root.findViewById(R.id.meg_phone_germany)).setOnClickListener(this);
        ((TextView) root.findViewById(R.id.meg_phone_uk)).setOnClickListener(this);
        
        return root;
    }
    

    @Override
    public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
        // The home item is added only when EventsManager reports the home button as visible
        // app-wide; otherwise the menu holds only what the base class adds.
        if (EventsManager.getInstance().isHomeButtonVisibleInApp()) {
            addHomeMenuItem(menu);
        }
    }

    

    @Override
    public void onResume() {
        
        // The title is set before super.onResume and only when the base class allows title
        // updates.
        if (isTitleUpdateAllowed()) {
            getActivity().setTitle(LocalizationManager.getString("menu_section_meg"));
        }
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        
        if (v.getId() == R.id.meg_phone_germany) {
            LoggingUtils.logInAnalytics("contact_meg_dial|");
            LoggingUtils.logEventInGA("Contact MEG", "Phone Germany", null);
            // ACTION_DIAL only opens the dialer with the number filled in; the user still places
            // the call, so no call permission is needed.
            getActivity().startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
                    + "+10 555 0100")));
        }
        else if (v.getId() == R.id.meg_phone_uk) {
            LoggingUtils.logInAnalytics("contact_meg_dial|");
            LoggingUtils.logEventInGA("Contact MEG", "Phone USA", null);
            getActivity().startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
                    + "+10 555 0124")));
        }
        else if (v.getId() == R.id.btnContactPageContactUs) {
            LoggingUtils.logInAnalytics("contact_meg_email_send|");
            LoggingUtils.logEventInGA("Contact MEG", "Send email", null);
            Utils.sendEmail(getActivity(), "info@company.example", null, null);
        }
        else if (v.getId() == R.id.btnContactPageVisitWebSite) {
            LoggingUtils.logInAnalytics("contact_meg_website_opened|");
            LoggingUtils.logEventInGA("Contact MEG", "Open website", null);
            // getLanguage returns the language code without the country, so every German variant
            // picks the first site: a de_CH locale gives "de" and the first address, an en_US
            // locale gives "en" and the second.
            String locLang = Locale.getDefault().getLanguage();
            // The chosen site goes through FragmentLauncher.handleMeglink with the section title,
            // the same route MoreTabFragment uses for in-page meglink URLs.
            FragmentLauncher.handleMeglink(getActivity(),
                    LocalizationManager.getString("menu_section_meg"),
                    locLang.equals("de") ? "http://www.company.example/"
                            : "http://www.product.example/", 0, null);
        }
        else if (v.getId() == R.id.meg_save_to_contacts) {
            LoggingUtils.logInAnalytics("contact_meg_save_to_contacts|");
            LoggingUtils.logEventInGA("Contact MEG", "Add to contacts", null);
            addMegToContacts11AndAbove();
        }
    }
    
    

    private void addMegToContacts11AndAbove() {
        
        
        // ACTION_INSERT_OR_EDIT with the contact item type lets the user pick an existing contact
        // to extend or create a new one, and the contacts app receives the prefilled fields.
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);

        // Insert.NAME fills the display name; every other field goes through the Insert.DATA list
        // built below, which needs API 11 as declared by @TargetApi.
        intent.putExtra(ContactsContract.Intents.Insert.NAME, "Example Organisation");
        ArrayList<ContentValues> data = new ArrayList<ContentValues>();
        ContentValues row = new ContentValues();
        // Each ContentValues is one data row: MIMETYPE selects its kind and the other keys are
        // that kind's columns. These phone numbers repeat the dial branches in onClick, so a
        // changed number has to be edited in both places.
        row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        row.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
        row.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "+10 555 0100");
        data.add(row);
        row = new ContentValues();
        row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        row.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
        row.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "+10 555 0124");
        data.add(row);
        
        row = new ContentValues();
        row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
        row.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
        // Same address as the email branch of onClick.
        row.put(ContactsContract.CommonDataKinds.Email.DATA, "info@company.example");
        data.add(row);
        
        row = new ContentValues();
        row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
        row.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_WORK);
        row.put(ContactsContract.CommonDataKinds.Website.DATA, "http://www.company.example/");
        data.add(row);
        
        row = new ContentValues();
        row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
        row.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_WORK);
        row.put(ContactsContract.CommonDataKinds.Website.DATA, "http://www.company.example/");
        data.add(row);
        
        row = new ContentValues();
        // Postal rows set only FORMATTED_ADDRESS, so the contacts app gets each address as one
        // string rather than split into street, city and postcode.
        row.put(ContactsContract.Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
        row.put(StructuredPostal.FORMATTED_ADDRESS, "Sample Street 1"
                + ", 00000 Sample City, Country");
        data.add(row);
        
        row = new ContentValues();
        row.put(ContactsContract.Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
        row.put(StructuredPostal.FORMATTED_ADDRESS, "Sample House, 2"
                + ", Sample Road Sample Town AB1 2CD, Country");
        data.add(row);

        intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);

        getActivity().startActivity(intent);
    }
}
