/*
 * Shows one article with its comment list, or, when built with a parent comment, that comment's
 * reply list. newInstance packs the article flags and an optional parent comment into arguments,
 * and onCreate unpacks them. onViewCreated wires the list, input and buttons, then refresh starts
 * a chain: cafe info, then applyArticleResponse, then the article request, then the comments or
 * replies. articleInfo, commentRequest and pendingComments are shared across these asynchronous
 * callbacks. Actions that need login are parked in a LoggedInListener and resumed after the same
 * reload. The @Subscribe methods keep this view in step with comment, like, write and login
 * events.
 */
package com.naver.plug.cafe.ui.article;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.google.gson.GsonBuilder;
import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.plug.cafe.api.Responses.CafeInfoResponse;
import com.naver.plug.cafe.api.Responses.ReportResponse;
import com.naver.plug.cafe.api.models.ArticleInfo;
import com.naver.plug.cafe.api.requests.ApiRequests;
import com.naver.plug.cafe.api.requests.ArticleRequests;
import com.naver.plug.cafe.api.requests.CommentRequests;
import com.naver.plug.cafe.api.requests.CommentRequests.CommentList;
import com.naver.plug.cafe.api.requests.CommentRequests.CommentList.CommentCount;
import com.naver.plug.cafe.api.requests.CommentRequests.CommentList.CommentItem;
import com.naver.plug.cafe.api.requests.CommentRequests.CommentList.Page;
import com.naver.plug.cafe.api.requests.CommentRequests.CommentWriteResponse;
import com.naver.plug.cafe.api.requests.LikeApi.LikeEvent;
import com.naver.plug.cafe.api.requests.LikeApi.LikeRequest;
import com.naver.plug.cafe.login.LoginHelper;
import com.naver.plug.cafe.model.Comment;
import com.naver.plug.cafe.ui.AlertDialogFragmentView;
import com.naver.plug.cafe.ui.input.CommentInputPresenter;
import com.naver.plug.cafe.ui.input.CommentInputPresenter.SubmitEvent;
import com.naver.plug.cafe.ui.input.TextInputFragmentView;
import com.naver.plug.cafe.ui.parent.PlugListFragmentView;
import com.naver.plug.cafe.ui.parent.plugfragment.PlugStateRegistry;
import com.naver.plug.cafe.ui.parent.plugfragment.PlugStateRegistry.PlugStateListener;
import com.naver.plug.cafe.ui.tabs.TabManager;
import com.naver.plug.cafe.ui.write.WriteFragmentView;
import com.naver.plug.cafe.util.Logger;
import com.naver.plug.cafe.util.MenuUtils;
import com.naver.plug.core.api.PlugError;
import com.naver.plug.core.api.Response;
import com.naver.plug.core.api.request.Request;
import com.naver.plug.core.api.request.RequestListener;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.List;

public class ArticleFragmentView extends PlugListFragmentView {
    /**
     * Argument keys written by newInstance and read back in onCreate; only the article id and the
     * edit flag are always written, and the article flags only when an ArticleInfo was given.
     */
    private static final String ARG_ARTICLE_ID = "com.naver.glink.ARG_ARTICLE_ID";
    private static final String ARG_IS_LIKEABLE = "com.naver.glink.ARG_IS_LIKEABLE";
    private static final String ARG_IS_COMMENT_WRITABLE = "com.naver.glink.ARG_IS_COMMENT_WRITABLE";
    private static final String ARG_COMMENT_AUTH_DESC = "com.naver.glink.ARG_COMMENT_AUTH_DESC";
    private static final String ARG_CAFE_MEMBER_LEVEL = "com.naver.glink.ARG_CAFE_MEMBER_LEVEL";
    private static final String ARG_PARENT_COMMENT_JSON = "com.naver.glink.ARG_PARENT_COMMENT_JSON";
    private static final String ARG_SHOW_COMMENT_EDIT = "com.naver.glink.ARG_SHOW_COMMENT_EDIT";

