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
        Bundle arguments = new Bundle();
        arguments.putString("textToDisplay", textToDisplay);
        setArguments(arguments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.survey_html_page, container, false);
        WebView textToDisplay_wv = (WebView) view.findViewById(R.id.surveyHtmlText);
        // A recreated page takes its text from the arguments.
        textToDisplay = getArguments().getString("textToDisplay");
        // The explicit charset keeps non-ASCII characters intact. Unlike loadData, this does not
        // read the text as URL-encoded, so '#' and '%' show as they are.
        textToDisplay_wv.loadDataWithBaseURL(null, textToDisplay, "text/html; charset=utf-8", "UTF-8", null);
        return view;
    }

}
