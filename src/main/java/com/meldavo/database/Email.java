/*
 * Parses a comma-separated list of address;type pairs into Email objects, trimming each part;
 * address and type default to the empty string.
 */
package com.meldavo.database;

import android.text.TextUtils;

import java.util.Vector;

public class Email {

	private String address = "";
	private String type = "";


	/* Begin gets */
	public String getAddress() {
		return address;
	}

	public String getType() {
		return type;
	}

	/* End of gets */

	// Works off of string form name@example.com;work,
	public static Vector<Email> getEmailVector(String emailData) {

		Vector<Email> emailVector = new Vector<>();

		if (!TextUtils.isEmpty(emailData)) {

			// Example: "a;work, ;home,b" yields two entries, a with type work and b with an empty
			// type; the middle pair is dropped because its address is blank, and text after a
			// second semicolon is ignored.
			String[] emails = emailData.split(",");

			for (String e : emails) {
				String[] addressAndType = e.split(";");
				if (addressAndType.length == 0 || addressAndType[0].trim().length() == 0) {
					continue;
				}
				Email nEmail = new Email();
				nEmail.setAddress(addressAndType[0].trim());
				if (addressAndType.length > 1) {
					nEmail.setType(addressAndType[1].trim());
				}
				emailVector.add(nEmail);
			}
		}

		return emailVector;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setType(String type) {
		this.type = type;
	}

}
