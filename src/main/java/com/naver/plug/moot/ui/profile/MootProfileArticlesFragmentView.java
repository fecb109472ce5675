/*
 * Lists a user's own posts, liked posts or commented posts in one lounge, with a count header,
 * pull-to-refresh and page-by-page loading while scrolling. Arguments choose the tab type and the
 * profile id; "-1" or null means the signed-in user's id from Logger. The fragment and its inner
 * ArticleAdapter share paging state. adapter.refresh resets that state and cancels the pending
 * request, then requestPosts fetches a page using the current Paging. Its callback appends the
 * items, advances the paging and clears pendingRequest. The first load runs only after the cafe
 * info request returns; later loads come from scrolling, swiping, becoming visible, or article and
 * write events while the profile tab is current.
 */
package com.naver.plug.moot.ui.profile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.plug.cafe.api.Responses;
import com.naver.plug.cafe.api.requests.ApiRequests;
import com.naver.plug.cafe.ui.article.events.ArticleEvent;
import com.naver.plug.cafe.ui.parent.PlugListFragmentView;
import com.naver.plug.cafe.ui.profile.articles.ProfileTab;
import com.naver.plug.cafe.ui.tabs.Tab;
import com.naver.plug.cafe.ui.tabs.TabManager;
import com.naver.plug.cafe.ui.write.WriteFragmentView;
import com.naver.plug.cafe.util.DisplayUtil;
import com.naver.plug.cafe.util.Logger;
import com.naver.plug.core.api.Response;
import com.naver.plug.core.api.request.RequestListener;
import com.naver.plug.moot.api.request.MootRequests;
import com.naver.plug.moot.api.request.RequestBuilder;
import com.naver.plug.moot.api.response.MootResponses;
import com.naver.plug.moot.model.Paging;
import com.naver.plug.moot.model.Post.Post;
import com.naver.plug.moot.ui.articles.holder.ArticleViewHolder;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class MootProfileArticlesFragmentView extends PlugListFragmentView {

    /**
     * The end of the list must be within this many rows for a fetch to start.
     */
    private static final int PREFETCH_OFFSET = 15;
    /**
     * A list with fewer rows than this, header included, is treated as complete and never fetches
     * more.
     */
    private static final int PAGE_SIZE = 30;

    /**
     * Stays 1 until a response reports no next page, then becomes -1, which stops scroll-triggered
     * fetches until refresh resets it.
     */
    int nextPageIndex = 1;

    ArticleAdapter adapter;
    SwipeRefreshLayout refreshLayout;
    private ProfileTab.Type tabType;
    /** "-1" lists the signed-in user's posts. */
    private String otherProfileId;
    /**
     * While true, the next successful response clears the adapter before adding items; it turns
     * false once a non-empty page arrives.
     */
    boolean isFirstPage = true;
    boolean isLastPage = false;
    /**
     * Cursor for the next request. Each non-empty response replaces it, and adapter.refresh resets
     * it to the first page.
     */
    Paging paging = Paging.FIRST_PAGE;
    /**
     * Non-null while a page request is in flight; requestPosts returns early then, so at most one
     * request runs at a time.
     */
    RequestBuilder<MootResponses.MootBoardPostsResponse> pendingRequest;
    /**
     * The number shown in the header comes from Logger's totals for the tab, not from the number
     * of loaded items.
     */
    private int articlesCount = 0;
    /**
     * The bottom position that was already handled, so repeated onScroll calls at the same end do
     * nothing. Cleared on refresh and when a page load fails.
     */
    private int lastRequestedPosition;

    private View headerView;
    /**
     * Set from the cafe info response; "R" turns the header into an invisible 48 dp spacer.
     */
    private String cafeType;

    public MootProfileArticlesFragmentView(Context context) {
        super(context);
    }

    public static MootProfileArticlesFragmentView newInstance(Context context, ProfileTab.Type type) {
        // Passes "-1" as the profile id, which requestPosts resolves to the signed-in user.
        return MootProfileArticlesFragmentView.newInstance(context, "-1", type);
    }

    public static MootProfileArticlesFragmentView newInstance(Context context, String otherProfileId, ProfileTab.Type type) {
        Bundle args = new Bundle();
        MootProfileArticlesFragmentView fragment = new MootProfileArticlesFragmentView(context);
        // Both keys are read back in onCreate.
        args.putString("com.naver.glink.OTHERPROFILE_ID", otherProfileId);
        args.putSerializable("com.naver.glink.TYPE", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle bundle) {

        super.onCreate(bundle);
        // Without arguments, tabType stays null, and ArticleAdapter falls back to WRITE for its
        // own tab type.
        if (getArguments() != null) {
            this.tabType = (ProfileTab.Type) getArguments().getSerializable("com.naver.glink.TYPE");
            this.otherProfileId = getArguments().getString("com.naver.glink.OTHERPROFILE_ID");
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View createView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.fragment_profile_articles, null, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Logger.getInstance().debug(getClass().getSimpleName() + ": Hi");
        super.onViewCreated(view, savedInstanceState);

        // On restore, this returns before the adapter and listeners are created; adapter stays
        // null, so refresh does nothing.
        if (savedInstanceState != null) {
            return;
        }

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeColors(GlinkSdk.getTheme().primaryColor);
        // A swipe clears the list selection and reloads from page one, removing current posts
        // immediately.
        refreshLayout.setOnRefreshListener(() -> {
            getListView().clearChoices();
            refresh();
        });
        refreshLayout.setProgressViewOffset(false, DisplayUtil.dpToPx(48.0F), DisplayUtil.dpToPx(112.0F));

        // The header is inflated against the list for its layout params and then added as a list
        // header, so it counts in list positions and in onScroll's totalItemCount.
        headerView = LayoutInflater.from(getContext()).inflate(R.layout.item_profile_articles_header, getListView(), false);
        getListView().addHeaderView(headerView);

        adapter = new ArticleAdapter(getContext());
        setListAdapter(adapter);

        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                switch (absListView.getId()) {
                    case android.R.id.list:
                        // lastItem is one past the last visible position; when it equals
                        // totalItemCount, the bottom row is on screen.
                        final int lastItem = firstVisibleItem + visibleItemCount;
                        if (lastItem == totalItemCount) {
                            // The same end was already handled. For example, once a total of 31 is
                            // reached, later onScroll calls with lastItem 31 do nothing until a
                            // new page grows the total or lastRequestedPosition is reset.
                            if (lastRequestedPosition == lastItem) {
                                break;
                            }
                            lastRequestedPosition = lastItem;

                            // Fewer than 30 rows means the first page was short, so nothing more
                            // is fetched; the same applies after the last page.
                            if (totalItemCount < PAGE_SIZE || isLastPage) {
                                break;
                            }

                            // At the bottom this holds whenever nextPageIndex is not -1. Example:
                            // first visible 20, 11 visible, total 31; the last visible position is
                            // 30, 30 + 15 > 31 and 31 < 46, so requestPosts runs.
                            if (absListView.getLastVisiblePosition() + PREFETCH_OFFSET > totalItemCount
                                && (nextPageIndex != -1) &&
                                totalItemCount < firstVisibleItem + visibleItemCount + PREFETCH_OFFSET) {
                                requestPosts();
                                break;
                            }
                        }
                        break;
                }
            }
        });

        view.findViewById(R.id.back).setOnClickListener(v -> TabManager.goBack());

        // The first page load waits for cafe info so the header's visibility is settled first;
        // refresh(false, true) shows the loading indicator and has nothing to remove.
        ApiRequests.loadCafeInfo(getContext(), new RequestListener<Response>() {
            @Override
            public void onSuccess(@NonNull Response response) {
                // For any other response type, cafeType keeps its previous value, null at first,
                // and the header stays visible.
                if (response instanceof Responses.CafeInfoResponse) {
                    cafeType = ((Responses.CafeInfoResponse) response).cafeType;
                }
                if ("R".equals(cafeType)) {
                    headerView.setVisibility(View.INVISIBLE);
                    // The height is changed on the existing layout params and takes effect at the
                    // next layout pass.
                    headerView.getLayoutParams().height = DisplayUtil.dpToPx(48.0F);
                } else {
                    headerView.setVisibility(View.VISIBLE);
                }

                adapter.refresh(false, true);
            }
        });

    }

    /**
     * Needs headerView, so it only works after onViewCreated ran without saved state; the page
     * callback in requestPosts calls it.
     */
    final void updateArticleCount() {
        TextView count = (TextView) headerView.findViewById(R.id.profile_articles_count);
        count.setText(String.format(getString(R.string.article_count_message), articlesCount));
        count.setVisibility(View.VISIBLE);
    }

    @Override
    public void refresh() {
        // Unlike the first load, this removes current posts at once before fetching page one.
        if (adapter != null) {
            adapter.refresh(true, false);
        }
    }

    @Override
    public void onVisible() {

        // Reloads only while attached; otherwise becoming visible does nothing.
        if (!isAttachedToWindow()) {
            return;
        }

        refresh();
    }

    /**
     * Fetches the next page for the current tab and appends it; the adapter must exist because the
     * callbacks use it and refreshLayout.
     */
    private void requestPosts() {

        if (pendingRequest != null) {
            return;
        }

        // When the current paging has no next-page params, initNext fills them in before they are
        // sent.
        if (paging.getNextPageParams() == null) {
            paging.initNext();
        }

        if (adapter != null && adapter.getCount() > 3) {
            adapter.getItem(adapter.getCount() - 1);
        }

        String path = "";
        // Null or "-1" resolves to the signed-in user's id from Logger; any other value is used as
        // given.
        String userId = otherProfileId == null || "-1".equals(otherProfileId)
                ? String.valueOf(Logger.getInstance().getUserId()) : otherProfileId;
        // Each tab maps to its own path under users/{id}/lounges/{loungeId}; LIKE also adds an
        // emotionType parameter to the paging params.
        if (tabType == ProfileTab.Type.WRITE) {
            path = "/users/" + userId + "/lounges/"
                + GlinkSdk.getSettings().getLoungeId() + "/posts";
            // The header count is captured when the request is sent.
            articlesCount = Logger.getInstance().getPostCount();
        } else if (tabType == ProfileTab.Type.LIKE) {
            paging.putCustomParams(true, "emotionType", "LIKE");
            path = "/users/" + userId + "/lounges/"
                + GlinkSdk.getSettings().getLoungeId() + "/emotionPosts";
            articlesCount = Logger.getInstance().getLikeCount();
        } else if (tabType == ProfileTab.Type.COMMENT) {
            path = "/users/" + userId + "/lounges/"
                + GlinkSdk.getSettings().getLoungeId() + "/commentPosts";
            articlesCount = Logger.getInstance().getCommentCount();
        }

        pendingRequest = MootRequests.requestPosts(path, paging.getNextPageParams(), response -> {
            // Cleared first, so later scrolls or refreshes can start a new request.
            pendingRequest = null;
            // This flag is set before the empty check below, so an empty first page that is also
            // the last one shows the empty marker.
            if (response.paging.getNextPageParams() == null) {
                isLastPage = true;
            }
            // On the first page the old rows are replaced only now, which is how refresh(false,
            // ...) keeps them visible until new data arrives.
            if (isFirstPage) {
                adapter.clear();
            }
            Logger.getInstance().debug(getClass().getSimpleName() + "isLastPage: " + isLastPage);
            Logger.getInstance().debug(getClass().getSimpleName() + "isFirstPage: " + isFirstPage);
            // For a non-empty page, the items are appended, the response paging is adopted and the
            // page is no longer first; without a next page, nextPageIndex becomes -1, and any
            // empty marker is removed.
            if (response.data != null && response.data.size() != 0) {
                adapter.addAll(response.data);
                paging = response.paging;
                isFirstPage = false;
                isLastPage = !response.paging.hasNextPage();
                if (!response.paging.hasNextPage()) {
                    nextPageIndex = -1;
                    isLastPage = true;
                }
                adapter.removeEmptyItem();
            } else if (isFirstPage && isLastPage) {
                adapter.addEmptyItem();
            }
            // The count, loading indicator and spinner are updated after every successful
            // response, empty or not.
            updateArticleCount();
            onContentLoaded();
            TabManager.hideLoading();
            refreshLayout.setRefreshing(false);
        }, error -> {
            pendingRequest = null;
            // Resetting this lets the next onScroll at the same end retry the failed page.
            lastRequestedPosition = 0;
            TabManager.hideLoading();
            refreshLayout.setRefreshing(false);
        });
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // Header and empty-marker rows are ignored; only Post items open an article, by post
        // number cast to int.
        if (listView.getItemAtPosition(position) instanceof Post) {
            TabManager.openArticle((int) ((Post) listView.getItemAtPosition(position)).getPostNo());
        }
    }

    /**
     * Holds Post objects and the Integer TYPE_EMPTY marker in one list; each item's class decides
     * its row layout.
     */
    private class ArticleAdapter extends ArrayAdapter<Object> {

        private static final int TYPE_ARTICLE = 0;
        private static final int TYPE_EMPTY = 1;
        private static final int TYPE_PENDING = 2;
        private static final int TYPE_DELETED = 3;

        private ProfileTab.Type tabType;

        ArticleAdapter(Context context) {
            super(context, 0, new ArrayList<Object>());
            // Copies the fragment's tab type; anything other than WRITE, COMMENT or LIKE,
            // including null, becomes WRITE, so getEmptyView's switch always gets a non-null
            // value.
            this.tabType = MootProfileArticlesFragmentView.this.tabType;
            if (!ProfileTab.Type.WRITE.equals(tabType)
                && !ProfileTab.Type.COMMENT.equals(tabType)
                && !ProfileTab.Type.LIKE.equals(tabType)) {

                this.tabType = ProfileTab.Type.WRITE;
            }
        }

        @Override
        public int getItemViewType(int position) {

            // A Post gives an article row; any other item, in practice the empty marker, gives the
            // empty row.
            if (getItem(position) instanceof Post) {
                return TYPE_ARTICLE;
            }
            return TYPE_EMPTY;
        }

        @Override
        public int getViewTypeCount() {
            // Four types are declared, matching the TYPE_ constants, so the list keeps a recycle
            // pool for each.
            return 4;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {

            switch (getItemViewType(position)) {
                case TYPE_ARTICLE:
                    return getArticleView(position, convertView, parent);
                case TYPE_EMPTY:
                    return getEmptyView(convertView, parent);
                case TYPE_PENDING:

                    if (convertView == null) {
                        convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_profile_pending_message, parent, false);
                    }
                    return convertView;
                case TYPE_DELETED:
                    return getDeletedView(convertView, parent);
                default:
                    throw new IllegalStateException("지원하지 않는 view type 입니다.");
            }
        }

        private View getEmptyView(View view, ViewGroup parent) {
            // Padding is set only on the first inflate and scales with the parent height at that
            // time; a parent 800 px tall gives 100 px of top padding in landscape and 200 px in
            // portrait.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_profile_articles_empty, parent, false);

                if (GlinkSdk.isLandscape()) {
                    view.setPadding(0, parent.getHeight() / 8, 0, 0);
                } else {
                    view.setPadding(0, parent.getHeight() / 4, 0, 0);
                }
                view.invalidate();
            }

            TextView textView = (TextView) view.findViewById(R.id.tv_no_article_error);
            // The message matches the tab, so each tab shows its own empty text.
            switch (getTabType()) {
                case WRITE:
                    textView.setText(getString(R.string.error_no_article_wirte));
                    break;
                case COMMENT:
                    textView.setText(getString(R.string.error_no_article_comment));
                    break;
                case LIKE:
                    textView.setText(getString(R.string.error_no_article_like));
                    break;
            }
            return view;
        }

        private View getArticleView(int position, View convertView, ViewGroup parent) {

            Post post = (Post) getItem(position);

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_articles_article_moot, parent, false);
            }

            // The holder is cached in the view tag, so a recycled row reuses it instead of
            // building a new one.
            ArticleViewHolder articleViewHolder = (ArticleViewHolder) convertView.getTag();
            if (articleViewHolder == null) {
                articleViewHolder = new ArticleViewHolder(convertView);
                convertView.setTag(articleViewHolder);
            }

            articleViewHolder.bind(getContext(), post, null);

            return convertView;
        }

        private View getDeletedView(View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_articles_deleted_article, parent, false);
            }
            return view;
        }

        ProfileTab.Type getTabType() {
            return this.tabType;
        }

        /**
         * removeExist clears posts now, otherwise they stay until the first page arrives.
         * showLoading shows the loading indicator. Paging state is always reset and any pending
         * request is cancelled.
         */
        void refresh(boolean removeExist, boolean showLoading) {
            if (removeExist) {
                removePosts();
            }

            nextPageIndex = 1;
            lastRequestedPosition = 0;
            isFirstPage = true;
            isLastPage = false;
            paging = Paging.FIRST_PAGE;

            // This must happen before requestPosts, which returns early while pendingRequest is
            // set; an older in-flight request would otherwise block the reload.
            if (pendingRequest != null) {
                pendingRequest.cancel();
                pendingRequest = null;
            }

            if (showLoading) {
                TabManager.showLoading();
            }

            requestPosts();
        }

        // adds the marker item that is rendered as the empty view
        void addEmptyItem() {
            // TYPE_EMPTY is boxed to an Integer, which getItemViewType treats as the empty row.
            add(TYPE_EMPTY);
        }

        void removePosts() {
            // Walks backwards so removals do not shift indices not yet visited; non-Post items
            // such as the empty marker stay.
            for (int i = getCount() - 1; i >= 0; --i) {
                if (getItem(i) instanceof Post) {
                    remove(getItem(i));
                }
            }
        }

        void removeEmptyItem() {
            for (int i = getCount() - 1; i >= 0; --i) {
                if (getItem(i) instanceof Integer) {
                    if (getItem(i) == Integer.valueOf(TYPE_EMPTY)) {
                        // remove takes the boxed TYPE_EMPTY value, and ArrayAdapter removes the
                        // first item equal to it.
                        remove(TYPE_EMPTY);
                    }
                }
            }
        }
    }

    /**
     * Any article event reloads from page one while the profile tab is current, dropping the
     * loaded posts.
     */
    @Subscribe
    public void onArticleEvent(ArticleEvent event) {
        if (TabManager.getCurrentTabType() == Tab.Type.PROFILE) {
            refresh();
        }
    }

    /**
     * A write event triggers the same reload as an article event, under the same profile-tab
     * check.
     */
    @Subscribe
    public void onWriteEvent(WriteFragmentView.WriteEvent event) {
        if (TabManager.getCurrentTabType() == Tab.Type.PROFILE) {
            refresh();
        }
    }
}
