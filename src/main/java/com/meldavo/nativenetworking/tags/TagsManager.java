/*
 * Builds tag views and tag lists. Tag strings become styled chip views laid out in a
 * TagViewWrapLayout, and JSON from the server is parsed into sorted Tag lists of available and
 * selected tags. An attendee's per-event tag JSON is flattened into a pipe-separated string that
 * getAttendeeTagsList splits back into a list. Ordinary tag chips take their colors from the
 * current event's configuration, while topic views use the Tag's own text color.
 */
package com.meldavo.nativenetworking.tags;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

import com.meldavo.R;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.NetworkingUtils;
import com.meldavo.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagsManager {

    public static void addTagsToView(Context context, View view, ArrayList<String> tags, int textSize) {
        // Sorts the caller's list in place by plain String order, which is case-sensitive unlike
        // Tag's collation; the layout is emptied first, so a repeated call replaces the chips
        // rather than appending to them.
        Collections.sort(tags);
        TagViewWrapLayout tagsLayout = (TagViewWrapLayout) view.findViewById(R.id.tagsView);
        tagsLayout.removeAllViews();
        for (String tag : tags) {
            // getTagView does not read the colors passed here; it takes only the title and text
            // size from the Tag.
            tagsLayout.addView(getTagView(context, new Tag(tag, -1, -1, textSize)));
        }
    }

    /**
     * Same as the overload above, for callers that already hold the layout.
     */
    public static void addTagsToView(Context context, TagViewWrapLayout tagsLayout, ArrayList<String> tags, int textSize) {
        Collections.sort(tags);
        tagsLayout.removeAllViews();
        for (String tag : tags) {
            tagsLayout.addView(getTagView(context, new Tag(tag, -1, -1, textSize)));
        }
    }

    public static View getTagView(Context context, Tag tag) {
        // Inflating with a null root drops the root's layout params from the XML; the parent
        // assigns its own when the view is added.
        View tagView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.nn_tag_layout, null, false);
        GradientDrawable gradientDrawable = (GradientDrawable) ResourcesCompat.getDrawable(context.getResources(), R.drawable.border_for_layout, null);

        if (gradientDrawable != null) {
            // mutate gives this view its own drawable state, so recoloring it does not change
            // other views that loaded the same drawable resource.
            gradientDrawable = (GradientDrawable) gradientDrawable.mutate();
            // The fill and the one-pixel outline both use the event's primary color.
            gradientDrawable.setColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
            gradientDrawable.setStroke(1, CurrentEventConfigurationProvider.getEventPrimaryColor());
        }
        tagView.setBackground(gradientDrawable);

        TextView tagTextView = (TextView) tagView.findViewById(R.id.tag_txt);
        tagTextView.setText(tag.getTitle());
        // Padding is 4 dp left and right, 1 dp top and 3 dp bottom, converted to pixels for the
        // current density.
        tagTextView.setPadding(Utils.dpToPx(4, context), Utils.dpToPx(1, context), Utils.dpToPx(4, context), Utils.dpToPx(3, context));
        tagTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, tag.getTextSize());
        return tagView;
    }


    public static View getTopicsView(Context context, Tag topic) {
        View tagView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.nn_tag_layout, null, false);
        GradientDrawable gradientDrawable = (GradientDrawable) ResourcesCompat.getDrawable(context.getResources(), R.drawable.border_for_layout, null);

        // Unlike tag views, topics keep the drawable's own fill and draw only the outline and the
        // text in the topic's text color.
        if (gradientDrawable != null) {
            gradientDrawable = (GradientDrawable) gradientDrawable.mutate();
            gradientDrawable.setStroke(1, topic.getTextColor());
        }
        tagView.setBackground(gradientDrawable);

        TextView tagTextView = (TextView) tagView.findViewById(R.id.tag_txt);
        tagTextView.setText(topic.getTitle());
        tagTextView.setPadding(Utils.dpToPx(4, context), Utils.dpToPx(1, context), Utils.dpToPx(4, context), Utils.dpToPx(3, context));
        tagTextView.setTextColor(topic.getTextColor());
        tagTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, topic.getTextSize());
        return tagView;
    }

    private static ArrayList<Tag> jsonArrayToTagsList(JSONArray jsonArray) {

        ArrayList<Tag> list = new ArrayList<Tag>(jsonArray.length());

        for (int i=0;i<jsonArray.length();i++) {
            try {
                // Each array entry becomes a Tag with default styling; an entry that cannot be
                // read as a string is skipped, so the list can be shorter than the array.
                list.add(new Tag(jsonArray.getString(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return list;
    }


    public static ArrayList<Tag> getAvailableTagsFromJson(JSONObject json){

        // Returns null when the JSON is null, has no available key, or that value is not an array;
        // otherwise the list is sorted with Tag.compareTo.
        ArrayList<Tag> list = null;
        if (json != null && json.has("available")) {
            try {
                list = jsonArrayToTagsList(json.getJSONArray("available"));
                Collections.sort(list);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    public static ArrayList<Tag> getSelectedTagsFromJson(JSONObject json){

        ArrayList<Tag> list = null;
        // Same contract as getAvailableTagsFromJson, applied to the selected key.
        if (json != null && json.has("selected")) {
            try {
                list = jsonArrayToTagsList(json.getJSONArray("selected"));
                Collections.sort(list);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    public static ArrayList<Tag> retrieveAvailableTagsListFromJsonString(String availableTags) {

        if(availableTags == null){
            return null;
        }

        // Malformed JSON leaves this empty list as the result, while valid JSON without an
        // available array yields null; callers must handle both.
        ArrayList<Tag> list = new ArrayList<>();
        try {
            list = TagsManager.getAvailableTagsFromJson(new JSONObject(availableTags));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return list;
    }

    // Spinner adapter showing tag titles in the event's primary and font colors.
    public static TagsArrayAdapter getTagsArrayAdapter(Context context, ArrayList<Tag> items){

        TagsArrayAdapter<Tag> tagsTagsArrayAdapter = new TagsArrayAdapter<Tag>(context, R.layout.action_bar_spinner_item, android.R.id.text1, items) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {

                View view = super.getView(position, convertView, parent);
                // Views are recycled, so the background, text and text color are set again on
                // every call; the title is set explicitly because the base adapter would show the
                // item's toString.
                Tag tag = getItem(position);

                // set primary color
                view.setBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
                TextView text = (TextView)view.findViewById(android.R.id.text1);
                text.setText(tag.getTitle());

                //set color of spinner element text
                final int textColor = CurrentEventConfigurationProvider.getEventFontColor();
                ((TextView)view.findViewById(android.R.id.text1)).setTextColor(textColor);

                return view;
            }

        };
        return tagsTagsArrayAdapter;
    }

    public static String getSeparatedTags(String tags) {
        // First get the list for the current event
        ArrayList<String> tagsList = getAttendeeTagsListForCurrentEvent(tags);
        // Then separate the elements using the separator
        StringBuilder stringBuilder = new StringBuilder();
        for (String tag: tagsList) {
            // If the JSON maps the current event's UUID to ["a","b"], the loop builds "a|b|" and
            // the trailing separator is removed, giving "a|b"; no tags for the event give an empty
            // string.
            stringBuilder.append(tag).append("|");
        }
        // Delete last character (which is a separator)
        if (stringBuilder.length() > 0) {
            stringBuilder.deleteCharAt(stringBuilder.length()-1);
        }
        return stringBuilder.toString();
    }


    private static ArrayList<String> getAttendeeTagsListForCurrentEvent (String tags) {
        ArrayList<String> eventTags = new ArrayList<>();
        Event event = EventsManager.getInstance().getCurrentEvent();
        // A null string or no current event yields an empty list; on JSON errors the trace is
        // printed and whatever was collected so far is returned.
        if (tags != null && event != null) {
            String uuid = event.getUuid();
            try {
                JSONObject jsonTags = new JSONObject(tags);
                if (jsonTags.has(uuid)) {
                    JSONArray array = (JSONArray) jsonTags.get(uuid);
                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            eventTags.add(array.getString(i));
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return eventTags;
    }

    public static ArrayList<String> getAttendeeTagsList(String tags) {
        ArrayList<String> eventTags = new ArrayList<>();
        if(!TextUtils.isEmpty(tags)) {
            // Null or empty input returns an empty list; otherwise the string is split on the same
            // separator that getSeparatedTags writes.
            eventTags = NetworkingUtils.stringToArrayList(tags, "|");
        }

        return eventTags;
    }


}
