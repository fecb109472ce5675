/*
 * Keeps an ordered list of screen views and runs their life cycle calls itself, without the
 * platform's fragment machinery. A transaction records add and remove steps. Its commit runs each
 * step through addFragment or removeFragment. addFragment attaches the view and calls
 * onAttach/onCreate, createView and onViewCreated. removeFragment calls onPause/onStop and
 * onDestroyView and detaches the view. updateVisibility then starts and resumes every screen not
 * yet started. The list order is both the drawing order and the search order, with the last entry
 * on top. attach must come before any add, and detach ends every screen.
 */
package com.naver.plug.cafe.ui.parent.plugfragment;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.naver.plug.cafe.ui.parent.PlugFragmentView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Shows the SDK's screens over the host Activity: one root view laid over the Activity's content,
 * screens in its content view and dialogs above everything. Screens are found by tag and changed by
 * transactions (committed at once). Every added screen is shown (started and resumed); one added
 * again after a removal also gets onVisible.
 */
public final class PlugFragmentManager {
    /**
     * One manager serves the whole process; attach moves it from one Activity to the next.
     */
    private static final PlugFragmentManager INSTANCE = new PlugFragmentManager();

    /**
     * Step kinds stored in Op.command; commit runs anything other than REMOVE as an add.
     */
    private static final int ADD = 0;
    private static final int REMOVE = 1;

    /**
     * Null while detached; addFragment throws in that state.
     */
    private Activity activity;
    /**
     * root holds content first and dialogs after it, so dialogs draw above every screen.
     */
    private FrameLayout root;
    private FrameLayout content;
    /**
     * Kept in add order: index 0 is the bottom and the last entry the top, and updateVisibility
     * starts screens in this order.
     */
    private final List<PlugFragmentView> fragments = new ArrayList<>();
    /**
     * Keyed by identity, so two screens that are equal still keep their own tags; a screen's tag
     * is dropped when it is removed.
     */
    private final Map<PlugFragmentView, String> tags = new IdentityHashMap<>();
    /** Screens that had onAttach and onCreate; that happens once per instance. */
    private final Set<PlugFragmentView> created = Collections.newSetFromMap(new WeakHashMap<PlugFragmentView, Boolean>());
    /**
     * Screens that have had onStart and onResume but not yet onPause and onStop; removeFragment
     * pauses only these.
     */
    private final Set<PlugFragmentView> started = Collections.newSetFromMap(new IdentityHashMap<PlugFragmentView, Boolean>());
    /** Screens added again after a removal, until their onVisible. */
    private final Set<PlugFragmentView> shownAgain = Collections.newSetFromMap(new IdentityHashMap<PlugFragmentView, Boolean>());
    /**
     * updating is set while updateVisibility runs; a nested call only sets updateAgain, so the
     * running pass starts over.
     */
    private boolean updating;
    private boolean updateAgain;

    private PlugFragmentManager() {
    }

    public static PlugFragmentManager getInstance() {
        return INSTANCE;
    }

    public void attach(Activity activity) {
        // The previous Activity's screens are ended and its root taken off first, even when the
        // same Activity is attached again.
        if (this.activity != null) {
            detach();
        }
        this.activity = activity;
        root = new FrameLayout(activity);
        content = new FrameLayout(activity);
        root.addView(content, matchParent());
        // addContentView lays root over the Activity's existing content instead of replacing it.
        activity.addContentView(root, matchParent());
    }

    /**
     * Removes every screen and dialog and takes the root view off the Activity.
     */
    public void detach() {
        if (activity == null) {
            return;
        }
        // Works from the top down. A removal's callbacks may close other screens, so the index is
        // checked against the shrunken list before each get.
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (i < fragments.size()) {
                removeFragment(fragments.get(i));
            }
        }
        if (root.getParent() != null) {
            ((ViewGroup) root.getParent()).removeView(root);
        }
        activity = null;
        root = null;
        content = null;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Where the screens are shown.
     */
    public ViewGroup getContentView() {
        return content;
    }

    public Transaction beginTransaction() {
        return new Transaction();
    }

    public PlugFragmentView findFragmentByTag(String tag) {
        // Searches from the top, so when screens share a tag the newest wins. A null tag never
        // matches, not even a screen added with null.
        for (int i = fragments.size() - 1; i >= 0; i--) {
            PlugFragmentView fragment = fragments.get(i);
            if (tag != null && tag.equals(tags.get(fragment))) {
                return fragment;
            }
        }
        return null;
    }

    /**
     * The last screen or dialog added, null when none is shown.
     */
    public PlugFragmentView getTopFragment() {
        return fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
    }

    /**
     * Takes a screen away.
     */
    public void close(PlugFragmentView fragment) {
        // Screens not in the list, including ones already closed, are ignored, so closing twice
        // does nothing.
        if (!fragments.contains(fragment)) {
            return;
        }
        removeFragment(fragment);
        // Starts any screen that a removal callback added. When called from inside a life cycle
        // call, it only makes the running pass start over.
        updateVisibility();
    }

