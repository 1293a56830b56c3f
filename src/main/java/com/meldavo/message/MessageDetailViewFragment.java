/*
 * Shows one inbox message on a detail screen. The message uuid is taken from the last path segment
 * of a meglink, and the Message is loaded through a MessageQueries cursor. Only the uuid is
 * written to the saved state; on restore the message is reloaded from the database. onCreateView
 * fills the type icon, the date, the title, the body and a link button from that message. The
 * activity title is set when the options menu is built. Tapping the button hands the message url
 * back to FragmentLauncher as a meglink.
 */
package com.meldavo.message;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.nativenetworking.database.MessageQueries;

public class MessageDetailViewFragment extends BaseFragment implements View.OnClickListener {
    private Message message;
    private String messageUuid;

    /**
     * Used by the system to recreate the fragment. restoreInstanceState then loads the message.
     */
    public MessageDetailViewFragment() {
    }

    public MessageDetailViewFragment(String meglink) {
        String[] pieces = meglink.split("/");
        messageUuid = pieces[pieces.length - 1];
        MessageQueries queries = MessageQueries.getInstance(getActivity());
        message = new Message(queries.getMessageCursor(messageUuid));
    }

    public MessageDetailViewFragment getInstance(String meglink) {
        return new MessageDetailViewFragment(meglink);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); }

    @Override
    public void saveInstanceState(Bundle outState) {
        // Only the uuid goes into the bundle, which keeps it small; the message itself is rebuilt
        // from the database in restoreInstanceState.
        outState.putString("messageUuid", messageUuid);
        super.saveInstanceState(outState);
    }

    @Override
    protected void restoreInstanceState(Bundle savedInstanceState) {
        super.restoreInstanceState(savedInstanceState);
        // With a null bundle the message is not loaded here, so onCreateView needs it to have been
        // set by the meglink constructor.
        if (savedInstanceState != null) {
            messageUuid = savedInstanceState.getString("messageUuid");
            message = new Message(MessageQueries.getInstance(getActivity()).getMessageCursor(messageUuid));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedState) {
        View view = inflater.inflate(R.layout.message_detail_view_fragment, parent, false);

        ImageView typeIcon = (ImageView) view.findViewById(R.id.messageTypeIcon);
        typeIcon.setImageResource(message.getIconLayoutId());
        // SRC_IN keeps the icon's shape but paints it entirely in the event's primary color.
        typeIcon.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor(), PorterDuff.Mode.SRC_IN);

        TextView dateView = (TextView) view.findViewById(R.id.messageTime);
        dateView.setText(message.getFormattedDate(getActivity()));

        TextView titleView = (TextView) view.findViewById(R.id.messageTitle);
        setOrHide(titleView, message.getTitle());

        TextView messageBodyView = (TextView) view.findViewById(R.id.messageBody);
        setOrHide(messageBodyView, message.getText());

        Button urlButton = (Button) view.findViewById(R.id.messageUrlButton);
        urlButton.setBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
        urlButton.setTextColor(CurrentEventConfigurationProvider.getEventFontColor());
        urlButton.setText(LocalizationManager.getString("follow_link"));

        // Message.getUrl turns an empty url into null, so the button is hidden for both missing
        // and empty links, and the click listener is attached only when a link exists.
        if (message.getUrl() == null) {
            urlButton.setVisibility(View.GONE);
        } else {
            urlButton.setOnClickListener(this);
        }

        return view;
    }

    @Override
    public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
        updateTitle();
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Sets the activity title to the detail view title of the message.
     */
    public void updateTitle() {
        // getActivity() is null once the fragment is detached, so the title is skipped then rather
        // than dereferencing null.
        if (isTitleUpdateAllowed() && getActivity() != null) {
            getActivity().setTitle(message.getDetailViewTitle());
        }
    }

    /**
     * If the text is null or empty, hide the view. Otherwise, set the text.
     */
    public void setOrHide(TextView editText, String text) {
        // The view is only ever set to GONE, never back to VISIBLE, so a non-empty text relies on
        // the layout's default visibility.
        if (text == null || text.equals("")) {
            editText.setVisibility(View.GONE);
        } else {
            editText.setText(text);
        }
    }

    @Override
    public void onClick(View view) {
        // The url is passed as the meglink to handle, so the launcher decides whether it opens a
        // screen inside the app or an external link.
        FragmentLauncher.handleMeglink(getActivity(), "", message.getUrl(), 0, null);
    }
}
