/*
 * Holds one survey answer, made of a name, a row name and one or more string values, and writes it
 * out as a JSON fragment by string building. Gson fills the exposed fields. Each of setValue,
 * addValue and removeValue rebuilds the values array from valueList, so the two stay in step after
 * those calls.
 */
package com.meldavo.nativenetworking.json;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class SurveyAnswer {
	@Expose
	private String name = "";
	
	@Expose
	private String rowName;

	@Expose
	private String values[];

	private List<String> valueList = new ArrayList<String>();
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setRowName(String name) {
		this.rowName = name;
	}
	
	public String getRowName() {
		return this.rowName;
	}
	
	public boolean hasValues() {
		return values != null && values.length > 0;
	}

	public List<String> getValues() {
		return valueList;
	}

	/**
	 * Backslashes are doubled before quotes are escaped, so the backslash added in front of each
	 * quote is not doubled again.
	 */
	private static String escape(String s) {
		return s == null ? null : s.replace("\\", "\\\\").replace("\"", "\\\"");
	}
	
	public String getValue() {
		return (hasValues() ? values[0] : "");
	}

	public void setValue(String value) {
		valueList = new ArrayList<String>();
		valueList.add(value);
		values = valueList.toArray(new String[0]);
	}
	
	public void addValue(String value) {
		valueList.add(value);
		values = valueList.toArray(new String[0]);
	}

	public void removeValue(String value) {
		valueList.remove(value);
		values = valueList.toArray(new String[0]);
	}

	public String getAnswerJSONArray() {
		return getAnswerJSONArray(false);
	}
	
	/**
	 * Example: name "q1" with values a and b gives ["q1":"a","q1":"b"] when isKeyOnce is false,
	 * and "q1":["a","b"] when it is true. A single value gives "q1":"a" in either mode. Null or
	 * empty values give "".
	 */
	public String getAnswerJSONArray(boolean isKeyOnce) {
		String answer = "";
		if (values != null && values.length > 0) {
			if (isKeyOnce && name != null && !name.equals("") && values.length > 1) {
				answer = "\"" + escape(name) + "\":";
			}
			
			if (values.length > 1) {
				answer += "[";
			}

			int ix = 0;
			for (String value : values) {
				if (ix > 0) {
					answer += ",";
				}
				
				// The name goes before each value unless isKeyOnce is set and there are several
				// values, because then it was already written once before the bracket.
				if ( (!isKeyOnce || ((isKeyOnce && (values.length == 1)) ) ) && name != null && !name.equals("")) {
					answer += "\"" + escape(name) + "\":";
				}
				
				answer += "\"" + escape(value) + "\"";
				
				++ix;
			}
			if (values.length > 1) {
				answer += "]";
			}
			
		}
		return answer;
	}

}
