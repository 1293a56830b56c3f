package com.meldavo.nativenetworking.json;

/**
 * One screen of a survey: a question, or for a matrix question one of its rows
 * (rowIx is that row's index in the question's rows, 0 when there is no row).
 */
public class SurveyScreen {

	public SurveyQuestion question;
	public SurveyRow row;
	public int rowIx;

	public SurveyScreen(SurveyQuestion question, SurveyRow row) {
		this.question = question;
		this.row = row;
		this.rowIx = row == null ? 0 : Math.max(0, question.getRowIx(row.getValue()));
	}
}
