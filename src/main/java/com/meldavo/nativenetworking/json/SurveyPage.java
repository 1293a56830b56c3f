/*
 * Gson-mapped survey page holding a name and its question elements. It joins the answers of its
 * questions into one JSON object string. pageId stays -1 until setPageId assigns one.
 */
package com.meldavo.nativenetworking.json;

import com.google.gson.annotations.Expose;

import java.util.List;

public class SurveyPage {
	
	@Expose
	private String name;

	@Expose
	private List<SurveyQuestion> elements;
	
	private static int PAGE_ID_UNKNOWN = -1;
	private int pageId = PAGE_ID_UNKNOWN;

	public SurveyPage(){}
	
	public SurveyPage(String name, List<SurveyQuestion> elements){
		this.name = name;
		this.elements = elements;
	}
	
	public String getName() {
		return name;
	}

	public List<SurveyQuestion> getElements() {
		return elements;
	}

	/**
	 * Skips empty question answers, so no stray commas appear. For example, the fragments "a":"1",
	 * "" and "b":"2" give {"a":"1","b":"2"}, and a page with no answers gives {}.
	 */
	public String getAnswerJSON() {
		String answerJSON = "{";
		int ix = 0;
		for (SurveyQuestion surveyQuestion : elements) {
			String questionAnswerJSON = surveyQuestion.getAnswerJSON();
			if (!questionAnswerJSON.equals("")) {
				if (ix > 0) {
					answerJSON += ",";
				}
				answerJSON += questionAnswerJSON;
				ix++;
			}
		}

		answerJSON += "}";
		return answerJSON;
	}

	/**
	 * The argument is an index into elements, not a screen page id. An out-of-range index throws
	 * IndexOutOfBoundsException.
	 */
	public SurveyQuestion getQuestion(int pageId) {
		return this.elements.get(pageId);
	}
	
	public List<SurveyQuestion> getQuestions() {
		return this.elements;
	}
	
	public void setPageId(int pageId) {
		this.pageId = pageId;
	}
	
	public int getPageId() {
		return this.pageId;
	}

}
