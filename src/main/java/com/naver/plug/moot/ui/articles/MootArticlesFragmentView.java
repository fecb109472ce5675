/*
 * Shows one board's post list with a header for board name and navigation, pull-to-refresh and a
 * write button. newInstance stores the menu id and back-button flag in arguments that
 * readArguments reads back. On resume the view registers its adapter on the event bus and, through
 * setMenuId, loads cafe info and then has the adapter switch to the board. The adapter's load
 * listener reveals the list, sets up the header on the first load after it was hidden, and stops
 * the refresh spinner. Pausing unregisters the adapter, so it receives bus events only while the
 * view is resumed.
 */
package com.naver.plug.moot.ui.articles;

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
import com.naver.plug.cafe.api.requests.ApiRequests;
import com.naver.plug.cafe.ui.articles.ArticleButtons;
import com.naver.plug.cafe.ui.articles.ArticlesAdapter;
import com.naver.plug.cafe.ui.parent.PlugListFragmentView;
import com.naver.plug.cafe.ui.tabs.TabManager;
import com.naver.plug.cafe.util.AnalyticsLogger;
import com.naver.plug.cafe.util.DisplayUtil;
import com.naver.plug.cafe.util.Logger;
import com.naver.plug.cafe.util.bus.BusProvider;
import com.naver.plug.core.api.PlugError;
import com.naver.plug.core.api.Response;
import com.naver.plug.core.api.request.RequestListener;
import com.squareup.otto.Subscribe;

public class MootArticlesFragmentView extends PlugListFragmentView {

    MootArticlesAdapter adapter;
    SwipeRefreshLayout swipeRefresh;

    View headerView;

    boolean headerShown;
    int menuId;
    private boolean showBackButton;

    public MootArticlesFragmentView(Context context) {
        super(context);
    }

