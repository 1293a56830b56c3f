/*
 * Turns a packed phone string into Phone objects sorted by type in descending order. Each Phone is
 * a number and a type, both starting as "".
 */
package com.meldavo.database;

import android.text.TextUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class Phone {

	private String number = "";
	private String type = "";


	/* Begin gets */
	public String getNumber() {
		return number;
	}

	public String getType() {
		return type;
	}

	/* End of gets */

	// Works off of string form 123-123-1234;mobile,
	public static Vector<Phone> getPhoneVector(String phoneData) {

		Vector<Phone> phoneVector = new Vector<>();

		if (!TextUtils.isEmpty(phoneData)) {

			String[] phones = phoneData.split(",");

			// Entries are split on ",", and each entry's number and type on ";". An entry with no
			// ";" keeps the type "".
			for (String p : phones) {
				String[] numberAndType = p.split(";");
				Phone nPhone = new Phone();
				nPhone.setNumber(numberAndType[0]);
				if (numberAndType.length > 1) {
					nPhone.setType(numberAndType[1]);
				}
				phoneVector.add(nPhone);
			}

			// sorted by type, descending
			Collections.sort(phoneVector, new Comparator<Phone>() {
				@Override
				public int compare(Phone lhs, Phone rhs) {
					return lhs.getType().compareTo(rhs.getType());
				}
			});
			// Reversing the ascending sort gives descending types. For example, "1;mobile,2;work"
			// yields work first, then mobile, and untyped entries end up last.
			Collections.reverse(phoneVector);

		}

		return phoneVector;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public void setType(String type) {
		this.type = type;
	}

}
