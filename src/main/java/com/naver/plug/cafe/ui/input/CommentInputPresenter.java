/*
 * startInput must run before sending, because it stores the comment that submit later fills with
 * the typed text. On success the input is cleared and hidden, and the stored comment is dropped.
 * On failure the input stays open with its text, and a toast shows the error. The From value goes
 * into every SubmitEvent, so subscribers can tell ARTICLE inputs from REPLIES inputs.
 */
package com.naver.plug.cafe.ui.input;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.Toast;

import com.naver.glink.android.sdk.R;
import com.naver.plug.cafe.api.requests.CommentRequests;
import com.naver.plug.cafe.api.requests.CommentRequests.CommentWriteResponse;
import com.naver.plug.cafe.model.Comment;
import com.naver.plug.cafe.ui.article.ArticleFragmentView;
import com.naver.plug.cafe.util.bus.BusProvider;
import com.naver.plug.core.api.PlugError;
import com.naver.plug.core.api.request.Request;
import com.naver.plug.core.api.request.RequestListener;

/**
 * Writes a comment (id -1) or edits one through the text input, then posts SubmitEvent: with the
 * server's answer, or with a null response when it failed.
 */
public class CommentInputPresenter {

    public enum From {
        ARTICLE, REPLIES
    }

    private final TextInputFragmentView view;
    private final From from;
    /**
     * The comment being written or edited; null before startInput and after a successful send.
     */
    private Comment comment;

    public CommentInputPresenter(TextInputFragmentView view, From from) {
        this.view = view;
        this.from = from;
        // The view's send button calls submit with the raw, untrimmed text.
        view.setOnSendListener(this::submit);
    }

    /**
     * Opens the input for the comment: filled with its text when it is edited, and with the name
     * of the user it answers as the hint. memberLevel is the writer's level (staff icon).
     */
    public void startInput(Comment comment, int memberLevel) {
        this.comment = comment;
        // The comment's content is shown as is, so a new comment with no content opens an empty
        // input.
        view.getEditText().setText(comment.content);
        view.getEditText().setHint(TextUtils.isEmpty(comment.userName)
                ? view.getContext().getString(R.string.comment_input_hint)
                : view.getContext().getString(R.string.comment_reply_hint, comment.userName));
        ArticleFragmentView.setStaffIconResource(view.getStaffIcon(), memberLevel);
        view.show();
    }

    void submit(String text) {
        // With no started input there is nothing to send, so the tap is ignored.
        if (comment == null) {
            return;
        }
        // The comment is captured so the callbacks report this one even if startInput replaces the
        // field meanwhile; its content is overwritten with the trimmed text before the call.
        final Comment submitted = comment;
        submitted.content = text.trim();
        // id -1 marks a comment not yet on the server, so it is written; any other id is edited.
        Request<CommentWriteResponse> request = submitted.id == -1
                ? CommentRequests.write(submitted) : CommentRequests.edit(submitted);
        request.checkNetworkConnected(true).execute(view.getContext(), new RequestListener<CommentWriteResponse>() {
            @Override
            public void onSuccess(@NonNull CommentWriteResponse response) {
                view.getEditText().setText(null);
                view.hide();
                // Dropping the comment makes further taps of send do nothing until the next
                // startInput.
                comment = null;
                BusProvider.post(new SubmitEvent(response, submitted, from));
            }

            @Override
            public void onFailure(@NonNull PlugError error) {
                Toast.makeText(view.getContext(), error.errorMessage, Toast.LENGTH_LONG).show();
                BusProvider.post(new SubmitEvent(null, submitted, from));
            }
        });
    }

    /**
     * A submitted comment; response is null when the write failed.
     */
    public static class SubmitEvent {
        public final CommentWriteResponse response;
        public final Comment comment;
        public final From from;

        public SubmitEvent(CommentWriteResponse response, Comment comment, From from) {
            this.response = response;
            this.comment = comment;
            this.from = from;
        }
    }
}
