/*
 * Shows a pull-to-refresh list of one cafe menu's articles, with a header naming the menu and a
 * write button that posts to that menu. newInstance packs the menu id and back-button flag into
 * the arguments bundle, and readArguments reads them back. onViewCreated then wires the adapter's
 * load callback, the refresh gesture and the buttons. On resume the adapter joins the event bus
 * and changeMenu may fetch cafe info before asking the adapter for the first page. menuId is
 * shared state: changeMenu rewrites it, and refresh, the write button and the menu selector all
 * read it.
 */
package com.naver.plug.cafe.ui.articles;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.statistics.jackpot.JackpotEvent;
import com.naver.plug.cafe.api.Responses;
import com.naver.plug.cafe.api.requests.ApiRequests;
import com.naver.plug.cafe.ui.parent.PlugListFragmentView;
import com.naver.plug.cafe.ui.tabs.TabManager;
import com.naver.plug.cafe.util.AnalyticsLogger;
import com.naver.plug.cafe.util.DisplayUtil;
import com.naver.plug.cafe.util.Logger;
import com.naver.plug.cafe.util.SafeClickListener;
import com.naver.plug.cafe.util.bus.BusProvider;
import com.naver.plug.core.api.PlugError;
import com.naver.plug.core.api.Response;
import com.naver.plug.core.api.request.RequestListener;
import com.squareup.otto.Subscribe;

public class ArticlesFragmentView extends PlugListFragmentView {
    private static final String ARG_MENU_ID = "com.naver.glink.ARG_MENU_ID";
    private static final String ARG_BACK_BUTTON = "com.naver.glink.ARG_BACK_BUTTON";
    /**
     * A value of -1 makes loadMenuInfo show a no-menu message instead of loading articles.
     */
    int menuId;
    ArticlesAdapter adapter;
    SwipeRefreshLayout swipeRefreshLayout;
    View headerView;
    private boolean backButtonVisible;

    public ArticlesFragmentView(Context context) {
        super(context);
    }

    public static ArticlesFragmentView newInstance(Context context, int menuId, boolean backButtonVisible) {
        ArticlesFragmentView articlesFragment = new ArticlesFragmentView(context);

        Bundle args = new Bundle();
        args.putInt(ARG_MENU_ID, menuId);
        args.putBoolean(ARG_BACK_BUTTON, backButtonVisible);
        articlesFragment.setArguments(args);

        return articlesFragment;
    }

    @Override
    public void readArguments(Bundle arguments) {
        super.readArguments(arguments);
        if (getArguments() != null) {
            menuId = getArguments().getInt(ARG_MENU_ID);
            backButtonVisible = getArguments().getBoolean(ARG_BACK_BUTTON);
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View createView(LayoutInflater inflater) {
        Logger.getInstance().debug(getClass().getSimpleName() + ": Hi");
        return inflater.inflate(R.layout.fragment_articles, null, false);
    }

    @Override
    public void onViewCreated(View fragmentView, Bundle savedInstanceState) {
        super.onViewCreated(fragmentView, savedInstanceState);

        headerView = LayoutInflater.from(getContext()).inflate(R.layout.item_articles_header, getListView(), false);
        getListView().addHeaderView(headerView);

        adapter = new ArticlesAdapter(getContext());
        // The callback gets the page number, the response and an error; the error is non-null on
        // failure.
        adapter.setLoadListener((page, response, error) -> {
            if (error != null) {
                showError(error);
                // The spinner is stopped on both the failure and success paths, so a failed
                // pull-to-refresh does not leave it spinning.
                swipeRefreshLayout.setRefreshing(false);
                return;
            }

            onContentLoaded();
            // The header with the menu name is bound only for the first page.
            if (page == 1) {
                bindMenuName(headerView, response);
                headerView.setVisibility(View.VISIBLE);
            }
            // The list is shown again after loadMenuInfo hid it during the first load.
            getListView().setVisibility(View.VISIBLE);
            swipeRefreshLayout.setRefreshing(false);
        });
        adapter.attachTo(getListView());
        swipeRefreshLayout = (SwipeRefreshLayout) fragmentView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeColors(GlinkSdk.getTheme().primaryColor);
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // Passes false to load, unlike the first load in loadMenuInfo, which passes true.
            getListView().clearChoices();
            adapter.load(menuId, false);
        });

        setupButtons(fragmentView);
    }

    private void setupButtons(View fragmentView) {
        ArticleButtons.setupBackButton(fragmentView.findViewById(R.id.back), backButtonVisible);

        View articleWriteButton = fragmentView.findViewById(R.id.article_write);
        // The write button is always shown here, whatever the back-button flag is.
        articleWriteButton.setVisibility(View.VISIBLE);
        setupWriteButton(articleWriteButton);
    }

