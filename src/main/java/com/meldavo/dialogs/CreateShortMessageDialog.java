/*
 * A dialog fragment with a text field for a short message: submit passes the field's text to a
 * ShortMessageSetter and closes, and cancel just closes. The constructor with arguments supplies
 * the setter and the starting text, and onCreateView wires the text field and both buttons.
 */
package com.meldavo.dialogs;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.nativenetworking.meeting.ShortMessageSetter;

public class CreateShortMessageDialog extends DialogFragment {

    private TextView title;
    private EditText shortMessageEditText;
    private Button setButton;

    private ShortMessageSetter shortMessageSetter;
    private String shortMessage;

    /**
     * Used by the system to recreate the dialog. The setter is not kept, so the recreated dialog
     * closes in onCreateView.
     */
    public CreateShortMessageDialog() {
    }

    public CreateShortMessageDialog(ShortMessageSetter shortMessageSetter, String shortMessage) {
        this.shortMessageSetter = shortMessageSetter;
        this.shortMessage = shortMessage;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (shortMessageSetter == null) {
            dismiss();
            return null;
        }
        View view = inflater.inflate(R.layout.short_message_picker_layout, container, false);

        title = (TextView) view.findViewById(R.id.short_message_picker_title);
        title.setText(LocalizationManager.getString("add_short_message"));

        shortMessageEditText = (EditText) view.findViewById(R.id.short_message_container);
        // The field is filled before the watcher is attached, so this setText does not fire
        // onTextChanged while setButton is still unassigned.
        shortMessageEditText.setText(shortMessage);
        shortMessageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Any edit enables the button, including one that empties the field, and nothing
                // disables it again.
                setButton.setEnabled(true);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        setButton = (Button) view.findViewById(R.id.submit_btn);
        setButton.setText(LocalizationManager.getString("select"));
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // The text is passed as typed, without trimming, and may be empty.
                    if (shortMessageSetter != null && shortMessageEditText != null) {
                        shortMessageSetter.setShortMessage(shortMessageEditText.getText().toString());
                    }

                    // Skipped if setShortMessage throws, because the exception is swallowed and
                    // the dialog stays open.
                    dismiss();
                } catch (Exception e) {}
            }
        });

        // A non-empty starting message enables the button without any edit. For an empty or null
        // one, the button keeps its layout state until the user types.
        if (!TextUtils.isEmpty(shortMessage)) {
            setButton.setEnabled(true);
        }

        Button cancelButton = (Button) view.findViewById(R.id.cancel_btn);
        cancelButton.setText(LocalizationManager.getString("cancel"));

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }

}
