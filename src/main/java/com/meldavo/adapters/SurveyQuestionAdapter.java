/*
 * Binds survey question placeholders into cards of a RecyclerView and decides what tapping a card
 * does. A placeholder with a value is drawn as a bold title plus its answer. One without a value
 * gets a bordered box and a row of three priority dots, and the match flag turns borders and dots
 * dark green instead of gray. Tapping a card on the logged-in attendee's own survey opens the
 * survey screen at that question when editing is allowed. On another attendee's survey, tapping an
 * unanswered card opens a popup that shows, from the shared SurveyState, the answers for that
 * matrix question row.
 */
package com.meldavo.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.database.SurveyState;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.json.SurveyColumn;
import com.meldavo.nativenetworking.json.SurveyQuestion;
import com.meldavo.nativenetworking.json.SurveyRow;
import com.meldavo.nativenetworking.survey.SurveyQuestionPlaceholder;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class SurveyQuestionAdapter extends RecyclerView.Adapter<SurveyQuestionAdapter.ViewHolder>{

    /**
     * May be null, in which case getItemCount reports no rows.
     */
    private List<SurveyQuestionPlaceholder> surveyQuestions;
    private FragmentActivity fragmentActivity;
    private String surveyUUID;
    private String attendeeUUID;
    /**
     * One survey state shared by every popup; each popup reads the question and row of its own
     * card from it.
     */
    private SurveyState surveyState;
    private boolean topicsClickable;
    /**
     * Controls both the edit icon, fixed when a holder is created, and whether the owner's tap
     * opens the survey screen.
     */
    private boolean editable;

    public SurveyQuestionAdapter(FragmentActivity activity, SurveyState surveyState, List<SurveyQuestionPlaceholder> surveyQuestions, String surveyUUID, String attendeeUUID, boolean topicsClickable, boolean editable) {
        super();
        this.surveyQuestions = surveyQuestions;
        this.fragmentActivity = activity;
        this.surveyUUID = surveyUUID;
        this.attendeeUUID = attendeeUUID;
        this.surveyState = surveyState;
        this.topicsClickable = topicsClickable;
        this.editable = editable;
    }


    @Override
    public SurveyQuestionAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate the custom layout
        Context context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.detail_view_survey_question, parent, false);
        SurveyQuestionAdapter.ViewHolder viewHolder = new SurveyQuestionAdapter.ViewHolder(view);
        // Text colors and edit icon visibility do not depend on the item, so they are set once per
        // holder instead of on every bind.
        viewHolder.titleText.setTextColor(ContextCompat.getColor(viewHolder.titleText.getContext(), android.R.color.black));
        viewHolder.valueText.setTextColor(ContextCompat.getColor(viewHolder.valueText.getContext(), R.color.colorPrimaryGray));
        viewHolder.priorityText.setTextColor(ContextCompat.getColor(context, R.color.dark_green));
        viewHolder.editIcon.setVisibility(editable ? View.VISIBLE : View.GONE);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(SurveyQuestionAdapter.ViewHolder viewHolder, int position) {
        SurveyQuestionPlaceholder item = surveyQuestions.get(position);
        viewHolder.titleText.setText(item.getName());
        // Each branch sets background, gravity, value visibility and dots, because holders are
        // recycled and would otherwise keep the other branch's look. Answered items pass priority
        // -1, which hides the dot row.
        if (surveyQuestions.get(position).getValue() != null) {
            setEmptyBackground(viewHolder.parentView, viewHolder.titleText);
            viewHolder.titleText.setGravity(Gravity.START);
            viewHolder.valueText.setVisibility(View.VISIBLE);
            viewHolder.valueText.setText(item.getValue());
            viewHolder.valueText.setGravity(Gravity.START);
            setStarsForPriority(viewHolder, -1, item.isMatch());
        } else {
            setBorderBackground(viewHolder.parentView, viewHolder.titleText, item.isMatch());
            viewHolder.titleText.setGravity(Gravity.CENTER);
            viewHolder.valueText.setVisibility(View.GONE);
            viewHolder.valueText.setGravity(Gravity.CENTER);
            // Priorities 1 to 3 show the dot row and 0 hides it; any other value leaves the
            // container as the recycled holder had it.
            viewHolder.priorityText.setText(item.getPriorityString());
            setStarsForPriority(viewHolder, item.getPriority(), item.isMatch());
        }
        // A new listener replaces the recycled one, so the tap always refers to this item.
        setupQuestionClickListener(viewHolder.parentView, item);
    }

    @Override
    public int getItemCount() {
        return surveyQuestions == null ? 0 : surveyQuestions.size();
    }

    /**
     * Caches the card's subviews once per holder; the dots are TextViews so the selected one can
     * show its number.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        public ViewGroup parentView;
        public TextView titleText;
        public TextView valueText;
        public TextView priorityText;
        public View priorityContainer;
        public TextView dot1;
        public TextView dot2;
        public TextView dot3;
        public ImageView editIcon;

        // We also create a constructor that accepts the entire item row
        // and does the view lookups to find each subview
        public ViewHolder(View itemView) {
            // Stores the itemView in a public final member variable that can be used
            // to access the context from any ViewHolder instance.
            super(itemView);
            parentView = (ViewGroup) itemView.findViewById(R.id.survey_question_container);
            titleText = (TextView) itemView.findViewById(R.id.survey_question_title);
            valueText = (TextView) itemView.findViewById(R.id.survey_question_value);
            priorityText = (TextView) itemView.findViewById(R.id.survey_question_priority);
            priorityContainer = itemView.findViewById(R.id.linearLayout3);
            dot1 = (TextView) itemView.findViewById(R.id.survey_question_dot_1);
            dot2 = (TextView) itemView.findViewById(R.id.survey_question_dot_2);
            dot3 = (TextView) itemView.findViewById(R.id.survey_question_dot_3);
            editIcon = (ImageView) itemView.findViewById(R.id.survey_question_edit_icon);
        }
    }

    /**
     * mutate() gives this view its own drawable state, so setting the stroke does not recolor
     * every view that uses border_for_topic. The stroke is 8 pixels, dark green for a match and
     * gray otherwise, and the cast expects the resource to be a shape drawable. If the resource
     * yields null, the background is cleared.
     */
    private void setBorderBackground(ViewGroup view, TextView textView, boolean isMatch) {
        if (textView == null) return;
        GradientDrawable drawable = (GradientDrawable) ResourcesCompat.getDrawable(textView.getResources(), R.drawable.border_for_topic, null);
        if (drawable != null) {
            drawable = (GradientDrawable) drawable.mutate();
            if (isMatch) {
                drawable.setStroke(8, ContextCompat.getColor(textView.getContext(), R.color.dark_green));
            } else {
                drawable.setStroke(8, ContextCompat.getColor(textView.getContext(), android.R.color.darker_gray));
            }
        }
        textView.setTypeface(null, Typeface.NORMAL);
        textView.setGravity(Gravity.CENTER);
        view.setBackground(drawable);
    }

    /**
     * Answered cards get no border and a bold title.
     */
    private void setEmptyBackground(ViewGroup view, TextView textView) {
        if (textView == null) return;
        textView.setTypeface(null, Typeface.BOLD);
        textView.setGravity(Gravity.START);
        view.setBackground(null);
    }



    /**
     * Makes the dot large and labeled with its priority number, tinted dark green or gray by
     * match. Context.getDrawable(int) needs API 21, so older devices keep their existing
     * background but still get the text and size. The size is 14 dp through Utils.dpToPx, while
     * the side margins of 6 are raw pixels, and the params type expects a LinearLayout parent.
     */
    private void setSelectedDotBackground(TextView textView, String text, boolean isMatch) {
        if (textView == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Drawable drawable = textView.getContext().getDrawable(R.drawable.dot_selected);
            if (drawable != null) {
                drawable = drawable.mutate();
                if (isMatch) {
                    drawable.setColorFilter(ContextCompat.getColor(textView.getContext(), R.color.dark_green), PorterDuff.Mode.SRC_IN);
                } else {
                    drawable.setColorFilter(ContextCompat.getColor(textView.getContext(), android.R.color.darker_gray), PorterDuff.Mode.SRC_IN);
                }
            }
            textView.setBackground(drawable);
        }
        textView.setText(text);
        int size = Utils.dpToPx(14, textView.getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
        layoutParams.setMargins(6, 0, 6, 0);
        textView.setLayoutParams(layoutParams);
    }

    /**
     * Counterpart for unselected dots: the gray dot drawable tinted by match in the same way, no
     * text, 8 dp across with 4 pixel side margins.
     */
    private void setNotSelectedDotBackground(TextView textView, boolean isMatch) {
        if (textView == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Drawable drawable = textView.getContext().getDrawable(R.drawable.dot_gray);
            if (drawable != null) {
                drawable = drawable.mutate();
                if (isMatch) {
                    drawable.setColorFilter(ContextCompat.getColor(textView.getContext(), R.color.dark_green), PorterDuff.Mode.SRC_IN);
                } else {
                    drawable.setColorFilter(ContextCompat.getColor(textView.getContext(), android.R.color.darker_gray), PorterDuff.Mode.SRC_IN);
                }
            }
            textView.setBackground(drawable);
        }
        textView.setText(null);
        int size = Utils.dpToPx(8, textView.getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
        layoutParams.setMargins(4, 0, 4, 0);
        textView.setLayoutParams(layoutParams);
    }

    /**
     * For priorities 1 to 3, the one dot matching the priority is drawn selected: priority 2
     * selects dot2 labeled "2" and shrinks dots 1 and 3. Each of these cases also shows the
     * priority text and the container, so a holder that was hidden for -1 or 0 becomes visible
     * again.
     */
    private void setStarsForPriority(ViewHolder view, int priority, boolean isMatch) {
        if (view == null) return;
        if (priority == -1 || priority == 0) {
            view.priorityContainer.setVisibility(View.INVISIBLE);
        }
        if (priority == 1) {
            setSelectedDotBackground(view.dot1, "1", isMatch);
            setNotSelectedDotBackground(view.dot2, isMatch);
            setNotSelectedDotBackground(view.dot3, isMatch);
            view.priorityText.setVisibility(View.VISIBLE);
            view.priorityContainer.setVisibility(View.VISIBLE);
        }
        if (priority == 2) {
            setSelectedDotBackground(view.dot2, "2", isMatch);
            setNotSelectedDotBackground(view.dot1, isMatch);
            setNotSelectedDotBackground(view.dot3, isMatch);
            view.priorityText.setVisibility(View.VISIBLE);
            view.priorityContainer.setVisibility(View.VISIBLE);
        }
        if (priority == 3) {
            setSelectedDotBackground(view.dot3, "3", isMatch);
            setNotSelectedDotBackground(view.dot1, isMatch);
            setNotSelectedDotBackground(view.dot2, isMatch);
            view.priorityText.setVisibility(View.VISIBLE);
            view.priorityContainer.setVisibility(View.VISIBLE);
        }
    }

    private void openListPopup(View viewToAttach, final String matrixQuestionUUID, final String questionOrRowUUID) {
        // The popup is anchored to the tapped card and lists a single entry, the shared
        // SurveyState, so it shows one row of answers.
        final ListPopupWindow popup = new ListPopupWindow(fragmentActivity);
        popup.setAnchorView(viewToAttach);
        popup.setAdapter(createArrayAdapter(surveyState, matrixQuestionUUID, questionOrRowUUID));
        popup.show();
    }

    private void setupQuestionClickListener(final View view, final SurveyQuestionPlaceholder surveyQuestionPlaceholder) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // attendeeUUID and the logged-in attendee must be non-null, or this call throws.
                // Owners navigate only when editable; for other attendees only cards without a
                // value react, so answered cards do nothing.
                if (attendeeUUID.equals(EventsManager.getInstance().getLoggedAttendee().getUuid())) {
                    if (editable) {
                        FragmentUtils.openSurveyScreen(fragmentActivity, surveyUUID, surveyQuestionPlaceholder.getQuestionOrRowUUID());
                    }
                } else if (surveyQuestionPlaceholder.getValue() == null) {
                    openListPopup(view, surveyQuestionPlaceholder.getMatrixQuestionUUID(), surveyQuestionPlaceholder.getQuestionOrRowUUID());
                }
            }
        });
    }

    /**
     * Wraps the single state in an ArrayAdapter using the survey_popup layout. super.getView first
     * fills popup_view_title_one with the item's toString(), which the code below replaces with
     * the first column's title when the matrix question has columns.
     */
    private ArrayAdapter<SurveyState> createArrayAdapter(SurveyState surveyState, final String matrixQuestionUUID, final String selectedQuestionUUID) {
        // get data
        List<SurveyState> item = new ArrayList<>();
        item.add(surveyState);
        // create array
        ArrayAdapter<SurveyState> adapter = new ArrayAdapter<SurveyState>(fragmentActivity, R.layout.survey_popup, R.id.popup_view_title_one, item) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                SurveyState survey = getItem(position);
                if (survey != null) {
                    try {
                        if (survey.getData() != null) {
                            TextView rowOneText = (TextView) view.findViewById(R.id.popup_view_title_one);
                            TextView rowTwoText = (TextView) view.findViewById(R.id.popup_view_title_two);
                            ImageView rowOneImage = (ImageView) view.findViewById(R.id.row1_view_img);
                            ImageView rowTwoImage = (ImageView) view.findViewById(R.id.row2_view_img);
                            TextView rowThreeText = (TextView) view.findViewById(R.id.row1_view_text);
                            TextView rowFourText = (TextView) view.findViewById(R.id.row4_view_text);
                            // check available row 1
                            SurveyQuestion question = survey.getData().getQuestionByUUID(matrixQuestionUUID);
                            if (question != null) {
                                List<SurveyColumn> columns = survey.getData().getQuestionByUUID(matrixQuestionUUID).getColumns();
                                SurveyRow row = survey.getData().getQuestionByUUID(matrixQuestionUUID).getRowByUUID(selectedQuestionUUID);
                                if (columns != null) {
                                    if (columns.size() > 0) {
                                        rowOneText.setText(columns.get(0).getTitle());
                                        // Column 0 answers are 1-based indexes into that column's
                                        // choice texts: a value "2" shows
                                        // getChoicesTexts().get(1). A non-number, an out-of-range
                                        // index or a missing row throws and lands in the catch
                                        // below.
                                        List<String> value = question.getAnswerValueForColumnUUID(columns.get(0).getName(), row.getValue());
                                        if (value != null && value.size() > 0) {
                                            String valueString = value.get(0);
                                            rowThreeText.setText((CharSequence) columns.get(0).getChoicesTexts().get(Integer.parseInt(valueString) - 1));
                                            rowThreeText.setVisibility(View.VISIBLE);
                                            rowOneImage.setVisibility(View.VISIBLE);
                                        } else {
                                            rowThreeText.setVisibility(View.GONE);
                                            rowOneImage.setVisibility(View.GONE);
                                        }
                                    }
                                    if (columns.size() > 1) {
                                        rowTwoText.setText(columns.get(1).getTitle());
                                        // Column 1 shows its first answer value as it is, with no
                                        // choice lookup.
                                        List<String> value = question.getAnswerValueForColumnUUID(columns.get(1).getName(), row.getValue());
                                        if (value != null && value.size() > 0) {
                                            rowFourText.setText(value.get(0));
                                            rowFourText.setVisibility(View.VISIBLE);
                                            rowTwoImage.setVisibility(View.VISIBLE);
                                        } else {
                                            rowFourText.setVisibility(View.GONE);
                                            rowTwoImage.setVisibility(View.GONE);
                                        }
                                    }
                                }
                            }
                            // When neither answer line is shown, the first title is replaced by
                            // the localized no_information text and both icons are hidden.
                            if (rowThreeText.getVisibility() == View.GONE && rowFourText.getVisibility() == View.GONE) {
                                rowOneText.setText(LocalizationManager.getString("no_information"));
                                rowOneImage.setVisibility(View.GONE);
                                rowTwoImage.setVisibility(View.GONE);
                            }
                        }
                    } catch (Exception e) {
                        // malformed survey data leaves the row as inflated
                    }
                }
                return view;
            }
        };
        return adapter;
    }

}