    private void setupWriteButton(View articleWriteButton) {
        // The click callback only logs an analytics event; ArticleButtons receives menuId as it is
        // at this call, which is why changeMenu calls this again.
        ArticleButtons.setupWriteButton(articleWriteButton, menuId,
                () -> AnalyticsLogger.sendEvent(JackpotEvent.CLICK.ARTICLE_OTHERS_POST));
    }

    @Subscribe
    public void onAdapterEvent(ArticlesAdapter.NextPageEvent event) {
        // Logged once for each NextPageEvent delivered through the Otto bus.
        AnalyticsLogger.sendEvent(JackpotEvent.OCCUR.ARTICLE_LIST_OTHERS);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered here and unregistered in onPause, so the adapter receives bus events only
        // while the view is resumed.
        BusProvider.register(adapter);
        // This reuses the current menuId, so it reloads only when the adapter holds no rows yet.
        changeMenu(menuId);
    }

    @Override
    public void onPause() {
        super.onPause();

        BusProvider.unregister(adapter);
    }

    @Override
    public void onListItemClick(ListView parent, View view, int position, long id) {
        // The header row and any other non-article rows are not ArticleItem, so tapping them opens
        // nothing.
        if (parent.getItemAtPosition(position) instanceof ArticlesAdapter.ArticleItem) {
            TabManager.openArticle(((ArticlesAdapter.ArticleItem) parent.getItemAtPosition(position)).article.articleId);
        }
    }

    public void changeMenu(int newMenuId) {
        // Skips reloading when rows are already shown for the same menu. For example, resuming on
        // menu 5 with items listed does nothing, but switching from 5 to 7, or menu 5 with an
        // empty adapter, reloads.
        if (adapter.getCount() > 0 && menuId == newMenuId) {
            return;
        }

        menuId = newMenuId;
        // The write button writes to the menu shown.
        setupWriteButton(findViewById(R.id.article_write));

        loadMenuInfo();
    }

    public void loadMenuInfo() {
        // Returns silently when detached, so the request never starts and the callbacks never
        // touch the views.
        if (!isAttachedToWindow()) {
            return;
        }

        ApiRequests.loadCafeInfo(getContext(), new RequestListener<Response>() {
            @Override
            public void onSuccess(@NonNull Response response) {
                if (menuId == -1) {
                    showMessage(R.string.no_menu_setting_message);
                } else  {
                    // When the menu is the cafe's event or notice menu, the back button is hidden.
                    if (menuId == ((Responses.CafeInfoResponse)response).eventMenuId ||
                            menuId == ((Responses.CafeInfoResponse)response).noticeMenuId) {
                        findViewById(R.id.back).setVisibility(View.GONE);
                    }

                    // The header and the list stay hidden until the first page arrives, and the
                    // load listener makes them visible again.
                    headerView.setVisibility(View.GONE);
                    getListView().setVisibility(View.GONE);
                    getListView().clearChoices();
                    // Clearing choices before the load drops any selection left over from the
                    // previous menu.
                    adapter.load(menuId, true);

                    AnalyticsLogger.sendEvent(JackpotEvent.SCENE_ENTER.ARTICLE_OTHERS);
                }
            }

            @Override
            public void onFailure(@NonNull PlugError error) {
                showError(error);
            }
        });
    }

    /**
     * Binds the first page's menu name into the header and attaches the two menu-selector entry
     * points.
     */
    private void bindMenuName(View headerView, Responses.ArticlesResponse menuInfoResponse) {
        TextView menuName = (TextView) headerView.findViewById(R.id.menu_name);
        menuName.setText(menuInfoResponse.menu.getMenuName());

        headerView.findViewById(R.id.menu_list_button)
                .setOnClickListener(new SafeClickListener() {
                    @Override
                    public void onSafeClick(View view) {
                        // The menu-list button opens the chosen menu in a new articles tab through
                        // TabManager rather than switching this view.
                        MenuSelector.show(getContext(), menuId,
                                menu -> TabManager.openArticles(menu.getMenuId(), true, false));
                    }
                });

        // Only when boards are selectable does the name get a down-arrow icon with 6 dp padding
        // and become tappable.
        if (GlinkSdk.isBoardSelectable()) {
            menuName.setCompoundDrawablePadding(DisplayUtil.dpToPx(6.0f));
            menuName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cf_blt_arrow_down, 0);
            menuName.setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View view) {
                    // Tapping the name switches this view in place through changeMenu, which
                    // reloads only if the chosen id differs or the list is empty.
                    MenuSelector.show(getContext(), menuId, menu -> changeMenu(menu.getMenuId()));
                }
            });
        }
    }

    /**
     * Carries no data, so any subscriber can react only to the fact that the event was posted.
     */
    public static class PageLoadedEvent {
    }
}
