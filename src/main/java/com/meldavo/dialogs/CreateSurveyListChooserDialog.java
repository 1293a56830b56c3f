/*
 * A dialog fragment that lists a survey question's choices in a RecyclerView and lets the user
 * pick one. choicesText and choicesValue are parallel lists: the adapter shows the texts, and the
 * selection is tracked by value in selectedChoice. On submit, the matching text is written to the
 * given TextView, its index goes to the StringSetter, and the page changer moves to the next page.
 * Item clicks from the adapter route into selectString, the StringSelector method that also keeps
 * the submit button's enabled state in step.
 */
package com.meldavo.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.nativenetworking.detail_view.PageChanger;
import com.meldavo.nativenetworking.json.SurveyQuestion;
import com.meldavo.nativenetworking.meeting.StringAdapter;
import com.meldavo.nativenetworking.meeting.StringSelector;
import com.meldavo.nativenetworking.meeting.StringSetter;

import java.util.List;

public class CreateSurveyListChooserDialog extends DialogFragment implements StringSelector {

    private TextView title;
    private Button setButton;
    private RecyclerView stringListView;

    private StringAdapter adapter;

    private TextView textView;
    private StringSetter locationSetter;
    private List<String> choicesText;
    /**
     * Same order as choicesText, so a value's index gives the text shown for it.
     */
    private List<String> choicesValue;

    private String selectedChoice;

    private PageChanger pageChanger;

    /**
     * Used by the system to recreate the dialog. The question and its setters are not kept, so the
     * recreated dialog closes in onCreateView.
     */
    public CreateSurveyListChooserDialog() {
    }

    public CreateSurveyListChooserDialog(TextView textView, StringSetter locationSetter,
                                         SurveyQuestion question,
                                         PageChanger pageChanger) {
        this.textView = textView;
        this.locationSetter = locationSetter;
        this.choicesText = question.getChoicesTexts();
        this.choicesValue = question.getChoicesValues();
        // Starts from the question's current answer, so getAnswer() must not return null here. Its
        // value may be null or not among the choices.
        this.selectedChoice = question.getAnswer().getValue();
        this.pageChanger = pageChanger;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (choicesText == null) {
            dismiss();
            return null;
        }
        View view = inflater.inflate(R.layout.string_picker_layout, container, false);

        title = (TextView) view.findViewById(R.id.string_picker_title);
        title.setText(LocalizationManager.getString("settings_choose_language_promt"));

        setButton = (Button) view.findViewById(R.id.submit_btn);
        setButton.setText(LocalizationManager.getString("select"));
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    if (locationSetter != null) {
                        // The button is enabled only when selectedChoice is in choicesValue, so
                        // index is at least 0 here. The same index picks the text and is what the
                        // setter receives.
                        int index = choicesValue.indexOf(selectedChoice);
                        textView.setText(choicesText.get(index));
                        locationSetter.setString(index);
                    }

                    dismiss();
                    // Runs after dismiss, even when no setter is set. An exception anywhere above
                    // is swallowed and skips it.
                    pageChanger.goToNextPage();
                } catch (Exception e) {}
            }
        });

        Button cancelButton = (Button) view.findViewById(R.id.cancel_btn);
        cancelButton.setText(LocalizationManager.getString("cancel"));

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        adapter = new StringAdapter(choicesText, choicesValue);

        stringListView = (RecyclerView) view.findViewById(R.id.location_list);
        stringListView.setAdapter(adapter);
        stringListView.setLayoutManager(new LinearLayoutManager(getContext()));

        adapter.setOnItemClickListener(new StringAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, String stringValue) {
                // The clicked value is resolved to its first position in choicesValue, and that
                // entry is selected.
                int position = choicesValue.indexOf(stringValue);
                selectString(choicesValue.get(position));
            }
        });

        // Highlights the starting answer before the list is drawn, and the button then follows
        // whether that answer is a known choice.
        adapter.setSelectedStringValue(selectedChoice);

        setSetButtonFor(selectedChoice);

        int index = choicesValue.indexOf(selectedChoice);
        // indexOf gives -1 for a missing or null answer, so in that case the list stays at the
        // top.
        if (index > -1) {
            stringListView.scrollToPosition(index);
        }

        return view;
    }

    private void setSetButtonFor(String selectedStringValue) {
        if (selectedStringValue != null && choicesValue.contains(selectedStringValue)) {
            setButton.setEnabled(true);
        } else {
            setButton.setEnabled(false);
        }
    }

    @Override
    public void selectString(String stringValue) {
        selectedChoice = stringValue;
        adapter.setSelectedStringValue(stringValue);
        // Redraws every row, so both the previously and the newly selected rows pick up the
        // change.
        adapter.notifyDataSetChanged();
        setSetButtonFor(stringValue);
    }
}
