/*
 * setContentView builds the list screen's layout. It finds the list and routes item clicks to
 * onListItemClick. It also stacks a centered spinner and message over the content. The spinner
 * shows from the start and hides on four events: the adapter first reports rows, onContentLoaded
 * runs, a message is shown or an error is shown. Errors go to this inline message instead of the
 * base toast.
 */
package com.naver.plug.cafe.ui.parent;

import android.app.AlertDialog;
import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.naver.plug.core.api.PlugError;

import java.util.List;

/**
 * A screen around a list: the created view holds a ListView with the id @android:id/list. Over
 * the content this base adds a message area, a progress spinner shown until the content has
 * loaded and a text for messages and errors.
 */
public class PlugListFragmentView extends PlugFragmentView {
    private ListView listView;
    private ProgressBar progress;
    private TextView message;

    public PlugListFragmentView(Context context) {
        super(context);
    }

    @Override
    public void setContentView(View content) {
        super.setContentView(content);
        // The content must hold a ListView with id android.R.id.list; without it listView is null
        // and the next line throws.
        listView = (ListView) content.findViewById(android.R.id.list);
        // Clicks are forwarded with this screen's list, so subclasses override onListItemClick
        // instead of setting a listener.
        listView.setOnItemClickListener((parent, view, position, id) ->
                onListItemClick(listView, view, position, id));

        // Added after the content, so the message area draws over the list.
        LinearLayout messageArea = new LinearLayout(getContext());
        messageArea.setOrientation(LinearLayout.VERTICAL);
        messageArea.setGravity(Gravity.CENTER_HORIZONTAL);
        // The spinner starts visible, and the message starts GONE.
        progress = new ProgressBar(getContext());
        messageArea.addView(progress);
        message = new TextView(getContext());
        message.setGravity(Gravity.CENTER);
        message.setVisibility(View.GONE);
        messageArea.addView(message);
        addView(messageArea, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public ListView getListView() {
        return listView;
    }

    /**
     * The spinner also goes once the adapter has rows.
     */
    public void setListAdapter(final ListAdapter adapter) {
        // setContentView must have run first, since listView is set there.
        listView.setAdapter(adapter);
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // This only hides: the spinner never returns when rows go away, and an empty
                // result leaves it up until onContentLoaded or a message.
                if (!adapter.isEmpty() && progress != null) {
                    progress.setVisibility(View.GONE);
                }
            }
        });
    }

    public void onListItemClick(ListView listView, View view, int position, long id) {
    }

    public void showMessage(int stringRes) {
        showText(getString(stringRes));
    }

    /**
     * Hides the spinner and any message.
     */
    public void onContentLoaded() {
        progress.setVisibility(View.GONE);
        message.setVisibility(View.GONE);
    }

    @Override
    public void showError(PlugError error) {
        showText(error.errorMessage);
    }

    private void showText(CharSequence text) {
        // A message always replaces the spinner, while the list itself stays as it is.
        progress.setVisibility(View.GONE);
        message.setText(text);
        message.setVisibility(View.VISIBLE);
    }

    /**
     * A list of choices under a title; choosing one runs its action.
     */
    public void showPopupMenu(String title, final List<Pair<String, Runnable>> items) {
        // Names and actions stay paired by index, since which is the position in both names and
        // items.
        String[] names = new String[items.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = items.get(i).first;
        }
        new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setItems(names, (dialog, which) -> items.get(which).second.run())
                .show();
    }
}
