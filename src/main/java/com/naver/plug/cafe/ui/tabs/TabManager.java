/*
 * Static navigation state for the SDK's screens. attach wraps PlugFragmentManager's content view
 * in a tab layout and builds a Tab for each visible button; detach undoes this and forgets
 * everything. Navigation calls push, pop or reset the current tab's history, and every change goes
 * through hide, which removes the shown top, and show, which adds the new top. The content's
 * hierarchy listener uses the removing set to tell those removals from a screen closing itself,
 * which onClosed pops. open needs a current tab, so a tab must have been selected first.
 */
package com.naver.plug.cafe.ui.tabs;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.plug.cafe.api.models.ArticleInfo;
import com.naver.plug.cafe.api.requests.CommentRequests.CommentList.CommentItem;
import com.naver.plug.cafe.login.LoginHelper;
import com.naver.plug.cafe.ui.CafeInfoFragmentView;
import com.naver.plug.cafe.ui.article.ArticleFragmentView;
import com.naver.plug.cafe.ui.articles.ArticlesFragmentView;
import com.naver.plug.cafe.ui.parent.PlugFragmentView;
import com.naver.plug.cafe.ui.parent.plugfragment.PlugFragmentManager;
import com.naver.plug.cafe.ui.profile.articles.ProfileTab;
import com.naver.plug.cafe.ui.streaming.StreamingLauncher;
import com.naver.plug.cafe.ui.streaming.streamings.StreamingsFragmentView;
import com.naver.plug.moot.ui.article.MootArticleLauncher;
import com.naver.plug.moot.ui.articles.MootArticlesFragmentView;
import com.naver.plug.moot.ui.profile.MootLoungeInfoFragmentView;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The tab bar above PlugFragmentManager's content, and the navigation inside the tabs. Each tab keeps
 * its own history; only the last screen of the current tab is in PlugFragmentManager. A screen that
 * closes itself is dropped from its tab's history.
 */
public final class TabManager {
    /**
     * Holds only the tabs whose buttons are shown. A hidden streaming tab has no entry, so lookups
     * for it return null and are ignored.
     */
    private static final Map<Tab.Type, Tab> tabs = new EnumMap<>(Tab.Type.class);
    /** Screens TabManager itself takes out, so their removal is not read as a close. */
    private static final Set<View> removing = new HashSet<>();
    /**
     * The tab whose top screen is in the content. It is null before the first select and after
     * detach.
     */
    private static Tab current;
    private static ViewGroup content;
    private static View root;
    private static View loading;

    private TabManager() {
    }

