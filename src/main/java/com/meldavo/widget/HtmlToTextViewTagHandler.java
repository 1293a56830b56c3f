package com.meldavo.widget;

import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Renders the list tags that Html.fromHtml leaves out: "ul" items get a bullet, "ol" items their
 * number, each item on its own indented line (nested lists indent further).
 */
public class HtmlToTextViewTagHandler implements Html.TagHandler {

    private static final int INDENT_PX = 30;

    /** One entry per open list: -1 for "ul", else the last number used in that "ol". */
    private final Deque<Integer> lists = new ArrayDeque<>();
    private final Deque<Integer> itemStarts = new ArrayDeque<>();

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equalsIgnoreCase("ul") || tag.equalsIgnoreCase("ol")) {
            if (opening) {
                lists.push(tag.equalsIgnoreCase("ul") ? -1 : 0);
            } else if (!lists.isEmpty()) {
                lists.pop();
            }
            ensureNewLine(output);
        } else if (tag.equalsIgnoreCase("li")) {
            if (opening) {
                ensureNewLine(output);
                itemStarts.push(output.length());
                if (!lists.isEmpty() && lists.peek() >= 0) {
                    int number = lists.pop() + 1;
                    lists.push(number);
                    output.append(String.valueOf(number)).append(". ");
                } else {
                    output.append("\u2022 ");
                }
            } else {
                ensureNewLine(output);
                int start = itemStarts.isEmpty() ? output.length() : itemStarts.pop();
                int depth = Math.max(1, lists.size());
                output.setSpan(new LeadingMarginSpan.Standard(INDENT_PX * depth), Math.min(start, output.length()),
                        output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    private static void ensureNewLine(Editable output) {
        if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
            output.append('\n');
        }
    }
}