    /**
     * Identifies the article; every request uses it, and the comment, update and like event
     * handlers ignore events for any other id.
     */
    int articleId;
    /**
     * A non-null value makes this a reply view (isReply); it is restored from JSON in onCreate.
     */
    private CommentList.CommentItem parentComment;
    /**
     * Stays null until the article request succeeds. While it is null, isLikeable(),
     * isCommentWriteBlocked() and getCafeMemberLevel() fall back to the bundle copies below, and
     * startCommentInput will not open the input in a top-level view.
     */
    ArticleInfo articleInfo;
    /**
     * Bundle copies of the article flags. A reply view never loads the article in
     * applyArticleResponse, so these are the values its getters return there.
     */
    private boolean isLikeable;
    private boolean isCommentWritable;
    private String commentAuthDesc;
    private int cafeMemberLevel;
    /**
     * One-shot request to open the comment input; onResume clears it before acting so the input
     * opens only once.
     */
    private boolean showCommentEdit;
    /**
     * Kept so onPause can unregister the same instance that onResume registered.
     */
    private PlugStateListener plugStateListener;
    /**
     * The in-flight comment or reply request. While it is non-null, executeCommentRequest ignores
     * new requests; every outcome clears it, and a reload cancels it.
     */
    private Request<CommentList> commentRequest;

    private ArticleAdapter adapter;
    View backButton;
    View commentWriteButton;
    private TextInputFragmentView commentInputView;
    private CommentInputPresenter commentInputPresenter;
    private SwipeRefreshLayout swipeRefresh;

    public ArticleFragmentView(Context context) {
        super(context);
    }

    public static ArticleFragmentView newInstance(Context context, int articleId,
                            ArticleInfo articleInfo, CommentItem parentComment, boolean showCommentEdit) {

        // The view is created first, and its arguments are attached to it before it is returned.
        ArticleFragmentView fragment = new ArticleFragmentView(context);

        Bundle args = new Bundle();
        args.putInt(ARG_ARTICLE_ID, articleId);
        // Without an ArticleInfo these keys stay absent, so onCreate falls back to false, false,
        // "" and -1.
        if (articleInfo != null) {
            args.putBoolean(ARG_IS_LIKEABLE, articleInfo.isLikeable);
            args.putBoolean(ARG_IS_COMMENT_WRITABLE, articleInfo.isCommentWritable);
            args.putString(ARG_COMMENT_AUTH_DESC, articleInfo.commentAuthDesc);
            args.putInt(ARG_CAFE_MEMBER_LEVEL, articleInfo.cafeMemberLevel);
        }
        if (parentComment != null) {
            // The parent comment is stored as a JSON string because onCreate rebuilds it with
            // Gson.
            args.putString(ARG_PARENT_COMMENT_JSON, parentComment.toJsonString());
        }
        args.putBoolean(ARG_SHOW_COMMENT_EDIT, showCommentEdit);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Builds a top-level article view with no preloaded flags and no automatic comment input.
     */
    public static ArticleFragmentView newInstance(Context context, int articleId) {
        return newInstance(context, articleId, null, null, false);
    }


    /**
     * Maps a member level to a badge: 999 shows pl_icon_pfmaster, 99 shows pl_icon_pfstaff, and
     * any other value, including the -1 default, hides the image.
     */
    public static void setStaffIconResource(ImageView staffImageView, int cafeMemberLevel) {
        switch (cafeMemberLevel) {
            case 999:
                staffImageView.setImageResource(R.drawable.pl_icon_pfmaster);
                staffImageView.setVisibility(View.VISIBLE);
                break;
            case 99:
                staffImageView.setImageResource(R.drawable.pl_icon_pfstaff);
                staffImageView.setVisibility(View.VISIBLE);
                break;
            default:
                staffImageView.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments every field keeps its Java default, so articleId stays 0 and
        // parentComment stays null.
        Bundle args = getArguments();
        if (args != null) {
            articleId = args.getInt(ARG_ARTICLE_ID);
            String commentJson = args.getString(ARG_PARENT_COMMENT_JSON);
            if (commentJson != null) {
                // Rebuilds the parent comment from the JSON that newInstance wrote; its presence
                // is what turns this into a reply view.
                parentComment = new GsonBuilder().create()
                        .fromJson(commentJson, CommentItem.class);
            }
            isLikeable = args.getBoolean(ARG_IS_LIKEABLE, false);
            isCommentWritable = args.getBoolean(ARG_IS_COMMENT_WRITABLE, false);
            commentAuthDesc = args.getString(ARG_COMMENT_AUTH_DESC, "");
            // -1 when the key is absent; setStaffIconResource hides the badge for it.
            cafeMemberLevel = args.getInt(ARG_CAFE_MEMBER_LEVEL, -1);
            showCommentEdit = args.getBoolean(ARG_SHOW_COMMENT_EDIT, false);
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View createView(LayoutInflater inflater) {
        // Inflated with no parent; the host attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_article, null, false);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Logger.getInstance().info(getClass().getSimpleName() + ": Hi");
        super.onViewCreated(view, savedInstanceState);

        // A top-level view and a reply view get different background colours, and the adapter is
        // told which mode it is in.
        view.setBackgroundColor(ContextCompat.getColor(getContext(), isTopLevel() ? R.color.white1 : R.color.white2));
        adapter = new ArticleAdapter(getContext(), this, isTopLevel());
        setListAdapter(adapter);

        // a short touch on the list closes the comment input
        getListView().setOnTouchListener(new View.OnTouchListener() {
            private float downX, downY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downX = event.getX();
                    downY = event.getY();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (commentInputView != null
                            && commentInputView.isAttachedToWindow()
                            && (Math.abs(downX - event.getX()) < 5f
                                && Math.abs(downY - event.getY()) < 5f)) {
                        hideCommentInput();
                    }
                }
                // Returning false leaves the event to the list, so scrolling and item clicks still
                // work.
                return false;
            }
        });

        // When a row goes to the scrap heap, its tag is recycled if it implements
        // ArticleAdapter.Recyclable. Exceptions are only logged so that recycling never breaks
        // scrolling.
        getListView().setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                try {
                    recycleView(view);
                } catch (Exception e) {
                    Log.d(getClass().getSimpleName(), "exception:", e);
                }
            }

            private void recycleView(View view) {
                if (view != null && view.getTag() instanceof ArticleAdapter.Recyclable) {
                    ((ArticleAdapter.Recyclable) view.getTag()).recycle();
                }
            }
        });

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeColors(GlinkSdk.getTheme().primaryColor);
        // Pull-to-refresh closes the input and reloads without a progress dialog, since the swipe
        // spinner is already showing.
        swipeRefresh.setOnRefreshListener(() -> {
            hideCommentInput();
            loadArticle(false);
        });