    private ViewGroup containerOf(PlugFragmentView fragment) {
        return fragment instanceof DialogFragmentView ? root : content;
    }

    private void addFragment(PlugFragmentView fragment, String tag) {
        if (activity == null) {
            throw new IllegalStateException("PlugFragmentManager is not attached to an Activity");
        }
        // The same instance added twice keeps its first tag and gets no second set of calls.
        if (fragments.contains(fragment)) {
            return;
        }
        fragments.add(fragment);
        tags.put(fragment, tag);
        // created.add is true only the first time this instance is added, so onAttach and onCreate
        // run once; a later add marks the screen for onVisible instead.
        if (created.add(fragment)) {
            fragment.onAttach(activity);
            // onCreate and onViewCreated always get a null saved state, because nothing is saved
            // between adds.
            fragment.onCreate(null);
        } else {
            shownAgain.add(fragment);
        }
        // The screen is itself a view group, attached to its container before createView builds
        // its content.
        containerOf(fragment).addView(fragment, matchParent());
        // The views of an earlier add stay until now, so a late answer to a removed screen still binds.
        fragment.removeAllViews();
        View view = fragment.createView(LayoutInflater.from(fragment.getContext()));
        // A null view skips setContentView, but onViewCreated still runs and receives null.
        if (view != null) {
            fragment.setContentView(view);
        }
        // onStart and onResume come later, from updateVisibility, after the whole transaction has
        // run.
        fragment.onViewCreated(view, null);
    }

    private void removeFragment(PlugFragmentView fragment) {
        if (!fragments.contains(fragment)) {
            return;
        }
        // Only a started screen gets onPause and onStop. For example, a screen added and removed
        // in the same transaction gets only onDestroyView.
        if (started.remove(fragment)) {
            fragment.onPause();
            fragment.onStop();
        }
        fragment.onDestroyView();
        // During onDestroyView the screen is still in the list and keeps its tag, so lookups still
        // find it. It stays in created, so a later add counts as shown again.
        fragments.remove(fragment);
        tags.remove(fragment);
        shownAgain.remove(fragment);
        if (fragment.getParent() != null) {
            ((ViewGroup) fragment.getParent()).removeView(fragment);
        }
        // Dialogs are told last, after their view has left root.
        if (fragment instanceof DialogFragmentView) {
            ((DialogFragmentView) fragment).notifyRemoved();
        }
    }

    /**
     * Starts and resumes the screens not yet shown. Life cycle calls that change the screens make it
     * run again.
     */
    private void updateVisibility() {
        if (updating) {
            updateAgain = true;
            return;
        }
        updating = true;
        try {
            do {
                updateAgain = false;
                // Iterates a copy so callbacks that add or remove screens do not disturb the loop;
                // fragments.contains skips screens removed in the meantime.
                List<PlugFragmentView> current = new ArrayList<>(fragments);
                // Example: a transaction adds A and B, and A's onResume commits C. That nested
                // commit sets updateAgain, so this pass stops before B. The next pass, over A, B
                // and C, skips A and starts B, then C.
                for (int i = 0; i < current.size() && !updateAgain; i++) {
                    PlugFragmentView fragment = current.get(i);
                    if (fragments.contains(fragment) && started.add(fragment)) {
                        fragment.onStart();
                        fragment.onResume();
                        if (shownAgain.remove(fragment)) {
                            fragment.onVisible();
                        }
                    }
                }
            } while (updateAgain);
        } finally {
            // Reset in finally, so a throwing callback does not leave later commits doing nothing
            // but set updateAgain.
            updating = false;
        }
    }

    private static FrameLayout.LayoutParams matchParent() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private static class Op {
        /**
         * Either ADD or REMOVE; tag is null for removes.
         */
        final int command;
        final PlugFragmentView fragment;
        final String tag;

        Op(int command, PlugFragmentView fragment, String tag) {
            this.command = command;
            this.fragment = fragment;
            this.tag = tag;
        }
    }

    /**
     * Changes to the shown screens, done in order by commit().
     */
    public final class Transaction {
        /**
         * The list is kept after commit, so committing again runs the same steps, and adds of
         * screens still shown are skipped.
         */
        private final List<Op> ops = new ArrayList<>();

        private Transaction() {
        }

        public Transaction add(PlugFragmentView fragment, String tag) {
            ops.add(new Op(ADD, fragment, tag));
            return this;
        }

        public Transaction remove(PlugFragmentView fragment) {
            ops.add(new Op(REMOVE, fragment, null));
            return this;
        }

        /**
         * Records nothing: the SDK has no back stack. The name is only a label.
         */
        public Transaction addToBackStack(String name) {
            return this;
        }

        /**
         * Runs the changes now.
         */
        public void commit() {
            // Steps run in order. If an add throws because the manager is detached, earlier steps
            // stay done and updateVisibility is never reached.
            for (Op op : ops) {
                if (op.command == REMOVE) {
                    removeFragment(op.fragment);
                } else {
                    addFragment(op.fragment, op.tag);
                }
            }
            // Runs once for the whole transaction, so a screen added and removed within it is
            // never started.
            updateVisibility();
        }
    }
}
