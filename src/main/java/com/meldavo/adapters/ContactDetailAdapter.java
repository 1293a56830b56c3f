/*
 * Builds a flat list of contact rows (company, address, phones, faxes, e-mails, websites and
 * social handles) for one record and renders each one as a text row with an icon. The caller first
 * picks which kinds of row to show, and in what order, with setContactDetailElements. It then
 * fills the list from a cursor with initContactDetails. The adapter's own Vector, not the cursor,
 * backs getCount, getItem and getView. Each row view stores its position under R.id.key, so a
 * click can be passed to the shared click-listener manager with that position.
 */
package com.meldavo.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldavo.R;
import com.meldavo.database.ContactDetail;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.Email;
import com.meldavo.database.Phone;
import com.meldavo.utils.MeglinkUtils;
import com.meldavo.utils.StylesAndThemesUtils;
import com.meldavo.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ContactDetailAdapter extends MegCursorAdapter implements View.OnClickListener {

	/**
	 * Rows in display order. initContactDetails rebuilds it and the list methods read it, so the
	 * row count does not depend on the cursor given to the constructor.
	 */
	private Vector<ContactDetailItem> elements = new Vector<ContactDetailItem>();
	Context context;
	/**
	 * The kinds of row and their order, set by setContactDetailElements. initContactDetails walks
	 * this array, so it must be set before that call.
	 */
	private KeyValue[] contactElements;

	public ContactDetailAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
		this.context = context;
	}

	@Override
	public int getCount() {
		return elements.size();
	}

	@Override
	public Object getItem(int position) {
		return elements.elementAt(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so rows are told apart by position only.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolderItem viewHolder;

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// The row layout is looked up in the current theme's MEGAppDetail styleable, so a
			// theme can supply its own row layout.
			int layout = getResource(R.styleable.MEGAppDetail_detailViewContactSectionItemLayout);
			convertView = inflater.inflate(layout, null);
			viewHolder = new ViewHolderItem();
			viewHolder.value = (TextView) convertView.findViewById(R.id.value);
			viewHolder.iconView = (ImageView) convertView.findViewById(R.id.icon);
			viewHolder.itemDivider = convertView.findViewById(R.id.divider);
			convertView.setTag(viewHolder);
			// The position is stored on the view apart from the holder tag. Both branches rewrite
			// it on every bind, so a recycled view reports the row it now shows when it is
			// clicked.
			convertView.setTag(R.id.key, Integer.valueOf(position));
			convertView.setOnClickListener(this);
		} else {
			viewHolder = (ViewHolderItem) convertView.getTag();
			convertView.setTag(R.id.key, Integer.valueOf(position));
		}

		ContactDetailItem element = elements.elementAt(position);
		if (viewHolder.value != null) {
			viewHolder.value.setText(element.value);
			viewHolder.value.setTextSize(14.0F);
			// Company and address values may span several lines, since company joins title and
			// company with a newline. Only these two kinds lift the line limit; every other kind
			// is cut to one line.
			if (element.type.equals(KeyValue.COMPANY) || element.type.equals(KeyValue.ADDRESS)) {
				viewHolder.value.setSingleLine(false);
				viewHolder.value.setMaxLines(Integer.MAX_VALUE);
			} else {
				viewHolder.value.setMaxLines(1);
			}
		}

		int contactDetailIcon = getContactDetailIcon(element);
		if (viewHolder.iconView != null) {
			if (contactDetailIcon == -1) {
				viewHolder.iconView.setVisibility(View.GONE);
				if (viewHolder.itemDivider != null) {
					viewHolder.itemDivider.setVisibility(View.GONE);
				}
			} else {
				viewHolder.iconView.setImageResource(contactDetailIcon);
			}
		}

		return convertView;
	}

	private static class ViewHolderItem {
		TextView value;
		ImageView iconView;
		View itemDivider;
	}

	public enum KeyValue {
		NONE, COMPANY, ADDRESS, EMAIL, WEBSITE, PHONE, FAX, TWITTER, XING, LINKEDIN
	}

	@Override
	public boolean isEnabled(int position) {
		// The list sees every row as disabled, so its own item clicks are not used. Taps reach
		// onClick through the listener that getView sets on each row view.
		return false;
	}

	@Override
	public void onClick(View v) {
		// Reads the position that getView wrote, then hands this adapter and that position to the
		// manager inherited from the base adapter.
		int clickedLayoutPosition = (Integer) v.getTag(R.id.key);
		getOnClickListenersManager().onListChildClickListener(this, clickedLayoutPosition);
	}

	/**
	 * Compares enum names case-insensitively. MORE_TAB, ATTENDEES and PERSON each get a fixed
	 * list. Any other alias falls back to address, phone, fax, e-mail and website.
	 */
	public void setContactDetailElements(DatabaseEntityAliases naviEntityAliases) {
		if (naviEntityAliases.name().equalsIgnoreCase(DatabaseEntityAliases.MORE_TAB.name())) {
			contactElements = new KeyValue[] { KeyValue.PHONE, KeyValue.EMAIL, KeyValue.WEBSITE };
		} else if (naviEntityAliases.name().equalsIgnoreCase(DatabaseEntityAliases.ATTENDEES.name())) {
			contactElements = new KeyValue[] { KeyValue.PHONE, KeyValue.EMAIL, KeyValue.WEBSITE, KeyValue.TWITTER, KeyValue.XING, KeyValue.LINKEDIN };
		} else if (naviEntityAliases.name().equalsIgnoreCase(DatabaseEntityAliases.PERSON.name())) {
			contactElements = new KeyValue[] { KeyValue.COMPANY, KeyValue.ADDRESS, KeyValue.PHONE, KeyValue.FAX, KeyValue.EMAIL, KeyValue.WEBSITE };
		} else {
			contactElements = new KeyValue[] { KeyValue.ADDRESS, KeyValue.PHONE, KeyValue.FAX, KeyValue.EMAIL, KeyValue.WEBSITE };
		}
	}

	public void initContactDetails(Cursor cursor, DatabaseEntityAliases dbEntity) {

		// A null or closed cursor returns before the clear below, so the previous rows stay in
		// place.
		if (cursor == null || cursor.isClosed()) {
			return;
		}
		elements.clear();

		ContactDetail contactDetails = ContactDetail.getContactDetailsForEntityFromCursor(cursor, dbEntity);

		if (contactDetails != null) {

			// Rows are appended kind by kind in the order of contactElements. For PERSON the
			// company row comes first, then address, phones, faxes, e-mails and websites.
			for (KeyValue contactElement : contactElements) {
				switch (contactElement) {
				case COMPANY:
					List<String> companyDetails = new ArrayList<String>();

					String company = contactDetails.getCompany();
					String title = contactDetails.getTitle();

					// For PERSON the title is left out. Otherwise title and company become two
					// lines; for example, the title Director and a company name give Director, a
					// newline, then the company. If both are empty, the joined string is empty and
					// addKeyValueType drops it.
					if (!TextUtils.isEmpty(title) && !dbEntity.name().equalsIgnoreCase(DatabaseEntityAliases.PERSON.name())) {
						companyDetails.add(title);
					}

					if (!TextUtils.isEmpty(company)) {
						companyDetails.add(company);
					}

					addKeyValueType(TextUtils.join("\n", companyDetails), KeyValue.COMPANY);
					break;
				case PHONE:
					if (contactDetails.getPhones() != null) {
						for (Phone phone : contactDetails.getPhones()) {
							// Phones are split by their type string. A null type, or one without
							// the case-sensitive substring fax, is a phone; the FAX branch takes
							// the rest. Each number therefore fits exactly one of the two
							// branches.
							if (phone.getType() == null) {
								addKeyValueType(phone.getNumber(), KeyValue.PHONE);
							} else if (!phone.getType().contains("fax")) {
								addKeyValueType(phone.getNumber(), KeyValue.PHONE);
							}
						}
					}
					break;
				case FAX:
					if (contactDetails.getPhones() != null) {
						for (Phone phone : contactDetails.getPhones()) {
							if (phone.getType() != null && phone.getType().contains("fax")) {
								addKeyValueType(phone.getNumber(), KeyValue.FAX);
							}
						}
					}
					break;
				case EMAIL:
					if (contactDetails.getEmail() != null) {
						for (Email email : contactDetails.getEmail()) {
							addKeyValueType(email.getAddress(), KeyValue.EMAIL);
						}
					}
					break;
				case WEBSITE:
					if (contactDetails.getWebSites() != null) {
						for (String webSite : contactDetails.getWebSites()) {
							addKeyValueType(webSite, KeyValue.WEBSITE);
						}
					}
					break;
				case ADDRESS:
					String address = Utils.getContactAddress(contactDetails);
					if (!TextUtils.isEmpty(address)) {
						addKeyValueType(address, KeyValue.ADDRESS);
					}
					break;
				case XING:
					String xing = contactDetails.getXing();
					if (!TextUtils.isEmpty(xing)) {
						addKeyValueType(xing, KeyValue.XING);
					}
					break;
				case TWITTER:
					String twitter = contactDetails.getTwitter();
					if (!TextUtils.isEmpty(twitter)) {
						addKeyValueType(twitter, KeyValue.TWITTER);
					}
					break;
				case LINKEDIN:
					String linkedin = contactDetails.getLinkedin();
					if (!TextUtils.isEmpty(linkedin)) {
						addKeyValueType(linkedin, KeyValue.LINKEDIN);
					}
					break;
				}

			}

		}
	}

	/**
	 * Tags each row with the entity alias and uuid parsed from the inherited meglink. Null or
	 * empty values are discarded, so a missing field produces no row.
	 */
	private void addKeyValueType(String string, KeyValue keyValueType) {
		ContactDetailItem contactDetailsItem = new ContactDetailItem();
		contactDetailsItem.value = string;
		contactDetailsItem.entity = MeglinkUtils.getDatabaseEntityAliasFromMeglink(meglink);
		contactDetailsItem.uuid = MeglinkUtils.getUuidFromDetailViewMeglink(meglink);
		contactDetailsItem.type = keyValueType;

		if (!TextUtils.isEmpty(contactDetailsItem.value)) {
			addElement(contactDetailsItem);
		}

	}

	private void addElement(ContactDetailItem element) {
		elements.add(element);
		// Notifies the list after every single add, so a full rebuild fires one change per row.
		notifyDataSetChanged();
	}

	private int getResource(int styleableInt) {
		return StylesAndThemesUtils.getStyleableResourceId(context, R.styleable.MEGAppDetail, styleableInt);
	}

	/**
	 * Maps each kind to a drawable. Phone and fax share one icon, and NONE falls through to 0.
	 */
	private int getContactDetailIcon(ContactDetailItem detailItem) {
		int resId = 0;
		switch (detailItem.type) {

		case COMPANY:
			resId = R.drawable.we_sorting_company;
			break;
		case FAX:
			resId = R.drawable.we_phone;
			break;
		case PHONE:
			resId = R.drawable.we_phone;
			break;
		case EMAIL:
			resId = R.drawable.we_mail;
			break;
		case WEBSITE:
			resId = R.drawable.we_hyperlink;
			break;
		case ADDRESS:
			resId = R.drawable.we_location;
			break;
		case XING:
			resId = R.drawable.we_social_xing;
			break;
		case TWITTER:
			resId = R.drawable.we_social_twitter;
			break;
		case LINKEDIN:
			resId = R.drawable.we_social_linkedin;
			break;
		default:
			break;
		}
		return resId;
	}

	/**
	 * One rendered row: its kind, its display text, and the entity alias and uuid of the record it
	 * came from.
	 */
	public static class ContactDetailItem {
		public KeyValue type;
		public String uuid;
		public String value;
		public DatabaseEntityAliases entity;
		public int icon;
	}
}
