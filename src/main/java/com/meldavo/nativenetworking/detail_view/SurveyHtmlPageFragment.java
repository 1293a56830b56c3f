package com.meldavo.nativenetworking.detail_view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.meldavo.R;
import com.meldavo.main.BaseFragment;

/**
 * Shows a fixed HTML text in a WebView.
 */
public class SurveyHtmlPageFragment extends BaseFragment {

    public String textToDisplay;

    public SurveyHtmlPageFragment() {
    }

    public SurveyHtmlPageFragment(String textToDisplay) {
        this.textToDisplay = textToDisplay;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.survey_html_page, container, false);
        WebView textToDisplay_wv = (WebView) view.findViewById(R.id.surveyHtmlText);
        // The explicit charset keeps non-ASCII characters intact.
        textToDisplay_wv.loadData(textToDisplay, "text/html; charset=utf-8", "UTF-8");
        return view;
    }

}
