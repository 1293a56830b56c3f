/*
 * Builds the view for the single question on one survey page. It loads the shared survey state by
 * survey uuid, synchronizes the question's answers with the local copy, and maps the question's
 * type string to a matching view subclass. That view then inflates itself into the page group. A
 * missing question, a missing type or an unknown type leaves the page without a question view.
 */
package com.meldavo.nativenetworking.survey;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.meldavo.database.MySurveyState;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.nativenetworking.detail_view.PageChanger;
import com.meldavo.nativenetworking.json.SurveyQuestion;

/**
 * Creates the matching view for the question of a survey page and inflates it.
 */
public class SurveyQuestionFactory {
    /**
     * The four fields are fixed at construction and handed unchanged to whichever view constructor
     * is chosen, so one factory serves exactly one page.
     */
    private FragmentActivity fragmentActivity;
    private PageChanger pageChanger;
    private String myMySurveyUuid;
    private int pageId;
    public SurveyQuestionFactory(FragmentActivity fragmentActivity, PageChanger pageChanger, String myCurrentMySurveyUuid, int pageId) {
        this.fragmentActivity = fragmentActivity;
        this.pageChanger = pageChanger;
        this.myMySurveyUuid = myCurrentMySurveyUuid;
        this.pageId = pageId;
    }
    public void addQuestions(LayoutInflater inflater,ViewGroup surveyDetailPageViewGroup) {
        LoggingUtils.logd("adding questions to page "+this.pageId + " for survey uuid "+myMySurveyUuid);
        MySurveyState mySurveyState = MySurveyState.getInstanceForMySurvey(myMySurveyUuid,fragmentActivity);
        SurveyQuestion question =  mySurveyState.getScreen(pageId).question;
        // The sync runs before the view is built and inflated, so the view never starts from
        // answers that have not been synchronized.
        mySurveyState.synchronizeMyQuestionAnswersWithLocal(question);
        SurveyQuestionView surveyQuestionView = null;
        if (question!=null && question.getType()!=null) {
            // String switch: "text" and "comment" share one view, which tells them apart itself,
            // and "matrix" and "matrixdropdown" share another. A type such as "boolean" matches no
            // case and leaves the view null.
            switch (question.getType()) {
                case "radiogroup":
                    surveyQuestionView = new SurveyQuestionRadioGroupView(fragmentActivity, inflater, surveyDetailPageViewGroup, myMySurveyUuid, pageChanger,pageId);
                    break;
                case "checkbox":
                    surveyQuestionView = new SurveyQuestionCheckBoxView(fragmentActivity, inflater, surveyDetailPageViewGroup, myMySurveyUuid, pageChanger,pageId);
                    break;
                case "rating":
                    surveyQuestionView = new SurveyQuestionRatingView(fragmentActivity, inflater, surveyDetailPageViewGroup, myMySurveyUuid, pageChanger,pageId);
                    break;
                case "dropdown":
                    surveyQuestionView = new SurveyQuestionDropdownView(fragmentActivity, inflater, surveyDetailPageViewGroup, myMySurveyUuid, pageChanger,pageId);
                    break;
                case "text":
                case "comment":
                    surveyQuestionView = new SurveyQuestionTextView(fragmentActivity, inflater, surveyDetailPageViewGroup, myMySurveyUuid, pageChanger,pageId);
                    break;
                case "matrix":
                case "matrixdropdown":
                    surveyQuestionView = new SurveyMatrixQuestionView(fragmentActivity, inflater, surveyDetailPageViewGroup, myMySurveyUuid, pageChanger,pageId);
                    break;
                case "multipletext":
                    surveyQuestionView = new SurveyQuestionMultipleTextView(fragmentActivity, inflater, surveyDetailPageViewGroup, myMySurveyUuid, pageChanger,pageId);
                    break;
            }
        }
        // Inflation happens only when a known type was matched; for anything else, nothing is
        // added to the page.
        if (null != surveyQuestionView) {
            surveyQuestionView.inflateQuestion();
        }
    }

}
