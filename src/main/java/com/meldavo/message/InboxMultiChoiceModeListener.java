/*
 * Drives the inbox list's multi-select action mode by keeping the list, the adapter's selection
 * and the action-mode title in step. Checking a row updates the title and flips the adapter's
 * selection for that row, and the delete item asks the adapter to delete messages. Any item click
 * then finishes the mode, and its teardown clears the adapter's edit state and selection and
 * brings back the fragment's navigation UI.
 */
package com.meldavo.message;

import android.content.Context;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.ListView;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.main.BaseFragment;

public class InboxMultiChoiceModeListener implements AbsListView.MultiChoiceModeListener {

    private InboxAdapter adapter;
    private ListView listView;
    private BaseFragment fragment;

    public InboxMultiChoiceModeListener(Context context, BaseFragment inboxFragment, InboxAdapter inboxAdapter, ListView inboxListView) {
        adapter = inboxAdapter;
        listView = inboxListView;
        fragment = inboxFragment;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.inbox_edit_mode, menu);

        // The mode opens with no rows checked, so it starts with the "none selected" title until
        // the first check callback replaces it.
        mode.setTitle(LocalizationManager.getString("inbox_no_messages_selected"));

        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == R.id.delete ) {
            adapter.deleteMessages(listView.getContext());
        }

        // Finishing here, whatever item was clicked, triggers onDestroyActionMode, so the
        // adapter's selection is cleared after every action.
        mode.finish();
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        adapter.setEditState(false);
        adapter.removeSelection();
        fragment.showNavigationUI();
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        // The count is read from the list after the change, so checking a third row gives "3 "
        // followed by the localized "selected" text.
        mode.setTitle(listView.getCheckedItemCount() + " " + LocalizationManager.getString("inbox_selected"));
        // The adapter's selection is flipped rather than set from "checked", so it stays correct
        // only if the adapter and the list start in agreement.
        adapter.toggleSelectedItem(position);
    }
}
