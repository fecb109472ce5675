/*
 * Shows a dialog with one or more messages, an optional title and a single confirm button, built
 * through the nested Builder. The Builder collects the title and messages, then calls the private
 * constructor, which packs them and the default confirm text into the argument bundle.
 * onViewCreated sizes the dialog to the screen, and bindViews reads the bundle back to add one
 * TextView per non-empty message. The listener hears the positive click and, through onDismiss,
 * the dismissal.
 */
package com.naver.plug.cafe.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.plug.cafe.ui.parent.plugfragment.DialogFragmentView;
import com.naver.plug.cafe.util.SafeClickListener;
import com.naver.plug.cafe.util.DisplayUtil;
import com.naver.plug.cafe.util.Logger;

@SuppressLint("ViewConstructor")
public class PermissionDialogFragmentView extends DialogFragmentView {

    /**
     * May be null, in which case clicks and dismissals are simply not reported.
     */
    private AlertDialogFragmentView.AlertDialogListener listener;

    /**
     * Private, so instances come from the Builder; the bundle keys must match the strings
     * bindViews reads back.
     */
    private PermissionDialogFragmentView(Context context, String title, String[] messages,
                                        String positiveName,
                                        AlertDialogFragmentView.AlertDialogListener listener) {
        super(context);

        Bundle bundle = new Bundle();
        bundle.putStringArray("com.naver.glink.ARG_MESSAGE", messages);
        bundle.putString("com.naver.glink.ARG_TITLE", title);
        bundle.putString("com.naver.glink.ARG_POSITIVE_NAME", positiveName);
        setArguments(bundle);

        setAlertDialogListener(listener);
    }

    /**
     * These messages become the Builder's starting array; setMessages replaces it rather than
     * appending.
     */
    public static PermissionDialogFragmentView.Builder builder(Context context, String... message) {
        return new PermissionDialogFragmentView.Builder(context, message);
    }

    public void setAlertDialogListener(AlertDialogFragmentView.AlertDialogListener listener) {
        this.listener = listener;
    }

    @SuppressLint("InflateParams")
    @Override
    public View createView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.alert_permission_dialog, null, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Logger.getInstance().log(getClass().getSimpleName() + ": Hi");

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Point screenSize = new Point();
        // If the window service is unavailable, screenSize stays 0x0 and the width computed below
        // is 0.
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            display.getSize(screenSize);
        }

        // Half the screen width in landscape and 80% otherwise, truncated to int; for example, a
        // 1080-pixel-wide portrait screen gives 864.
        int maxDialogWidth = (int) (GlinkSdk.isLandscape() ?  screenSize.x * 0.5 : screenSize.x * 0.8);
        View dialogLayout = view.findViewById(R.id.dialog_layout);
        dialogLayout.getLayoutParams().width = maxDialogWidth;

        setCanceledOnTouchOutside(true, dialogLayout);

        bindViews(view);
    }

    /**
     * A null or empty title hides the title row, and a null or empty positive name hides the
     * confirm button.
     */
    protected void bindViews(View view) {

        String[] messages = getArguments().getStringArray("com.naver.glink.ARG_MESSAGE");
        String title = getArguments().getString("com.naver.glink.ARG_TITLE");
        String positiveName = getArguments().getString("com.naver.glink.ARG_POSITIVE_NAME");

        final ViewGroup messageLayout = (ViewGroup) view.findViewById(R.id.dialog_message_layout);
        TextView confirmButton = (TextView) view.findViewById(R.id.dialog_confirm);

        View titleLayout = view.findViewById(R.id.dialog_title_layout);
        TextView titleText = (TextView) view.findViewById(R.id.dialog_title_text);

        if (!TextUtils.isEmpty(title)) {
            titleLayout.setVisibility(View.VISIBLE);
            titleText.setText(title);
        } else {
            titleLayout.setVisibility(View.GONE);
        }

        // A null array adds nothing, and null or empty entries are skipped; for example, {"A", "",
        // "B"} yields two message views in that order.
        if(messages != null) {
            for (String message:messages) {
                if (!TextUtils.isEmpty(message)) {
                    TextView messageView = createMessageView();
                    setMessageText(messageView, message);
                    messageLayout.addView(messageView);
                }
            }
        }

        if (!TextUtils.isEmpty(positiveName)) {
            confirmButton.setText(positiveName);
            confirmButton.setVisibility(View.VISIBLE);
            confirmButton.setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                    // The listener receives BUTTON_POSITIVE before dismiss() is called.
                    if (listener != null) {
                        listener.onClick(PermissionDialogFragmentView.this, DialogInterface.BUTTON_POSITIVE);
                    }
                    dismiss();
                }
            });
        } else {
            confirmButton.setVisibility(View.GONE);
        }
    }

    /**
     * Margins are 20dp left, 15dp top and right, and 5dp bottom. Text size is set in pixels
     * converted from 15dp, so the user's font scale does not change it.
     */
    private TextView createMessageView() {
        final TextView view = new TextView(getContext());
        final LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(DisplayUtil.dpToPx(20f), DisplayUtil.dpToPx(15f), DisplayUtil.dpToPx(15f), DisplayUtil.dpToPx(5f));
        view.setLayoutParams(params);
        view.setTextColor(getResources().getColor(R.color.black1));
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtil.dpToPx(15f));

        return view;
    }

    // Line breaks in the message are kept when it is rendered as HTML
    private void setMessageText(TextView messageView, String message) {
        // Any other HTML in the message is also interpreted by Html.fromHtml; for example,
        // "<b>x</b>" shows x in bold.
        messageView.setText(Html.fromHtml(message.replaceAll("\n", "<br>")));
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if(listener != null) {
            listener.onDismissed(dialog);
        }
    }

    /**
     * Takes the context and listener from the alert builder base but keeps its own title and
     * message array.
     */
    public static class Builder extends AlertDialogFragmentView.DialogBuilder {

        protected String title;
        protected String[] messages;

        private Builder(Context context, String... messages) {
            super(context);
            this.messages = messages;
        }

        public PermissionDialogFragmentView.Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public PermissionDialogFragmentView.Builder setMessages(String... messages) {
            this.messages = messages;
            return this;
        }

        /**
         * Routes the base single entry point to setMessages, so it also replaces the whole array.
         */
        @Override
        public AlertDialogFragmentView.DialogBuilder setMessage(String... array) {
            return setMessages(array);
        }

        /**
         * The confirm text is always the default from AlertDialogFragmentView, since this Builder
         * has no setter for it.
         */
        public PermissionDialogFragmentView createDialog() {
            return new PermissionDialogFragmentView(context, title, messages, AlertDialogFragmentView.defaultConfirmText(), listener);
        }

        @Override
        public DialogFragmentView build() {
            return createDialog();
        }
    }

}
