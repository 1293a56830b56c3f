/*
 * Renders topics parsed from a pipe-separated string by NetworkingUtils, either as bordered tag
 * views or as two aligned text columns of names and scores. Both paths sort the topics by
 * reversing Topic's natural ordering before display.
 */
package com.meldavo.utils;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.meldavo.R;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.nativenetworking.NetworkingUtils;
import com.meldavo.nativenetworking.database.Topic;
import com.meldavo.nativenetworking.tags.TagViewWrapLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TopicsUtils {

    /**
     * Clears the tag layout and refills it with one view per topic. A null or empty string leaves
     * the layout empty, and a null layout makes the call return without doing anything.
     */
    public static void addTopicToView(Context context, TagViewWrapLayout topicsTagView, String topicsString) {
        if (topicsTagView == null) {
            return;
        }

        List<Topic> topics = new ArrayList<>();
        if (!TextUtils.isEmpty(topicsString)) {
            topics = NetworkingUtils.stringToTopicsArrayList(topicsString, "|");
            sortInDescendingScoreOrder(topics);
        }

        topicsTagView.removeAllViews();
        for (Topic topic : topics) {
            topicsTagView.addView(getTopicView(context, topic));
        }
    }

    public static View getTopicView(Context context, Topic topic) {
        View view;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The view is inflated without a parent, so the root's layout parameters are only applied
        // once the tag layout adds it.
        view = inflater.inflate(R.layout.detail_view_survey_question, null);

        if (view != null) {
            View containerView = view.findViewById(R.id.survey_question_container);

            GradientDrawable shape = (GradientDrawable) ResourcesCompat.getDrawable(context.getResources(), R.drawable.border_for_topic, null);
            if (shape != null) {
                // mutate() gives this view its own drawable state, so setting the stroke does not
                // change the border of other views loaded from the same resource. The stroke width
                // of 6 is in pixels.
                shape = (GradientDrawable) shape.mutate();
                shape.setStroke(6, CurrentEventConfigurationProvider.getEventPrimaryColor());
            }
            containerView.setBackground(shape);

            TextView title = view.findViewById(R.id.survey_question_title);
            title.setText(topic.getName());

            TextView questionPriority = view.findViewById(R.id.survey_question_priority);
            questionPriority.setText(topic.getPriorityString());
            questionPriority.setTextColor(CurrentEventConfigurationProvider.getEventPrimaryColor());

            TextView firstBox_textView = view.findViewById(R.id.survey_question_dot_1);
            TextView secondBox_textView = view.findViewById(R.id.survey_question_dot_2);
            TextView thirdBox_textView = view.findViewById(R.id.survey_question_dot_3);

            // The three dot views are hidden for topics; the null checks let the layout leave them
            // out.
            if (firstBox_textView != null) {
                firstBox_textView.setVisibility(View.GONE);
            }
            if (secondBox_textView != null) {
                secondBox_textView.setVisibility(View.GONE);
            }
            if (thirdBox_textView != null) {
                thirdBox_textView.setVisibility(View.GONE);
            }
        }
        return view;
    }

    /**
     * Parses and sorts the string, then hands it to the list overload; null or empty input passes
     * null.
     */
    public static void showTopicsWithScore(String topics_string_formatted, TextView matchTopics_titleTextView, TextView matchTopics_scoreTextView) {
        ArrayList<Topic> topics = null;
        if (!TextUtils.isEmpty(topics_string_formatted)) {
            topics = NetworkingUtils.stringToTopicsArrayList(topics_string_formatted, "|");
            sortInDescendingScoreOrder(topics);
        }
        showTopicsWithScore(topics, matchTopics_titleTextView, matchTopics_scoreTextView);
    }

    /**
     * The list is sorted again here, which leaves an already sorted list unchanged. Each topic
     * adds one line to both columns, with the score followed by "%", so names and scores line up
     * row by row. An empty list leaves both views untouched, including their visibility.
     */
    private static void showTopicsWithScore(ArrayList<Topic> topics, TextView matchTopics_titleTextView, TextView matchTopics_scoreTextView) {
        if (topics != null) {
            sortInDescendingScoreOrder(topics);
        } else {
            topics = new ArrayList<>(0);
        }

        if (topics.size() > 0) {
            StringBuilder topics_nameStringBuilder = new StringBuilder();
            StringBuilder topics_scoreStringBuilder = new StringBuilder();

            for (Topic topic : topics) {
                topics_nameStringBuilder.append(topic.getName());
                topics_nameStringBuilder.append("\n");

                topics_scoreStringBuilder.append(topic.getScore());
                topics_scoreStringBuilder.append("%\n");
            }

            matchTopics_titleTextView.setText(topics_nameStringBuilder.toString());
            matchTopics_scoreTextView.setText(topics_scoreStringBuilder.toString());

            matchTopics_titleTextView.setVisibility(View.VISIBLE);
            matchTopics_scoreTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Swapping the arguments to compareTo reverses Topic's natural order. The sort happens in
     * place and is stable.
     */
    private static void sortInDescendingScoreOrder(List<Topic> topics) {
        Collections.sort(topics, new Comparator<Topic>() {
            @Override
            public int compare(Topic topic1, Topic topic2) {
                return topic2.compareTo(topic1);
            }
        });
    }
}
