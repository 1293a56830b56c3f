/*
 * Shows one page of survey questions inside the survey pager. newInstance stores the question uuid
 * and page id as arguments; onCreate builds a SurveyQuestionFactory from them and onCreateView
 * lets it add the question views. While the view exists, a download-finished broadcast carrying
 * this page's id clears and rebuilds the questions, and the receiver is handed to the adapter,
 * which is asked to remove it in onDestroyView.
 */
package com.meldavo.nativenetworking.detail_view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldavo.R;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;
import com.meldavo.nativenetworking.survey.SurveyQuestionFactory;

public class SurveyPageFragment extends BaseFragment {

    private SurveyQuestionFactory surveyQuestionFactory;
    private ViewGroup surveyDetailPageView;
    private LayoutInflater inflater;

    public Integer pageId;
    private String questionUuid;
    private SurveyDetailViewAdapter adapter;

    /**
     * Set only by newInstance and not kept in the arguments, so a page recreated through the
     * no-argument constructor has null here and in adapter.
     */
    private PageChanger pageChanger;

    public static SurveyPageFragment newInstance(String questionUuid, int pageId, SurveyDetailViewAdapter adapter, PageChanger pageChanger) {
        LoggingUtils.logd("Instantiating new SurveyPageFragment for survey uuid " + questionUuid);
        SurveyPageFragment f = new SurveyPageFragment(adapter);
        Bundle args = new Bundle();
        args.putInt("pageId", pageId);
        args.putString("questionUuid", questionUuid);
        f.setArguments(args);
        f.pageChanger = pageChanger;
        return f;
    }

    public SurveyPageFragment() {
    }

    public SurveyPageFragment(SurveyDetailViewAdapter adapter) {
        this.adapter = adapter;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            pageId = getArguments().getInt("pageId");
            questionUuid = getArguments().getString("questionUuid");

            if (questionUuid != null && pageId != null) {
                surveyQuestionFactory = new SurveyQuestionFactory(getActivity(), pageChanger, questionUuid, pageId);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        surveyDetailPageView = (ViewGroup) inflater.inflate(R.layout.survey_detail_page, container, false);
        if (surveyQuestionFactory != null) {
            surveyQuestionFactory.addQuestions(inflater, surveyDetailPageView);
        }
        registerBroadcastReceivers();
        return surveyDetailPageView;
    }

    @Override
    public void onDestroyView() {
        unregisterBroadcastReceivers();
        super.onDestroyView();
    }

    private void registerBroadcastReceivers() {
        // Without an adapter no receiver is registered, since only the adapter keeps track of it
        // for removal.
        if (adapter == null) {
            return;
        }
        BroadcastReceiver br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                Bundle bundle = intent.getExtras();
                int receivedPageId = bundle.getInt("intent_survey_page_update");
                // Only the page whose id matches reacts; broadcasts for other pages are ignored.
                // pageId is unboxed for the comparison.
                if (receivedPageId == pageId) {
                    LoggingUtils.logd("receivedBroadcast surveyPageDownloadReceiver for pageId/mypage " + receivedPageId + "/" + pageId);
                    // Old question views are removed first so the rebuilt ones are not added
                    // alongside them.
                    surveyDetailPageView.removeAllViews();

                    if (surveyQuestionFactory != null) {
                        surveyQuestionFactory.addQuestions(inflater, surveyDetailPageView);
                    }
                }
            }
        };
        getActivity().registerReceiver(br, new IntentFilter("BROADCAST_SURVEY_DOWNLOAD_FINISHED"));
        // The adapter keeps the receiver under this page id; unregisterBroadcastReceivers asks it
        // to remove it again.
        adapter.addReceiver(br, pageId);
    }

    private void unregisterBroadcastReceivers() {
        if (adapter != null) {
            adapter.unregisterReceiver(pageId);
        }
    }


}
