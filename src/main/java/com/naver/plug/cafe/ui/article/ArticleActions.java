/*
 * Lets the writer edit or delete an article through server requests. edit fetches the article and
 * opens the write screen on the "write" tab with its menu, id, subject and content. delete first
 * shows a confirm dialog that calls delete again with confirmed true. It then sends the request
 * and, on success, closes the article view and announces the id over the bus. Failures in either
 * action are shown as a long toast.
 */
package com.naver.plug.cafe.ui.article;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.naver.glink.android.sdk.R;
import com.naver.plug.cafe.api.models.ArticleInfo;
import com.naver.plug.cafe.api.requests.ArticleRequests;
import com.naver.plug.cafe.ui.AlertDialogFragmentView;
import com.naver.plug.cafe.ui.tabs.TabManager;
import com.naver.plug.cafe.ui.write.WriteFragmentView;
import com.naver.plug.cafe.util.bus.BusProvider;
import com.naver.plug.core.api.PlugError;
import com.naver.plug.core.api.Response;
import com.naver.plug.core.api.request.RequestListener;

/**
 * The writer's actions on an article: edit and delete.
 */
class ArticleActions {

    /**
     * Opens the write screen filled with the article as it is now on the server.
     */
    static void edit(final Context context, int articleId) {
        // A progress indicator is shown during the load; if the load fails nothing opens.
        ArticleRequests.loadArticle(articleId)
                .showProgress(true)
                .execute(context, new RequestListener<ArticleInfo>() {
                    @Override
                    public void onSuccess(@NonNull ArticleInfo article) {
                        TabManager.open(WriteFragmentView.newInstance(context, article.menuId, article.articleId,
                                article.subject, article.content), "write");
                    }

                    @Override
                    public void onFailure(@NonNull PlugError error) {
                        Toast.makeText(context, error.errorMessage, Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Asks first unless confirmed; after the delete it posts ArticleDeletedEvent and closes the
     * article.
     */
    static void delete(final Context context, final ArticleFragmentView fragment, final int articleId,
                       boolean confirmed) {
        if (!confirmed) {
            AlertDialogFragmentView.newTwoButtonBuilder(context, context.getString(R.string.article_delete_confirm_message))
                    .setListener(new AlertDialogFragmentView.AlertDialogListener() {
                        @Override
                        public void onPositive(DialogInterface dialog, int which) {
                            // Calling again with confirmed true skips this branch and goes
                            // straight to the request.
                            delete(context, fragment, articleId, true);
                        }
                    }).show();
            return;
        }

        // Only the network check is requested here; no progress indicator is shown during the
        // delete.
        ArticleRequests.delete(articleId)
                .checkNetworkConnected(true)
                .execute(context, new RequestListener<Response>() {
                    @Override
                    public void onSuccess(@NonNull Response response) {
                        // This view is closed first; the event then carries the deleted id so
                        // other screens can react to it.
                        fragment.close();
                        BusProvider.post(new ArticleEvents.ArticleDeletedEvent(articleId));
                    }

                    @Override
                    public void onFailure(@NonNull PlugError error) {
                        Toast.makeText(context, error.errorMessage, Toast.LENGTH_LONG).show();
                    }
                });
    }
}
