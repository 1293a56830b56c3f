/*
 * Gson-mapped description of one survey column: its cell type, text, name, title, value and a raw
 * list of choices. The choice helpers read each choice as a Gson LinkedTreeMap and pull out its
 * text or value entry.
 */
package com.meldavo.nativenetworking.json;

import com.google.gson.annotations.Expose;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.List;

public class SurveyColumn {
	
	@Expose
	private String cellType;

	@Expose
	private String text;

	@Expose
	private String name;

	@Expose
	private String title;

	@Expose
	private String value;

	@Expose
	private List<Object> choices;
	
	public SurveyColumn(){
		
	}
	
	public String getCellType() {
		return cellType;
	}

	public void setCellType(String cellType) {
		this.cellType = cellType;
	}
	
	public String getText() {
		return text;
	}
	
	public String getName() {
		return name;
	}
	
	public String getTitle() {
		return title;
	}

	public String getValue() {
		return value;
	}
	
	public List<Object> getChoices() {
		return this.choices;
	}

	/**
	 * Uses indexOf, so the match is by equals, and -1 is returned when the choice is absent.
	 */
	public int getChoiceIx(Object choice) {
		return this.choices.indexOf(choice);
	}

	public void setChoices(List<Object> choices) {
		this.choices = choices;
	}

	/**
	 * Each choice must be a LinkedTreeMap, otherwise a ClassCastException is thrown. A missing
	 * text entry becomes the string "null" through String.valueOf. A null choices list throws
	 * NullPointerException.
	 */
	public List<String> getChoicesTexts() {
		List<String> choices = new ArrayList<String>();
		for (Object object : this.choices) {
			LinkedTreeMap choiceTreeMap = (LinkedTreeMap) object;
			
			choices.add(String.valueOf(choiceTreeMap.get(SurveyRow.TEXT)));
		}
		return choices;
	}
	
	public List<String> getChoicesValues() {
		List<String> choices = new ArrayList<String>();
		for (Object object : this.choices) {
			LinkedTreeMap choiceTreeMap = (LinkedTreeMap) object;
			
			choices.add(String.valueOf(choiceTreeMap.get(SurveyRow.VALUE)));
		}
		return choices;
	}
	

}