    /**
     * Puts the tab bar above PlugFragmentManager's content; the content moves into the tab layout.
     */
    public static void attach(Activity activity) {
        // The tab layout takes the content's place at the same index with the same layout params.
        // The content then fills tab_content at index 0, so it is drawn under its siblings there.
        content = PlugFragmentManager.getInstance().getContentView();
        ViewGroup parent = (ViewGroup) content.getParent();
        int index = parent.indexOfChild(content);
        ViewGroup.LayoutParams params = content.getLayoutParams();
        root = LayoutInflater.from(activity).inflate(R.layout.view_tab_manager, parent, false);
        parent.removeView(content);
        ((ViewGroup) root.findViewById(R.id.tab_content)).addView(content, 0, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        parent.addView(root, index, params);
        loading = root.findViewById(R.id.tab_loading);

        for (Tab.Type type : Tab.Type.values()) {
            View button = root.findViewById(type.buttonId);
            if (type == Tab.Type.STREAMING && !StreamingLauncher.isStreamingEnabled()) {
                button.setVisibility(View.GONE);
                continue;
            }
            // Clicking a button selects its tab; clicking the current tab goes back to its root.
            button.setOnClickListener(v -> select(type));
            tabs.put(type, new Tab(type, button));
        }
        content.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                // remove returns true for removals that hide started and clears their mark; any
                // other removal counts as a close.
                if (!removing.remove(child)) {
                    onClosed(child);
                }
            }
        });
    }

    /**
     * Takes the tab bar out again and gives the content back its place; the tabs are forgotten.
     */
    public static void detach() {
        if (root == null) {
            return;
        }
        content.setOnHierarchyChangeListener(null);
        ViewGroup parent = (ViewGroup) root.getParent();
        ((ViewGroup) content.getParent()).removeView(content);
        // If the tab layout is no longer attached, the content is left without a parent.
        if (parent != null) {
            int index = parent.indexOfChild(root);
            parent.removeView(root);
            parent.addView(content, index, root.getLayoutParams());
        }
        tabs.clear();
        removing.clear();
        current = null;
        content = null;
        root = null;
        loading = null;
    }

    /**
     * Shows the tab with its history. The profile tab needs a signed-in user: without one, it asks to
     * sign in first. Selecting the current tab again goes back to its first screen.
     */
    public static void select(Tab.Type type) {
        Tab tab = tabs.get(type);
        if (tab == null) {
            return;
        }
        Context context = GlinkSdk.getActivity();
        // A successful sign-in calls select again, which then passes this check. A refused sign-in
        // leaves the current tab as it is.
        if (type == Tab.Type.PROFILE && !LoginHelper.getInstance().isLogin(context)) {
            LoginHelper.getInstance()
                    .builder(context, ok -> {
                        if (ok) {
                            select(Tab.Type.PROFILE);
                        }
                    })
                    .setMessage(GlinkSdk.getString(R.string.tab_login_message), null)
                    .show();
            return;
        }
        if (tab == current) {
            clearHistory();
            return;
        }
        hide(current);
        current = tab;
        // A tab's root screen is created on its first selection and kept while its history lasts;
        // its tag is the type's name.
        if (tab.history.isEmpty()) {
            tab.history.add(new Tab.Entry(createRoot(type, context), type.name()));
        }
        show(tab.top());
        // The chosen button is marked selected and drawn fully opaque; the others are half
        // transparent.
        for (Tab each : tabs.values()) {
            each.button.setSelected(each == tab);
            each.button.setAlpha(each == tab ? 1f : 0.5f);
        }
    }

    public static Tab.Type getCurrentTabType() {
        return current == null ? null : current.type;
    }

    /**
     * Opens a tab by its number (the Type's ordinal). fromRoot goes back to the tab's first screen;
     * reload has the shown screen load its content again.
     */
    public static void openTab(int tabId, boolean fromRoot, boolean reload) {
        // tabId indexes Type's declaration order: 0 banners, 1 streaming, 2 info, 3 profile. Any
        // number outside 0 to 3 throws ArrayIndexOutOfBoundsException.
        Tab.Type type = Tab.Type.values()[tabId];
        Tab tab = tabs.get(type);
        if (tab == null) {
            return;
        }
        if (tab != current) {
            // Another tab's screens are not in the content, so its history is cut back to the root
            // without a hide, and the root is what select then shows.
            while (fromRoot && tab.history.size() > 1) {
                tab.history.remove(tab.history.size() - 1);
            }
            select(type);
        } else if (fromRoot) {
            clearHistory();
        }
        // If select stopped at sign-in for the profile tab, current has not changed, so no reload
        // happens.
        if (reload && current == tab) {
            tab.top().view.refresh();
        }
    }

    /**
     * Opens a menu's articles (a board's posts in global mode) on the current tab; fromRoot opens
     * them over the tab's first screen, dropping the screens between.
     */
    public static void openArticles(int menuId, boolean backButton, boolean fromRoot) {
        // Example: [root, articles, article] is cut back to [root] before the new articles screen
        // is pushed.
        if (fromRoot) {
            clearHistory();
        }
        open(createArticles(GlinkSdk.getActivity(), menuId, backButton), "articles");
    }

    /**
     * Opens an article; in global mode the lounge's own page shows the post.
     */
    public static void openArticle(int articleId) {
        if (GlinkSdk.isGlobal()) {
            MootArticleLauncher.launch(GlinkSdk.getActivity(), GlinkSdk.getSettings().getChannelId(), 0, articleId, true);
        } else {
            open(ArticleFragmentView.newInstance(GlinkSdk.getActivity(), articleId), "article");
        }
    }

    /**
     * Opens a lounge post; MootArticleLauncher takes the lounge from the settings.
     */
    public static void openArticle(String loungeId, int boardNo, int postNo) {
        MootArticleLauncher.launch(GlinkSdk.getActivity(), GlinkSdk.getSettings().getChannelId(), boardNo, postNo, true);
    }

    public static void openComment(int articleId, ArticleInfo articleInfo, CommentItem comment, boolean isMemo) {
        open(ArticleFragmentView.newInstance(GlinkSdk.getActivity(), articleId, articleInfo, comment, isMemo), "comment");
    }

    /**
     * The signed-in user's own profile is the profile tab; another user's streams open on the current
     * tab.
     */
    public static void openProfile(String userId, boolean isWriter) {
        // isWriter alone is enough to open the profile tab.
        if (isWriter || (userId != null && userId.equals(LoginHelper.getInstance().getUserId()))) {
            select(Tab.Type.PROFILE);
            return;
        }
        open(StreamingsFragmentView.newInstance(GlinkSdk.getActivity(), userId), "profile");
    }

    /**
     * Shows the screen on top of the current tab's history.
     */
    public static void open(PlugFragmentView view, String tag) {
        // The screen below stays in the history but leaves the content; it is added back when the
        // top is popped.
        hide(current);
        current.history.add(new Tab.Entry(view, tag));
        show(current.top());
    }

    /**
     * Back to the previous screen of the current tab; from a tab's first screen, back to the home tab.
     */
    public static void goBack() {
        if (current == null) {
            return;
        }
        // Example: [root, articles, article] becomes [root, articles], and articles shows again.
        if (current.history.size() > 1) {
            hide(current);
            current.history.remove(current.history.size() - 1);
            show(current.top());
        } else if (current.type != Tab.Type.BANNERS) {
            select(Tab.Type.BANNERS);
        }
    }

    /**
     * Back to the first screen of the current tab.
     */
    public static void clearHistory() {
        // With only the root there is nothing to pop, so the same screen is not removed and added
        // again.
        if (current == null || current.history.size() <= 1) {
            return;
        }
        hide(current);
        while (current.history.size() > 1) {
            current.history.remove(current.history.size() - 1);
        }
        show(current.top());
    }

    public static void showLoading() {
        if (loading != null) {
            loading.setVisibility(View.VISIBLE);
            // Raises the loading view above its siblings in the tab layout.
            loading.bringToFront();
        }
    }

    public static void hideLoading() {
        if (loading != null) {
            loading.setVisibility(View.GONE);
        }
    }

    private static PlugFragmentView createRoot(Tab.Type type, Context context) {
        boolean global = GlinkSdk.isGlobal();
        switch (type) {
            case BANNERS:
                // In global mode the banners tab opens menu 0; otherwise it opens the menu from
                // the settings.
                return createArticles(context, global ? 0 : GlinkSdk.getSettings().getMenuId(), false);
            case STREAMING:
                return StreamingsFragmentView.newInstance(context);
            case INFO:
                return global ? MootLoungeInfoFragmentView.newInstance(context) : CafeInfoFragmentView.newInstance(context);
            default:
                // Profile tab: ProfileTab in global mode, otherwise the signed-in user's streams.
                return global ? ProfileTab.newInstance(context)
                        : StreamingsFragmentView.newInstance(context, LoginHelper.getInstance().getUserId());
        }
    }

    private static PlugFragmentView createArticles(Context context, int menuId, boolean backButton) {
        return GlinkSdk.isGlobal()
                ? MootArticlesFragmentView.newInstance(context, menuId, backButton)
                : ArticlesFragmentView.newInstance(context, menuId, backButton);
    }

    private static void show(Tab.Entry entry) {
        PlugFragmentManager.getInstance().beginTransaction().add(entry.view, entry.tag).commit();
    }

    private static void hide(Tab tab) {
        Tab.Entry top = tab == null ? null : tab.top();
        // Only a screen that is actually attached gets marked and removed. A mark on an unattached
        // view would stay and cause a later close of that view to be ignored.
        if (top != null && top.view.getParent() != null) {
            removing.add(top.view);
            PlugFragmentManager.getInstance().beginTransaction().remove(top.view).commit();
        }
    }

    /**
     * A shown screen left by itself (its close()): it leaves its tab's history, and the screen before
     * it shows; a tab left empty gives way to the home tab.
     */
    private static void onClosed(View child) {
        // Ignores any removed view that is not the current tab's top.
        if (current == null || current.top() == null || current.top().view != child) {
            return;
        }
        current.history.remove(current.history.size() - 1);
        // If the banners tab itself empties, it stays current with no screen shown.
        if (!current.history.isEmpty()) {
            show(current.top());
        } else if (current.type != Tab.Type.BANNERS) {
            // current is cleared so that select starts with no tab shown and hides nothing.
            current = null;
            select(Tab.Type.BANNERS);
        }
    }
}
