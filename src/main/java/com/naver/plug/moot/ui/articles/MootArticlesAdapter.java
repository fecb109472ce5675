/*
 * Feeds a ListView with pages of posts from a lounge, one board or a keyword search, plus empty
 * and message rows, each row tagged with its view type. switchBoard resets paging and fetches the
 * first page, and the scroll listener from attachToList fetches more when the list end comes into
 * view. Each response replaces the rows if it is the first page, otherwise appends, stores the new
 * paging, and ends in onPageLoaded, which notifies the bus and load listener and frees the request
 * slot. Bus subscriptions remove deleted posts, reload after a post is written and redraw on
 * comment changes.
 */
package com.naver.plug.moot.ui.articles;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.plug.cafe.api.requests.CommentRequests;
import com.naver.plug.cafe.model.Menu;
import com.naver.plug.cafe.ui.article.ArticleEvents;
import com.naver.plug.cafe.ui.articles.ArticlesAdapter;
import com.naver.plug.cafe.ui.articles.ArticlesFragmentView;
import com.naver.plug.cafe.ui.input.CommentInputPresenter;
import com.naver.plug.cafe.util.DisplayUtil;
import com.naver.plug.cafe.util.Logger;
import com.naver.plug.cafe.util.bus.BusProvider;
import com.naver.plug.core.api.PlugError;
import com.naver.plug.moot.api.request.MootRequests;
import com.naver.plug.moot.api.request.RequestBuilder;
import com.naver.plug.moot.api.response.MootResponses;
import com.naver.plug.moot.model.Paging;
import com.naver.plug.moot.model.Post.Post;
import com.naver.plug.moot.ui.articles.holder.ArticleViewHolder;
import com.naver.plug.moot.ui.articles.holder.NoticeViewHolder;
import com.naver.plug.moot.ui.write.MootWriteFragmentView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class MootArticlesAdapter extends ArrayAdapter<MootArticlesAdapter.ListItem> {
    /**
     * Page length in rows: the scroll listener asks for more only once the list holds at least
     * this many, and toItems uses it to decide whether an empty response shows the empty row.
     */
    private static final int PAGE_SIZE = 30;

    /**
     * These values are what getItemViewType returns, so each must stay below getViewTypeCount.
     */
    private static final int TYPE_POST = 0;
    private static final int TYPE_NOTICE = 1;
    private static final int TYPE_EMPTY = 2;
    private static final int TYPE_MESSAGE = 3;

    private static final int PREFETCH_THRESHOLD = 15;

    public static class ListItem {
        public final Post post;
        public final int viewType;

        ListItem(int viewType, Post post) {
            this.viewType = viewType;
            this.post = post;
        }
    }

    public static class MessageItem extends ListItem {
        public final String message;
        public final int messageType;

        MessageItem(int messageType, String message) {
            super(messageType, null);
            this.messageType = messageType;
            this.message = message;
        }
    }

    // 글 가져오기 관련 변수들
    private int boardId;
    /**
     * Non-null while a page fetch is outstanding, which blocks loadNextPage; onPageLoaded and
     * switchBoard set it back to null.
     */
    private RequestBuilder<MootResponses.MootBoardPostsResponse> request;
    /**
     * True until the first response after switchBoard arrives; that response replaces the rows
     * instead of appending to them.
     */
    boolean firstPage = true;
    /**
     * Set from the latest response's paging; once true, the scroll listener stops fetching.
     */
    boolean lastPage = false;
    /**
     * List end that already triggered a request, so scrolling around the same end doesn't fetch
     * twice; reset to 0 on board switch and on error.
     */
    private int lastRequestedEnd;

    private String searchKeyword;
    /**
     * Replaced by each response's paging, whose next-page params drive the following fetch.
     */
    Paging paging = Paging.FIRST_PAGE;


    private OnLoadListener loadListener;
    private AbsListView.OnScrollListener scrollListener;
    /**
     * Index of the last row when the list end was last reached; toItems reads it to decide on the
     * empty row.
     */
    private int lastItemIndex = 0;

    private Menu menu;

    @Override
    public int getViewTypeCount() {
        // ArrayAdapter's own count of one plus three gives four types, covering TYPE_POST through
        // TYPE_MESSAGE (0 to 3).
        return super.getViewTypeCount() + 3;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).viewType;
    }

    public MootArticlesAdapter(Context context) {
        super(context, 0);
    }

    public void attachToList(final ListView listView) {
        listView.setAdapter(this);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollListener != null) {
                    scrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Only the list with the android.R.id.list id triggers loading; scroll events from
                // any other list are ignored.
                switch (view.getId()) {
                    case android.R.id.list:
                        final int lastItem = firstVisibleItem + visibleItemCount;

                        // Example: rows 20 to 29 visible in a 30-row list gives lastItem 30, equal
                        // to the total, so the end is reached; if 30 wasn't the last requested end
                        // it is recorded, 30 meets PAGE_SIZE, and with more pages and 30 < 45 the
                        // next page loads.
                        if (lastItem == totalItemCount) {
                            if (lastRequestedEnd != lastItem) {
                                lastRequestedEnd = lastItem;
                                lastItemIndex = totalItemCount - 1;
                                if (totalItemCount >= PAGE_SIZE && !lastPage) {
                                    if (totalItemCount < firstVisibleItem + visibleItemCount + PREFETCH_THRESHOLD) {
                                        loadNextPage();
                                    }
                                    if (scrollListener != null) {
                                        scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                                    }
                                } else {
                                    // Short lists and the last page stop here without forwarding
                                    // the event to scrollListener.
                                    return;
                                }
                            }
                        }
                }
            }
        });
    }

    public void switchBoard(int newBoardId) {
        if (request != null) {
            // The old board's pending request is cancelled and the slot freed, so the new fetch
            // isn't blocked.
            request.cancel();
            request = null;
        }

        paging.reset();

        boardId = newBoardId;
        firstPage = true;
        // Reset so that reaching the end of the new list triggers loading again, and an empty
        // new list shows its empty row.
        lastRequestedEnd = 0;
        lastItemIndex = 0;

        // Cleared here, which is why setSearch assigns its menu only after calling switchBoard.
        menu = null;
        fetchPage();
    }

    public void setSearch(Menu menu, String newSearchKeyword) {
        searchKeyword = newSearchKeyword;

        // Rows are dropped at once; with an empty keyword nothing is fetched and the list stays
        // empty.
        clear();

        if (!TextUtils.isEmpty(searchKeyword)) {
            switchBoard(menu.getMenuId());
        }

        this.menu = menu;
    }

    private void loadNextPage() {
        // A fetch is already outstanding; its completion in onPageLoaded frees the slot.
        if (request != null) {
            return;
        }
        BusProvider.post(new ArticlesAdapter.NextPageEvent());
        fetchPage();
    }

    private void fetchPage() {
        // With no board chosen (-1) and board selection disabled, nothing is requested, so no load
        // listener call follows.
        if (boardId == -1 && !GlinkSdk.isBoardSelectable()) {
            return;
        }

        // Paging params are prepared when absent before they go into the request.
        if (paging.getNextPageParams() == null) {
            paging.initNext();
        }

        if (TextUtils.isEmpty(searchKeyword)) {
            String url;
            // Board id 0 asks for the whole lounge's posts and any other id for that board's, e.g.
            // lounge L with board 7 gives "/lounges/L/boards/7/posts".
            if (boardId == 0) {
                Logger.getInstance().setBoardNo(0);
                url = "/lounges/" + GlinkSdk.getSettings().getLoungeId() + "/posts";
            } else {
                Logger.getInstance().setBoardNo(boardId);
                url = "/lounges/" + GlinkSdk.getSettings().getLoungeId() + "/boards" + "/" + boardId + "/posts";
            }

            request = MootRequests.requestPosts(
                    url,
                    paging.getNextPageParams(),
                    response -> {
                        // Only the first response after a reset replaces the rows, so the old rows
                        // stay on screen until then; later pages append.
                        if (firstPage) {
                            clear();
                        }
                        paging = response.paging;
                        firstPage = false;
                        lastPage = !response.paging.hasNextPage();
                        addAll(toItems(response));
                        onPageLoaded(response, null);
                    },
                    error -> onPageLoaded(null, error));
        } else {
            // Search runs across the whole lounge whatever boardId holds, and its response is
            // handled exactly like a board page.
            request = MootRequests.searchPosts(
                    "/lounges/" + GlinkSdk.getSettings().getLoungeId() + "/searchByKeywords",
                    searchKeyword,
                    paging.getNextPageParams(),
                    response -> {
                        if (firstPage) {
                            clear();
                        }
                        paging = response.paging;
                        firstPage = false;
                        lastPage = !response.paging.hasNextPage();
                        addAll(toItems(response));
                        onPageLoaded(response, null);
                    },
                    error -> onPageLoaded(null, error));
        }
    }

    private void onPageLoaded(MootResponses.MootBoardPostsResponse response, PlugError error) {
        // Posted on success and on failure alike.
        BusProvider.post(new ArticlesFragmentView.PageLoadedEvent());

        if (loadListener != null) {
            loadListener.onLoaded(response, error);
        }

        // A failed page is asked for again when the same end is reached again.
        if (error != null) {
            lastRequestedEnd = 0;
        }
        // Cleared last, after the listener has run, so only from now on can loadNextPage start
        // another fetch.
        request = null;
    }

    private List<ListItem> toItems(MootResponses.MootBoardPostsResponse response) {
        List<ListItem> res = new ArrayList<>();
        // The empty row shows only for an empty response while the list end sits inside the first
        // page; after reaching row 60, lastItemIndex is 59 and an empty page adds nothing.
        if (response.data.size() == 0 && lastItemIndex < PAGE_SIZE) {
            res.add(new ListItem(TYPE_EMPTY, null));
        } else {
            for (Post post : response.data) {
                res.add(new ListItem(TYPE_POST, post));
            }
        }
        return res;
    }

    public void addMessageItem(String message) {
        add(new MessageItem(TYPE_MESSAGE, message));
    }

    public Menu getMenu() {
        return menu;
    }


    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        int type = getItemViewType(position);

        switch (type) {
            case TYPE_POST: {
                // ListView only hands back views of the same type, so a reused view already has
                // this layout and holder.
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_articles_article_moot, parent, false);
                }

                ArticleViewHolder vh = (ArticleViewHolder) convertView.getTag();
                if (vh == null) {
                    vh = new ArticleViewHolder(convertView);
                    convertView.setTag(vh);
                }
                vh.bind(getContext(), getItem(position).post, searchKeyword);
                // Padding is recomputed on each bind because a recycled view may have been the
                // last row before.
                updateItemPadding(position, convertView);
                break;
            }

            case TYPE_NOTICE: {
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_articles_notice, parent, false);
                }

                NoticeViewHolder vh = (NoticeViewHolder) convertView.getTag();
                if (vh == null) {
                    vh = new NoticeViewHolder(convertView);
                    convertView.setTag(vh);
                }
                vh.bind(getContext(), getItem(position).post);
                break;
            }

            case TYPE_EMPTY: {
                // Any non-null keyword, even an empty one set through setSearch, picks the search
                // variant.
                if (searchKeyword != null) {
                    convertView = createEmptySearchView(parent, convertView);
                } else {
                    convertView = createEmptyView(parent, convertView);
                }
                break;
            }
            case TYPE_MESSAGE: {
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(com.naver.glink.android.sdk.R.layout.item_profile_articles_empty, parent, false);
                    // The padding is applied only when the row is inflated; recycled rows keep it.
                    int paddingY = GlinkSdk.isTablet() ? DisplayUtil.dpToPx(80F) : DisplayUtil.dpToPx(40F);
                    convertView.setPadding(0, paddingY, 0, paddingY);
                }

                ListItem item = getItem(position);
                TextView tv = (TextView) convertView.findViewById(R.id.tv_no_article_error);
                // A row of this type that isn't a MessageItem shows no text.
                tv.setText(item instanceof MessageItem ? ((MessageItem) item).message : "");
                break;
            }
            default:
                throw new IllegalStateException("지원하지 않는 view type 입니다.");
        }

        return convertView;
    }

    private View createEmptyView(@NonNull ViewGroup parent, View convertView) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_profile_articles_empty, parent, false);
            int paddingY = GlinkSdk.isTablet() ? DisplayUtil.dpToPx(80F) : DisplayUtil.dpToPx(40F);
            convertView.setPadding(0, paddingY, 0, paddingY);
        }
        TextView textView = (TextView) convertView.findViewById(R.id.tv_no_article_error);
        textView.setText(R.string.article_empty);
        return convertView;
    }

    private View createEmptySearchView(@NonNull ViewGroup parent, View convertView) {
        if (convertView == null) {
            // The keyword is logged once per inflated view, not on every bind.
            Logger.getInstance().log(MootArticlesAdapter.this.getClass().getSimpleName()
                    + ": " + searchKeyword);
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_empty, parent, false);
            int paddingY = GlinkSdk.isTablet() ? DisplayUtil.dpToPx(80F) : DisplayUtil.dpToPx(40F);
            convertView.setPadding(0, paddingY, 0, paddingY);
        }
        ImageView imageView = (ImageView) convertView.findViewById(R.id.empty_image);
        imageView.setImageResource(R.drawable.cf_icon_error_info);
        TextView textView = (TextView) convertView.findViewById(R.id.empty_message);
        textView.setText(R.string.empty_search_articles_message);
        return convertView;
    }

    private void updateItemPadding(int position, View convertView) {
        // Only the last row gets 5dp of bottom padding; every other row is reset to 0.
        final int bottomPadding = position == getCount() - 1 ? DisplayUtil.dpToPx(5F) : 0;
        convertView.setPadding(convertView.getPaddingLeft(), convertView.getPaddingTop(), convertView.getPaddingLeft(), bottomPadding);
    }

    public void setLoadListener(OnLoadListener listener) {
        loadListener = listener;
    }

    private ListItem findItemByPostNo(int postNo) {
        // Linear scan that returns the first row whose post number matches; rows without a post
        // are skipped, and null means no match.
        for (int i = 0; i < getCount(); i++) {
            ListItem item = getItem(i);
            if (item != null && item.post != null) {
                if (item.post.getPostNo() == postNo) {
                    return item;
                }
            }
        }
        return null;
    }

    void setScrollListener(AbsListView.OnScrollListener listener) {
        this.scrollListener = listener;
    }

    @Subscribe
    public void onArticleDeleted(ArticleEvents.ArticleDeletedEvent event) {
        ListItem item = findItemByPostNo(event.articleId);
        if (item == null) {
            return;
        }
        // Removes the row so the deleted post disappears without a reload.
        remove(item);
        notifyDataSetChanged();
    }

    @Subscribe
    public void onPostWritten(MootWriteFragmentView.PostWrittenEvent event) {
        // Reloads from page one when the post went to the board shown, or when the lounge-wide
        // list (0) is shown.
        if (boardId == event.boardNo || boardId == 0) {
            switchBoard(boardId);
        }
    }

    @Subscribe
    public void onCommentInputResult(CommentInputPresenter.SubmitEvent event) {
        // Failed or unanswered submits change nothing.
        if (event.response == null || !event.response.success) {
            return;
        }

        ListItem item = findItemByPostNo(event.comment.articleId);
        if (item == null) {
            return;
        }

        // Only redraws the rows; the post data itself isn't updated here.
        notifyDataSetChanged();
    }

    @Subscribe
    public void onCommentChanged(CommentRequests.CommentChangedEvent event) {
        ListItem item = findItemByPostNo(event.articleId);
        if (item == null) {
            return;
        }

        // Same redraw as for a submitted comment, done only when the post is in the list.
        notifyDataSetChanged();
    }

    public enum SORT_BY {
        NEWEST(0), ACC(1);
        final int type;

        SORT_BY(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    public interface OnLoadListener {

        /**
         * Called once per finished fetch with either a response or an error, the other being null.
         */
        void onLoaded(MootResponses.MootBoardPostsResponse response, PlugError error);
    }
}
