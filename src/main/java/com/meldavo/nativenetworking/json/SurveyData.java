/*
 * Holds a survey's title and its pages as parsed by Gson. extrapolatePages numbers one screen page
 * per plain question and one per row of a matrix question. Page ids start at zero and follow page
 * order, then question order, then row order. It also fills the maps that the lookup methods use
 * to move between page ids, question names, row values and SurveyScreen objects. The maps are null
 * until extrapolatePages runs, so it must be called before any lookup method.
 */
package com.meldavo.nativenetworking.json;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SurveyData {
	
	@Expose
	private String title;

	@Expose
	private List<SurveyPage> pages;

	private HashMap<String, SurveyQuestion> questionUUIDToQuestion;
	private HashMap<String, String> rowUUIDToQuestionUUID;
	private HashMap<Integer, String> pageIdToUUID;
	private HashMap<String, List<Integer>> uUIDToPageIds;

	public SurveyData(){}
	
	public SurveyData(String Title, List<SurveyPage> pages){
		this.title = Title;
		this.pages = pages;
	}
	
	public String getTitle() {
		return title;
	}
	
	/**
	 * Counts screen pages, not SurveyPage objects, so a matrix question adds one per row.
	 */
	public int getPageCount() {
		return this.pageIdToUUID.size();
	}
	
	public String getQuestionOrRowUUIDFromPageId(int pageId) {
		return this.pageIdToUUID.get(pageId);
	}

	public SurveyQuestion getQuestionOfScreenPageId(int pageId) {
		SurveyQuestion question = null;
		String questionOrRowUUID = this.pageIdToUUID.get(pageId);
		
		// A page id maps to either a question name or a row value. The question map is checked
		// first, so a row value that equals a question name resolves to that question. An unknown
		// id returns null.
		if (this.questionUUIDToQuestion.containsKey(questionOrRowUUID)) {
			question = this.questionUUIDToQuestion.get(questionOrRowUUID);			
		} else if (this.rowUUIDToQuestionUUID.containsKey(questionOrRowUUID)) {
			question = this.questionUUIDToQuestion.get(this.rowUUIDToQuestionUUID.get(questionOrRowUUID));
		}
			
		return question;
	}

	public SurveyScreen getScreenForUUID(String uuid) {
		if (this.questionUUIDToQuestion.containsKey(uuid)) {
			return new SurveyScreen(this.questionUUIDToQuestion.get(uuid), null);
			
		} else if (this.rowUUIDToQuestionUUID.containsKey(uuid)) {
			SurveyQuestion question = this.questionUUIDToQuestion.get(this.rowUUIDToQuestionUUID.get(uuid));
			SurveyRow row = question.getRowByUUID(uuid); 
			return new SurveyScreen(question, row);
		}
		return null;
	}

	public SurveyQuestion getQuestionByUUID(String uuid) {
		return this.questionUUIDToQuestion.get(uuid);
	}

	public void extrapolatePages() {
		this.pageIdToUUID = new HashMap<Integer, String>();
		this.questionUUIDToQuestion = new HashMap<String, SurveyQuestion>();
		this.rowUUIDToQuestionUUID = new HashMap<String, String>();
		this.uUIDToPageIds = new HashMap<String, List<Integer>>();
		
        // Example: a question A followed by a matrix B with rows r1 and r2 gives pageIdToUUID
        // {0:A, 1:r1, 2:r2}, uUIDToPageIds {A:[0], B:[1,2]} and rowUUIDToQuestionUUID {r1:B,
        // r2:B}.
        int pageIdCount = 0;
		for (SurveyPage page : this.pages) {
			for (SurveyQuestion question : page.getElements()) {
				List<Integer> pageIds = new ArrayList<Integer>();
				// A repeated question name replaces the earlier entry in every name-keyed map.
				this.uUIDToPageIds.put(question.getName(), pageIds);
				
				question.indexRows();
				
				//create several pages, if question is a matrix
				if (question.isMatrix()) {
					List<SurveyRow> rows = question.getRows();
					for (SurveyRow row: rows) {
						this.pageIdToUUID.put(pageIdCount, row.getValue());
						this.rowUUIDToQuestionUUID.put(row.getValue(), question.getName());
						pageIds.add(pageIdCount);
						pageIdCount++;
					}
				} else {
					this.pageIdToUUID.put(pageIdCount, question.getName());
					pageIds.add(pageIdCount);
					pageIdCount++;
				}
				
				this.questionUUIDToQuestion.put(question.getName(), question);
			}
		}
	}

	public List<SurveyPage> getPages() {
		return pages;
	}
	
	public List<Integer> getPagesOfQuestion(String questionUUID) {
		return this.uUIDToPageIds.get(questionUUID);
	}

	public HashMap<String, SurveyQuestion> getQuestionUUIDToQuestion() {
		return this.questionUUIDToQuestion;
	}
	
	public int getPageIdForQuestionOrRowUUID(String uuid) {
		if (uuid == null) {
			return -1;
		}
		
		// Unlike the map lookups, this match ignores case. The scan follows HashMap order and
		// returns the first match, or -1 for null or no match.
		for (Map.Entry<Integer, String> e : this.pageIdToUUID.entrySet()) {
			if (uuid.equalsIgnoreCase(e.getValue())) {
				return e.getKey();
			}
		}
		return -1;
	}
	
}
