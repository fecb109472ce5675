/*
 * Pages a menu's articles into an ArrayAdapter. load starts over at page 1, and scrolling near the
 * end calls loadNextPage. requestPage keeps at most one call in the field request, which also
 * serves as the busy flag. On success, page and lastPage advance, and page 1 replaces the rows.
 * Either outcome goes to the OnLoadListener. Bus events reload the list after a write to the same
 * menu and drop the row of a deleted article.
 */
package com.naver.plug.cafe.ui.articles;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.naver.glink.android.sdk.R;
import com.naver.plug.cafe.api.Responses;
import com.naver.plug.cafe.api.requests.ArticleRequests;
import com.naver.plug.cafe.ui.article.ArticleEvents;
import com.naver.plug.cafe.ui.write.WriteFragmentView;
import com.naver.plug.cafe.util.bus.BusProvider;
import com.naver.plug.core.api.PlugError;
import com.naver.plug.core.api.request.Request;
import com.naver.plug.core.api.request.RequestListener;
import com.squareup.otto.Subscribe;

/**
 * The articles of one menu, page by page: the next page is requested when the list is scrolled
 * near its end. Registered on the bus by its fragment, so written and deleted articles show.
 */
public class ArticlesAdapter extends ArrayAdapter<ArticlesAdapter.ArticleItem> {
    /** Rows left below the visible ones when the next page is requested. */
    private static final int PREFETCH_THRESHOLD = 5;

    /**
     * Gets the page number with either the response (error null) or the error (response null).
     */
    public interface OnLoadListener {
        void onLoaded(int page, Responses.ArticlesResponse response, PlugError error);
    }

    public static class ArticleItem {
        public final Responses.Article article;

        ArticleItem(Responses.Article article) {
            this.article = article;
        }
    }

    /**
     * Posted when the next page is requested by scrolling.
     */
    public static class NextPageEvent {
    }

    private OnLoadListener loadListener;
    /**
     * The call in flight, or null when idle; loadNextPage skips while it is set, and load cancels
     * it.
     */
    private Request<Responses.ArticlesResponse> request;
    private int menuId;
    /**
     * The last page received; it is 0 until the first success and is set only when a page arrives.
     */
    private int page;
    /**
     * Taken from the last response; while true, scrolling asks for no more pages until a page-1
     * reload reads a new value.
     */
    private boolean lastPage;

    public ArticlesAdapter(Context context) {
        super(context, 0);
    }

    public void setLoadListener(OnLoadListener loadListener) {
        this.loadListener = loadListener;
    }

    public void attachTo(ListView listView) {
        listView.setAdapter(this);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: with 20 rows and 10 visible from row 6, 6+10=16 >= 20-5=15, so the next
                // page is asked for. getCount() > 0 keeps an empty list from triggering it before
                // the first page, and loadNextPage drops the repeated calls onScroll makes.
                if (getCount() > 0 && firstVisibleItem + visibleItemCount >= totalItemCount - PREFETCH_THRESHOLD) {
                    loadNextPage();
                }
            }
        });
    }

    /**
     * Loads the first page of the menu again; the rows are replaced when it arrives. showProgress
     * shows the loading indicator (a pull to refresh has its own spinner).
     */
    public void load(int menuId, boolean showProgress) {
        // A reload wins over any page in flight: the old call is cancelled and menuId is switched
        // before page 1 is asked for.
        if (request != null) {
            request.cancel();
        }
        this.menuId = menuId;
        requestPage(1, showProgress);
    }

    void loadNextPage() {
        // One request at a time, and none past the last page.
        if (request != null || lastPage) {
            return;
        }
        // NextPageEvent is posted only for pages asked for by scrolling, never for load.
        BusProvider.post(new NextPageEvent());
        requestPage(page + 1, false);
    }

    private void requestPage(final int newPage, boolean showProgress) {
        final Request<Responses.ArticlesResponse> current = ArticleRequests.list(menuId, newPage);
        // request is set before execute, so loadNextPage sees the adapter as busy for the whole
        // round trip.
        request = current;
        current.showProgress(showProgress).execute(getContext(), new RequestListener<Responses.ArticlesResponse>() {
            @Override
            public void onSuccess(@NonNull Responses.ArticlesResponse response) {
                // Clearing request first lets the next scroll ask for page newPage + 1.
                request = null;
                // Rows are cleared only when page 1 arrives, so a reload keeps the old rows on
                // screen until then.
                if (newPage == 1) {
                    clear();
                }
                addPage(response);
                // page moves only on success, so a page that failed is asked for again by the next
                // scroll.
                page = newPage;
                lastPage = response.lastPage;
                if (loadListener != null) {
                    loadListener.onLoaded(newPage, response, null);
                }
            }

            @Override
            public void onFailure(@NonNull PlugError error) {
                // A failure leaves page, lastPage and the rows unchanged.
                request = null;
                if (loadListener != null) {
                    loadListener.onLoaded(newPage, null, error);
                }
            }
        });
    }

    private void addPage(Responses.ArticlesResponse response) {
        // A page without a list adds no rows but still counts as received, since page and lastPage
        // are updated after this.
        if (response.articleList == null) {
            return;
        }
        for (Responses.Article article : response.articleList) {
            add(new ArticleItem(article));
        }
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // A recycled convertView is filled again, so every row field must be set here each time.
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.item_articles_article, parent, false);
        }
        // The info line fills article_list_info with the writer, the date as yyyy.MM.dd, the
        // comment count and the like count.
        Responses.Article article = getItem(position).article;
        ((TextView) view.findViewById(R.id.article_subject)).setText(article.subject);
        ((TextView) view.findViewById(R.id.article_info)).setText(getContext().getString(R.string.article_list_info,
                article.writerName, DateFormat.format("yyyy.MM.dd", article.writeDate),
                article.commentCount, article.likeCount));
        return view;
    }

    @Subscribe
    public void onArticleWritten(WriteFragmentView.WriteEvent event) {
        // Writes to other menus are ignored; a write to this menu reloads from page 1 without the
        // progress indicator.
        if (event.menuId == menuId) {
            load(menuId, false);
        }
    }

    @Subscribe
    public void onArticleDeleted(ArticleEvents.ArticleDeletedEvent event) {
        // Scans for the first row with the deleted id and removes it; returning at once avoids
        // reading indices shifted by remove, and nothing changes when the article isn't loaded.
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).article.articleId == event.articleId) {
                remove(getItem(i));
                return;
            }
        }
    }
}