    public static MootArticlesFragmentView newInstance(Context context, int currentMenuId, boolean backButton) {
        MootArticlesFragmentView fragment = new MootArticlesFragmentView(context);

        Bundle args = new Bundle();
        args.putInt("com.naver.glink.ARG_MENU_ID", currentMenuId);
        args.putBoolean("com.naver.glink.ARG_BACK_BUTTON", backButton);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void readArguments(Bundle arguments) {
        super.readArguments(arguments);


        // Keys must match those written by newInstance; a missing key reads as 0 or false.
        if (getArguments() != null) {
            menuId = getArguments().getInt("com.naver.glink.ARG_MENU_ID");
            showBackButton = getArguments().getBoolean("com.naver.glink.ARG_BACK_BUTTON");
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View createView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.fragment_articles, null, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Logger.getInstance().log(MootArticlesFragmentView.this.getClass().getSimpleName()
                + ": Hi");

        // The header is inflated against the list for its layout params and added before
        // attachToList sets the adapter, which older ListView versions require.
        headerView = LayoutInflater.from(getContext()).inflate(R.layout.item_articles_header, getListView(), false);
        getListView().addHeaderView(headerView);

        adapter = new MootArticlesAdapter(getContext());
        // This runs after every page load. The header's board button is set up again on the first
        // successful load after a board change hid the header.
        adapter.setLoadListener((response, error) -> {
            // On error the list and header keep their current visibility, so after a board change
            // they stay hidden.
            if (error != null) {
                showError(error);
                swipeRefresh.setRefreshing(false);
                return;
            }
            onContentLoaded();
            if (headerView.getVisibility() != View.VISIBLE) {
                setupMenuButton(headerView);
                headerView.setVisibility(View.VISIBLE);
                headerShown = true;
            }
            getListView().setVisibility(View.VISIBLE);
            swipeRefresh.setRefreshing(false);
        });

        adapter.attachToList(getListView());

        // Assigned after the load listener is built; the listener reads this field only when a
        // page finishes, by which time it is set.
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeColors(GlinkSdk.getTheme().primaryColor);
        swipeRefresh.setOnRefreshListener(() -> {
            // Reloads the current board from page one; the header stays visible, so the load
            // listener doesn't rebuild the board button.
            getListView().clearChoices();
            adapter.switchBoard(menuId);
        });

        setupHeaderButtons(view);
    }

    private void setupHeaderButtons(View fragmentView) {
        ArticleButtons.setupBackButton(fragmentView.findViewById(R.id.back), showBackButton);

        final View btnWrite = fragmentView.findViewById(R.id.article_write);
        btnWrite.setVisibility(View.VISIBLE);
        setupWriteButton(btnWrite);
    }

    private void setupWriteButton(View btnWrite) {
        ArticleButtons.setupWriteButton(btnWrite, menuId,
                () -> AnalyticsLogger.sendEvent(JackpotEvent.CLICK.ARTICLE_OTHERS_POST));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause so the pair stays balanced across resume
        // cycles.
        BusProvider.register(adapter);

        // Reloads only when the list is empty or the id differs, so resuming onto a loaded list
        // keeps its rows.
        setMenuId(menuId);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.unregister(adapter);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // Header rows don't hold a ListItem, so clicks on them are ignored here.
        if (!(listView.getItemAtPosition(position) instanceof MootArticlesAdapter.ListItem)) {
            return;
        }

        MootArticlesAdapter.ListItem item = (MootArticlesAdapter.ListItem) listView.getItemAtPosition(position);
        // empty and message rows carry no post
        if (item.post == null) {
            return;
        }

        TabManager.openArticle(
                GlinkSdk.getSettings().getLoungeId(),
                menuId,
                (int) item.post.getPostNo());
    }

    public void setMenuId(int targetMenuId) {
        // Example: a list holding 30 rows for menu 5 and a call with 5 does nothing, while a call
        // with 8, or any call on an empty list, reloads.
        boolean hasLoaded = adapter.getCount() > 0;
        if (!hasLoaded || menuId != targetMenuId) {
            menuId = targetMenuId;
            // The write button writes to the board shown.
            setupWriteButton(findViewById(R.id.article_write));
            loadMenuInfo();
        }
    }


    public void loadMenuInfo() {
        // When the view isn't attached to a window nothing loads, though menuId already holds the
        // new value.
        if (!isAttachedToWindow()) {
            return;
        }

        ApiRequests.loadCafeInfo(getContext(), new RequestListener<Response>() {
            @Override
            public void onSuccess(@NonNull Response response) {
                // A menu id of -1 shows the no-menu message and fetches nothing, leaving the
                // header and list as they were.
                if (menuId == -1) {
                    showMessage(R.string.no_menu_setting_message);
                    return;
                } else {
                    // Hiding the header makes the load listener rebuild the board button for the
                    // new board on the next successful load.
                    headerView.setVisibility(View.GONE);
                }

                // The list stays hidden until the load listener shows it after the page arrives.
                getListView().setVisibility(View.GONE);
                getListView().clearChoices();

                adapter.switchBoard(menuId);
            }

            @Override
            public void onFailure(@NonNull PlugError e) {
                showError(e);
            }
        });
    }

    private void setupMenuButton(final View fragmentView) {
        // The board name, and for selectable boards a down arrow plus a click handler that opens
        // the menu picker, are set when BoardLoader delivers the board.
        BoardLoader.load(getContext(), menuId, board -> {
            TextView menuName = (TextView) fragmentView.findViewById(R.id.menu_name);
            menuName.setText(board.getBoardName());
            if (GlinkSdk.isBoardSelectable()) {
                menuName.setCompoundDrawablePadding(DisplayUtil.dpToPx(6F));
                menuName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cf_blt_arrow_down, 0);
                menuName.setOnClickListener(new BoardSelectorClickListener(this));
            }
        });

        fragmentView.findViewById(R.id.menu_list_button).setOnClickListener(v -> showBoardSelector());
    }

    final void showBoardSelector() {
        // Looks up the board for the current menuId and opens its articles tab by board number.
        BoardLoader.load(getContext(), menuId,
                board -> TabManager.openArticles((int) board.getBoardNo(), true, false));
    }

    @Subscribe
    public void onOthersArticlesOpened(ArticlesAdapter.NextPageEvent event) {
        AnalyticsLogger.sendEvent(JackpotEvent.OCCUR.ARTICLE_LIST_OTHERS);
    }
}