        backButton = view.findViewById(R.id.back);
        // The back button clears the whole tab history rather than popping one step.
        backButton.setOnClickListener(v -> TabManager.clearHistory());
        commentWriteButton = view.findViewById(R.id.comment_write);
        GlinkSdk.getTheme().applyIcon(commentWriteButton, R.drawable.cf_btn_flcomment);
        commentWriteButton.setOnClickListener(
                v -> startCommentInput(Comment.newComment(-1, articleId, getParentCommentNo(), null, null)));

        commentInputView = TextInputFragmentView.create(getContext());
        // The From tag travels with SubmitEvent, and onCommentSubmitted uses it to tell which list
        // the comment was typed in.
        commentInputPresenter = new CommentInputPresenter(commentInputView,
                isTopLevel() ? CommentInputPresenter.From.ARTICLE : CommentInputPresenter.From.REPLIES);

        // Starts the first load with a progress indicator.
        refresh();
    }

    @Override
    public void onResume() {
        super.onResume();

        backButton.setVisibility(View.VISIBLE);
        // A reply view never shows the write button.
        commentWriteButton.setVisibility(isReply() ? View.GONE : View.VISIBLE);

        PlugStateRegistry registry = PlugStateRegistry.getInstance();
        // When the input opens, the back and write buttons are hidden; when it closes, they come
        // back, except that the write button stays hidden in a reply view.
        plugStateListener = () -> {
            boolean inputShown = TextInputFragmentView.isInputShown(registry);
            backButton.setVisibility(inputShown ? View.GONE : View.VISIBLE);
            commentWriteButton.setVisibility(!isReply() && !inputShown ? View.VISIBLE : View.GONE);
        };
        registry.register(plugStateListener);

        // The flag is cleared before startCommentInput runs, so a later resume does not reopen the
        // input.
        if (showCommentEdit) {
            showCommentEdit = false;
            startCommentInput(Comment.newComment(-1, articleId, getParentCommentNo(), null, null));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the input and stops listening, so a paused view does not react to state changes.
        hideCommentInput();
        PlugStateRegistry.getInstance().unregister(plugStateListener);
    }

    final boolean isReply() {
        return parentComment != null;
    }

    private boolean isTopLevel() {
        return !isReply();
    }

    private boolean isLikeable() {
        // Prefers loaded article data and falls back to the bundle value.
        return articleInfo == null ? isLikeable : articleInfo.isLikeable;
    }

    private boolean isCommentWriteBlocked() {
        return articleInfo == null ? !isCommentWritable : !articleInfo.isCommentWritable;
    }

    private int getCafeMemberLevel() {
        return articleInfo == null ? cafeMemberLevel : articleInfo.cafeMemberLevel;
    }

    int getParentCommentNo() {
        // Returns -1 for a top-level view; this value goes into Comment.newComment and
        // loadReplies.
        return parentComment == null ? -1 : parentComment.commentNo;
    }

    @Override
    public void refresh() {
        loadArticle(true);
    }

    private void loadArticle(final boolean showProgress) {
        // Cafe info is fetched first, and only its success continues into applyArticleResponse
        // with reload=true. On failure the error is shown and the swipe spinner is stopped.
        ApiRequests.loadCafeInfo(getContext(), new RequestListener<Response>() {
            @Override
            public void onSuccess(@NonNull Response response) {
                applyArticleResponse((CafeInfoResponse) response, isReply(), true, showProgress, null);
            }

            @Override
            public void onFailure(@NonNull PlugError error) {
                showError(error);
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    /**
     * Has three branches. A reply view loads the parent's replies. A top-level view without an
     * article, or on reload, fetches the article and re-enters itself with reload=false, which
     * then fills the adapter and loads comments. Trace for refresh: (reply=false, reload=true)
     * requests the article, then (false, false) reaches the else branch.
     */
    private void applyArticleResponse(CafeInfoResponse response,
                                      boolean reply, boolean reload, boolean showProgress, final Runnable done) {
        // A reload cancels any in-flight comment request so that the lock in executeCommentRequest
        // cannot block the fresh load.
        if (reload && commentRequest != null) {
            commentRequest.cancel();
            commentRequest = null;
        }

        if (reply) {
            adapter.setParentComment(parentComment);
            // The replies page stored in the parent comment chooses which page of replies is
            // fetched first.
            loadReplies(parentComment.getRepliesPage());
        } else if (articleInfo == null || reload) {
            final CafeInfoResponse cafeInfo = response;
            ArticleRequests.loadArticle(articleId)
                    .showProgress(showProgress)
                    .execute(getContext(), new RequestListener<ArticleInfo>() {
                        @Override
                        public void onSuccess(@NonNull ArticleInfo response) {
                            // The adapter is signalled before articleInfo is replaced; the
                            // re-entry below then applies the new data.
                            onContentLoaded();
                            articleInfo = response;
                            // done and the cafe info are passed through, so a deferred login
                            // action runs only after the article has arrived.
                            applyArticleResponse(cafeInfo, false, false, false, done);
                        }

                        @Override
                        public void onFailure(@NonNull PlugError error) {
                            showError(error);
                            swipeRefresh.setRefreshing(false);
                        }
                    });
            // Returns so done is not run and the spinner keeps going until the article has
            // arrived or failed.
            return;
        } else {
            adapter.setArticleInfo(articleInfo, response);
            // Passes page -1 to CommentRequests.loadComments for the initial comment load.
            loadComments(-1);
        }

        // done runs right after the comment request is issued, not after it returns; the swipe
        // spinner stops at the same point.
        if (done != null) {
            done.run();
        }
        swipeRefresh.setRefreshing(false);
    }

    @Subscribe
    public void onArticleWritten(WriteFragmentView.WriteEvent event) {
        refresh();
    }

    private void loadComments(int page) {
        executeCommentRequest(CommentRequests.loadComments(articleId, page));
    }

    private void loadReplies(int page) {
        executeCommentRequest(CommentRequests.loadReplies(articleId, getParentCommentNo(), page));
    }

    /**
     * Only one comment request runs at a time. A call made while one is in flight is dropped, not
     * queued, so loadPageAt during a load has no effect.
     */
    private void executeCommentRequest(Request<CommentList> request) {
        if (commentRequest != null) {
            return;
        }
        commentRequest = request;
        commentRequest.execute(getContext(), new RequestListener<CommentList>() {
            @Override
            public void onSuccess(@NonNull CommentList response) {
                // An unsuccessful or empty response releases the lock and leaves the adapter
                // unchanged.
                if (!response.success || response.result == null) {
                    commentRequest = null;
                    return;
                }

                Page result = response.result;
                // Reply pages can come back short; a page with fewer than PAGE_SIZE items that is not
                // the last one is held in pendingComments while the previous page is requested, so the
                // list is filled from two pages.
                if (isReply() && !result.isLastPage() && result.commentList.size() < CommentRequests.PAGE_SIZE) {
                    pendingComments = response.result.commentList;
                    commentRequest = null;
                    // The lock must be released before this call, or executeCommentRequest would
                    // drop the request.
                    loadReplies(response.result.pageModel.prevPage);
                    return;
                }

                if (pendingComments != null) {
                    // The held items are added after the earlier page's items, so the combined
                    // list runs from the earlier page to the later one.
                    result.commentList.addAll(pendingComments);
                    pendingComments = null;
                }

                adapter.setComments(result);
                commentRequest = null;
            }

            @Override
            public void onFailure(@NonNull PlugError error) {
                // A failure only releases the lock; the list keeps what it showed before.
                commentRequest = null;
            }
        });
    }

    /**
     * Holds a short reply page between the two requests in executeCommentRequest; it is cleared
     * once it has been merged.
     */
    private List<CommentItem> pendingComments;

    /**
     * Checks run in order: article loaded (top-level only), then login, then write permission, and
     * only then does the presenter open. A missing login parks the comment in a LoggedInListener,
     * which calls back here after login.
     */
    private void startCommentInput(Comment comment) {
        if (isTopLevel() && articleInfo == null) {
            return; // don't write article comment before article data loaded.
        }

        if (!LoginHelper.getInstance().isLogin(getContext())) {
            LoginHelper.getInstance()
                    .builder(getContext(), LoggedInListener.forComment(this, comment))
                    .setMessage(getResources().getString(R.string.need_login), null)
                    .show();
            return;
        }

        if (isCommentWriteBlocked()) {
            // A top-level view reads the server's permission text from articleInfo; a reply view
            // uses the bundle copy. An empty text falls back to the generic permission error
            // string.
            String authDesc = isTopLevel() ? articleInfo.commentAuthDesc : commentAuthDesc;
            authDesc = TextUtils.isEmpty(authDesc) ?
                    getString(R.string.comment_write_permission_error) : authDesc;
            AlertDialogFragmentView.newOneButtonBuilder(getContext(), authDesc).show();
            return;
        }

        commentInputPresenter.startInput(comment, getCafeMemberLevel());
    }

    public void hideCommentInput() {
        // Hides the input only when it is visible; hideCommentInput is called from many paths.
        if (commentInputView.getVisibility() == View.VISIBLE) {
            commentInputView.hide();
        }
    }

    public void openCommentAt(int position, boolean isMemo) {
        // Positions that hold no comment return null and are ignored.
        CommentItem comment = adapter.getComment(position);
        if (comment != null) {
            openComment(comment, isMemo);
        }
    }

    public void openComment(CommentItem comment, boolean isMemo) {
        // In a reply view, tapping the parent starts a plain reply. Tapping another reply starts a
        // reply prefilled with that reply's user id and name.
        if (isReply()) {
            if (comment.commentNo == getParentCommentNo()) {
                startCommentInput(Comment.newComment(-1, articleId, getParentCommentNo(), null, null));
            } else {
                startCommentInput(Comment.newComment(-1, articleId, getParentCommentNo(),
                        comment.userIdNo, comment.userName));
            }
        } else {
            // A top-level memo tap is refused with the permission message only for a logged-in
            // user who is blocked from writing. Anyone else is sent to the comment tab.
            if (isMemo && isCommentWriteBlocked() && LoginHelper.getInstance().isLogin(getContext())) {
                String authDesc = TextUtils.isEmpty(articleInfo.commentAuthDesc) ?
                        getString(R.string.comment_write_permission_error) : articleInfo.commentAuthDesc;
                AlertDialogFragmentView.newOneButtonBuilder(getContext(), authDesc).show();
            } else {
                hideCommentInput();
                TabManager.openComment(articleId, articleInfo, comment, isMemo);
            }
        }
    }

    /**
     * A top-level view passes index as the comment page, while a reply view uses page.
     */
    void loadPageAt(int index, int page) {
        hideCommentInput();

        if (isTopLevel()) {
            loadComments(index);
        } else {
            loadReplies(page);
        }
    }

    public void showMoreMenu(View anchor, CommentItem comment) {
        hideCommentInput();

        // Edit goes to startReply and delete goes to confirmDelete; returning true marks the item
        // as handled.
        PopupMenu menu = MenuUtils.showPopupMenu(anchor, R.menu.article_more_actions, item -> {
            if (item.getItemId() == R.id.contents_edit) {
                startReply(comment);
            } else if (item.getItemId() == R.id.contents_delete) {
                confirmDelete(comment);
            }
            return true;
        });
        // Report is always hidden in the comment menu.
        menu.getMenu().findItem(R.id.contents_report).setVisible(false);
    }

    private void startReply(CommentItem item) {
        // The item's commentNo becomes the Comment id, so onCommentSubmitted takes the update
        // path; the existing text is prefilled.
        Comment reply = Comment.newComment(item.commentNo, articleId,
                getParentCommentNo(), item.userIdNo, item.userName);
        reply.content = item.getContent();
        startCommentInput(reply);
    }

    @Subscribe
    public void onCommentSubmitted(SubmitEvent event) {
        // A null response means the submit failed, so nothing changes.
        if (event.response == null) {
            return; // failed
        }

        if (event.comment.articleId != articleId) {
            return; // skip event from out of fragment
        }

        // Any id other than -1 is an edit: the row is replaced in place, and no row is added or
        // update posted.
        if (event.comment.id != -1) {
            // update
            adapter.updateComment(event.response.result.comment);
            return;
        }

        // Only the list whose input produced the comment appends it. The scroll to the last row is
        // delayed by 100 ms so it runs after the current handling ends.
        boolean isSameList = (isTopLevel() && event.from == CommentInputPresenter.From.ARTICLE)
                || (isReply() && event.from == CommentInputPresenter.From.REPLIES);
        if (isSameList) {
            adapter.addComment(event.response);
            getListView().postDelayed(() -> getListView().setSelection(getListView().getCount() - 1), 100);
        }

        // In a reply view this also informs the top-level article view; in a top-level view it
        // does nothing.
        handleCommentWritten(event.response);
    }

    private void handleCommentWritten(CommentWriteResponse response) {
        if (isReply()) {
            // Uses the written comment when it is a reply, otherwise the parent returned with the
            // result, so the top-level row for the thread is refreshed.
            CommentItem comment = response.result.comment.isReply() ?
                    response.result.comment : response.result.parent;
            adapter.updateComment(comment);

            // Carries the thread comment, the full reply list and the new count through the event
            // bus to onCommentUpdate.
            CommentUpdate update = new CommentUpdate();
            update.articleId = articleId;
            update.comment = comment;
            update.comments = adapter.getComments();
            update.count = response.result.count;
            postEvent(update);
        }
    }

    @Subscribe
    public void onCommentUpdate(CommentUpdate update) {
        // Only a top-level view of the same article applies updates, so reply views ignore their
        // own posts.
        if (isTopLevel() && update.articleId == articleId) {
            adapter.applyUpdate(update);
        }
    }

    private void confirmDelete(final CommentItem comment) {
        hideCommentInput();

        AlertDialogFragmentView.newTwoButtonBuilder(getContext(), getString(R.string.delete_confirm_message))
                .setListener(new AlertDialogFragmentView.AlertDialogListener() {
                    @Override
                    public void onPositive(DialogInterface dialog, int which) {
                        // The delete runs only after the positive button. On success the row is
                        // removed and the change is propagated like a write; an unsuccessful
                        // response shows its error message in a toast.
                        CommentRequests.deleteComment(articleId, comment)
                        .checkNetworkConnected(true)
                        .execute(getContext(), new RequestListener<CommentWriteResponse>() {
                            @Override
                            public void onSuccess(@NonNull CommentWriteResponse response) {
                                if (response.success) {
                                    adapter.removeComment(response);
                                    handleCommentWritten(response);
                                } else {
                                    Toast.makeText(getContext(), response.getErrorMessage(), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                }).show();
    }

    @Subscribe
    public void onLoginStateChanged(GlinkSdk.LoginStateEvent event) {
        // Login changes can alter permissions and per-user row state, so the input closes and the
        // visible rows are redrawn.
        hideCommentInput();
        refreshVisibleItems();
    }

    public void showArticleMenu(View anchor) {
        hideCommentInput();
        PopupMenu menu = MenuUtils.showPopupMenu(anchor, R.menu.article_more_actions, item -> {
            if (item.getItemId() == R.id.contents_edit) {
                ArticleActions.edit(getContext(), articleInfo.articleId);
            } else if (item.getItemId() == R.id.contents_delete) {
                ArticleActions.delete(getContext(), this, articleInfo.articleId, false);
            } else if (item.getItemId() == R.id.contents_report) {
                reportArticle(false);
            }
            return true;
        });
        // The writer sees edit and delete; anyone else sees only report.
        if (articleInfo.isWriter) {
            menu.getMenu().findItem(R.id.contents_report).setVisible(false);
        } else {
            menu.getMenu().findItem(R.id.contents_edit).setVisible(false);
            menu.getMenu().findItem(R.id.contents_delete).setVisible(false);
        }
    }

    public void refreshArticleInfo() {
        // Delegates the reload to articleInfo itself.
        articleInfo.reload();
    }

    public void openLikeList() {
        adapter.showLikeList(getContext(), articleId);
    }

    public void openTab(int tabId) {
        // Clears the history before opening, so the new tab starts with a fresh stack.
        TabManager.clearHistory();
        TabManager.openTab(tabId, true, false);
    }

    public void openReplies(CommentItem item) {
        adapter.openReplies(getContext(), item, articleId);
    }

    /**
     * Has three stages. Without login, the report is parked in a LoggedInListener. Without
     * confirmation, a dialog is shown and calls back with true. With both, the request is sent.
     */
    void reportArticle(boolean alreadyConfirmed) {
        if (!LoginHelper.getInstance().isLogin(getContext())) {
            LoginHelper.getInstance()
                    .builder(getContext(), LoggedInListener.forReport(this))
                    .setMessage(getString(R.string.need_login), null)
                    .show();
            return;
        }

        if (!alreadyConfirmed) {
            AlertDialogFragmentView.newTwoButtonBuilder(getContext(), getString(R.string.article_report_alert_message))
                    .setListener(new AlertDialogFragmentView.AlertDialogListener() {
                        @Override
                        public void onPositive(DialogInterface dialog, int which) {
                            reportArticle(true);
                        }
                    }).show();
            return;
        }

        ArticleRequests.report(articleId)
                .checkNetworkConnected(true)
                .execute(getContext(), new RequestListener<ReportResponse>() {
                    @Override
                    public void onSuccess(@NonNull ReportResponse response) {
                        if (response.success) {
                            // A success shows a completion toast, and a failure shows the server's
                            // error message.
                            Toast.makeText(getContext(), getString(R.string.article_report_completed), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(@NonNull PlugError error) {
                        Toast.makeText(getContext(), error.errorMessage, Toast.LENGTH_LONG).show();
                    }
                });
    }

    public void openProfile(String userId, boolean isWriter) {
        hideCommentInput();

        // The input is closed before the login check, so it is gone even if the login prompt
        // appears.
        openProfileAfterLogin(userId, isWriter);
    }

    final void openProfileAfterLogin(String userId, boolean isWriter) {
        // Without login, the profile target is parked in a LoggedInListener, which calls back here
        // after login.
        if (!LoginHelper.getInstance().isLogin(getContext())) {
            LoginHelper.getInstance()
                    .builder(getContext(), LoggedInListener.forProfile(this, userId, isWriter))
                    .setMessage(getString(R.string.need_login), null)
                    .show();
            return;
        }

        TabManager.openProfile(userId, isWriter);
    }

    /**
     * Resumes one action after login. After selects the action, and each factory fills only the
     * fields that action needs. The view is held weakly so a pending login prompt does not keep it
     * alive.
     */
    static class LoggedInListener implements Glink.OnLoggedInListener {
        final After after;
        final WeakReference<ArticleFragmentView> fragment;
        final Comment comment;
        final String userId;
        final boolean isWriter;

        private LoggedInListener(After after, ArticleFragmentView fragment,
                                 Comment comment, String userId, boolean isWriter) {
            this.after = after;
            this.fragment = new WeakReference<>(fragment);
            this.comment = comment;
            this.userId = userId;
            this.isWriter = isWriter;
        }

        private static LoggedInListener forLike(ArticleFragmentView fragment) {
            return new LoggedInListener(After.LIKE, fragment, null, null, false);
        }

        private static LoggedInListener forComment(ArticleFragmentView fragment, Comment comment) {
            return new LoggedInListener(After.COMMENT, fragment, comment, null, false);
        }

        private static LoggedInListener forProfile(ArticleFragmentView fragment, String userId, boolean isWriter) {
            return new LoggedInListener(After.PROFILE, fragment, null, userId, isWriter);
        }

        private static LoggedInListener forReport(ArticleFragmentView fragment) {
            return new LoggedInListener(After.REPORT, fragment, null, null, false);
        }

        /**
         * No session or a failed login drops the pending action. On success, cafe info and the
         * article (in a reply view, its replies) are reloaded (reload=true) before the action runs, so it sees article data
         * fetched after login.
         */
        @Override
        public void onLoggedIn(boolean ok) {
            if (GlinkSdk.getSession() == null) {
                return;
            }
            if (!ok) {
                return;
            }
            // The view may already be gone when login finishes; the action is then dropped.
            final ArticleFragmentView view = fragment.get();
            if (view == null) {
                return;
            }

            // A cafe info failure has an empty handler, so the pending action is dropped.
            ApiRequests.loadCafeInfo(GlinkSdk.getSession(), new RequestListener<Response>() {
                @Override
                public void onSuccess(@NonNull Response response) {
                    // reload=true cancels any comment request and refetches the data. The action
                    // runs as the done callback, after the article has arrived in a top-level view
                    // or at once in a reply view.
                    view.applyArticleResponse(((CafeInfoResponse) response), view.isReply(), true, true, () -> {
                        // resume the action that required login
                        ArticleFragmentView target = fragment.get();
                        if (target == null) {
                            return;
                        }
                        switch (after) {
                            case COMMENT:
                                target.startCommentInput(comment);
                                break;
                            case LIKE:
                                // false so a like resumed after sign-in never turns into an
                                // unlike.
                                target.likeArticle(false);
                                break;
                            case PROFILE:
                                target.openProfileAfterLogin(userId, isWriter);
                                break;
                            case REPORT:
                                // false so the confirmation dialog is shown again before the
                                // report is sent.
                                target.reportArticle(false);
                                break;
                            default:
                                break;
                        }
                    });
                }

                @Override
                public void onFailure(@NonNull PlugError error) {

                }
            });
        }

        enum After {
            COMMENT, LIKE, PROFILE, REPORT
        }
    }

    /**
     * toggle: a tap, which unlikes an article the reader already likes; a like resumed after
     * sign-in only likes.
     */
    final void likeArticle(boolean toggle) {
        // Without login, the like is parked in a LoggedInListener, which resumes it with
        // toggle=false.
        if (!LoginHelper.getInstance().isLogin(getContext())) {
            LoginHelper.getInstance()
                    .builder(getContext(), LoggedInListener.forLike(this))
                    .setMessage(getString(R.string.need_login), null)
                    .show();
            return;
        }

        // A like that is not allowed shows the server's likeAuthDesc, or the generic
        // no-permissions text when that is empty.
        if (!isLikeable()) {
            String message = TextUtils.isEmpty(articleInfo.likeAuthDesc) ?
                    getString(R.string.no_permissions) : articleInfo.likeAuthDesc;
            AlertDialogFragmentView.newOneButtonBuilder(getContext(), message).show();
            return;
        }

        // A tap on an article that is already liked turns into an unlike; otherwise a like request
        // is sent. The result arrives as a LikeEvent.
        if (toggle && articleInfo.liked) {
            unlikeArticle();
            return;
        }
        new LikeRequest(articleId).like(getContext());
    }

    public void onLikeClicked() {
        // The input is closed before the like flow, which may show a login or permission dialog.
        hideCommentInput();
        likeArticle(true);
    }

    @Subscribe
    public void onLikeChanged(LikeEvent event) {
        // Only like changes for this article reach the adapter.
        if (event.articleId == articleId) {
            adapter.updateLike(event);
        }
    }

    /**
     * Event payload posted by a reply view in handleCommentWritten and applied by the top-level
     * view of the same article in onCommentUpdate.
     */
    static class CommentUpdate {
        int articleId;
        CommentItem comment;
        List<CommentItem> comments;
        CommentCount count;
    }

    private void unlikeArticle() {
        new LikeRequest(articleId).unlike(getContext());
    }

    private void refreshVisibleItems() {
        // Returns early while the adapter is null, since it is only created in onViewCreated and a
        // login event can arrive before then.
        if (adapter == null) {
            return;
        }

        adapter.refreshVisible(getListView(),
                getListView().getFirstVisiblePosition(), getListView().getLastVisiblePosition());
    }
}
