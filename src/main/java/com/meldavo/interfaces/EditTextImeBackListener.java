package com.meldavo.interfaces;

import com.meldavo.widget.MegEditText;

/**
 * Told when the back key is released while the keyboard of a MegEditText is open.
 */
public interface EditTextImeBackListener {
    void onImeBack(MegEditText editText, String text);
}
