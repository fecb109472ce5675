/*
 * Shows a confirm/cancel alert built through one-button or two-button builders. The builders pack
 * the message and button labels into the fragment's argument bundle and attach an
 * AlertDialogListener. When the view is created, the dialog width is set from the screen width,
 * and bindDialogContent shows or hides the message and each button depending on whether its text
 * is empty. A button click first reports the button to the listener, then marks actionTaken and
 * dismisses. With a listener set, onDismiss reports a cancel only when no button was pressed and
 * then calls onDismissed, so each listener runs onFinished at most once.
 */
package com.naver.plug.cafe.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.plug.cafe.ui.parent.plugfragment.DialogFragmentView;
import com.naver.plug.cafe.util.Logger;
import com.naver.plug.cafe.util.SafeClickListener;

import java.util.Arrays;

/**
 * 사용자에게 확인/취소를 받는 Alert 다이얼로그
 */
public class AlertDialogFragmentView extends DialogFragmentView {

    /**
     * B is the concrete builder type itself, so setListener can return it and calls chain without
     * casts. The unchecked cast in setListener holds only because each subclass passes its own
     * class as B.
     */
    public static abstract class DialogBuilder<B extends DialogBuilder<B, T>, T extends DialogFragmentView> {
        /**
         * Package-private so the subclasses' create methods can hand it to the dialog constructor;
         * null means no callbacks.
         */
        AlertDialogListener listener;
        protected Context context;

        DialogBuilder(Context context) {
            this.context = context;
        }

        public abstract B setMessage(String... message);

        public abstract T build();

        public final void show() {
            build().show(null);
        }

        public final B setListener(AlertDialogListener listener) {
            this.listener = listener;
            return (B) this;
        }
    }

    /**
     * create fills any label that was never set with the shared confirm or cancel string, so both
     * buttons show by default. An empty label is kept as empty, and bindDialogContent then hides
     * that button; for example, setNegativeName("") gives a one-button dialog.
     */
    public static class TwoButtonBuilder extends DialogBuilder<TwoButtonBuilder, AlertDialogFragmentView> {

        protected String message;
        protected String positiveName;
        protected String negativeName;

        private TwoButtonBuilder(Context context, String message) {
            super(context);
            this.message = message;
        }

        @Override
        public TwoButtonBuilder setMessage(String... message) {
            this.message = AlertDialogFragmentView.joinMessages(message);
            return this;
        }

        public TwoButtonBuilder setPositiveName(String positiveName) {
            this.positiveName = positiveName;
            return this;
        }

        public TwoButtonBuilder setNegativeName(String negativeName) {
            this.negativeName = negativeName;
            return this;
        }

        public AlertDialogFragmentView create() {
            return new AlertDialogFragmentView(context, message,
                    positiveName == null ? defaultConfirmText() : positiveName,
                    negativeName == null ? defaultCancelText() : negativeName,
                    listener);
        }

        @Override
        public AlertDialogFragmentView build() {
            return create();
        }
    }

    /**
     * Passes null as the cancel label, so bindDialogContent hides the cancel button and only
     * confirm remains.
     */
    public static class OneButtonBuilder extends DialogBuilder<OneButtonBuilder, AlertDialogFragmentView> {

        protected String message;

        private OneButtonBuilder(Context context, String message) {
            super(context);
            this.message = message;
        }

        @Override
        public OneButtonBuilder setMessage(String... message) {
            this.message = AlertDialogFragmentView.joinMessages(message);
            return this;
        }

        public AlertDialogFragmentView create() {
            return new AlertDialogFragmentView(context, message, defaultConfirmText(), null, listener);
        }

        @Override
        public AlertDialogFragmentView build() {
            return create();
        }
    }

    /**
     * 확인/취소 이벤트를 받기 위한 리스너
     */
    public static abstract class AlertDialogListener implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {

        /**
         * Chained listeners form a list through this field. onClick, onCancel and onDismissed each
         * forward to the next listener before this one acts, so the inner listener hears those
         * events first.
         */
        private AlertDialogListener nextListener;

        public AlertDialogListener() {

        }

        /**
         * Chain two listeners together.
         * @param listener Chained listener
         */
        public AlertDialogListener(AlertDialogListener listener) {
            this.nextListener = listener;
        }

        /**
         * Dispatches to onPositive or onNegative by button id, so any other which value only
         * triggers the finish step. finished is set before onFinished runs, so the base onFinished
         * returns at once; the chained listener has already finished through its own onClick.
         */
        public void onClick(DialogInterface dialog, int which) {
            if (nextListener != null) {
                nextListener.onClick(dialog, which);
            }
            if (which == DialogInterface.BUTTON_POSITIVE) {
                onPositive(dialog, which);
            }
            if (which == DialogInterface.BUTTON_NEGATIVE) {
                onNegative(dialog, which);
            }
            if (!finished) {
                finished = true;
                onFinished(dialog);
            }
        }

        // The chained listener gets its onPositive/onNegative from its own onClick, called above.
        public void onPositive(DialogInterface dialog, int which) {
        }

        public void onNegative(DialogInterface dialog, int which) {
        }

        /**
         * Only forwards the event; finishing happens in onDismissed, which the dialog's onDismiss
         * calls right after onCancel.
         */
        public void onCancel(DialogInterface dialog) {
            if (nextListener != null) {
                nextListener.onCancel(dialog);
            }
        }

        /**
         * After a button click, finished is already true, so onFinished is not called a second
         * time; after a dismissal without a button, this is where onFinished runs.
         */
        public void onDismissed(DialogInterface dialog) {
            if (nextListener != null) {
                nextListener.onDismissed(dialog);
            }
            if (!finished) {
                finished = true;
                onFinished(dialog);
            }
        }

        /**
         * One-shot per listener object: once set it stays true, so reusing the same listener for a
         * second dialog never calls onFinished again.
         */
        private boolean finished = false;

        /**
         * When called directly, forwards to the chained listener and marks this one finished; a
         * second call does nothing. Overrides in subclasses are reached once, from onClick or
         * onDismissed.
         */
        public void onFinished(DialogInterface dialog) {
            if (finished) {
                return;
            }
            if (nextListener != null) {
                nextListener.onFinished(dialog);
            }
            finished = true;
        }
    }

    protected static String defaultConfirmText() {
        return GlinkSdk.getString(R.string.confirm);
    }

    private static String defaultCancelText() {
        return GlinkSdk.getString(R.string.cancel);
    }

    /**
     * null gives "", and a single element is returned as it is. Anything else goes through
     * Arrays.toString: {"a","b"} becomes "[a, b]", and an empty array, as from setMessage() with
     * no arguments, becomes "[]", which is then shown as the message.
     */
    protected static String joinMessages(String[] message) {
        if (message == null) {
            return "";
        }
        if (message.length == 1) {
            return message[0];
        }
        return Arrays.toString(message);
    }

    public static TwoButtonBuilder newTwoButtonBuilder(Context context, String message) {
        return new TwoButtonBuilder(context, message);
    }

    public static OneButtonBuilder newOneButtonBuilder(Context context, String message) {
        return new OneButtonBuilder(context, message);
    }

    /**
     * Sets no argument bundle; only the private constructor stores the message and button texts
     * that bindDialogContent reads.
     */
    public AlertDialogFragmentView(Context context) {
        super(context);
    }

    /**
     * Labels go into the argument bundle under the ARG_ keys, where bindDialogContent reads them
     * back; a null negativeName hides the cancel button.
     */
    private AlertDialogFragmentView(Context context, String message, String positiveName, String negativeName, AlertDialogListener listener) {
        super(context);

        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_POSITIVE_NAME, positiveName);
        args.putString(ARG_NEGATIVE_NAME, negativeName);

        setArguments(args);
        setAlertDialogListener(listener);
    }

    private static final String ARG_MESSAGE = "com.naver.glink.ARG_MESSAGE";
    private static final String ARG_POSITIVE_NAME = "com.naver.glink.ARG_POSITIVE_NAME";
    private static final String ARG_NEGATIVE_NAME = "com.naver.glink.ARG_NEGATIVE_NAME";

    protected AlertDialogListener alertDialogListener;
    /**
     * Set by either button before dismissing, so onDismiss can tell a button press from a
     * dismissal without one.
     */
    private boolean actionTaken;

    /**
     * 다이얼로그 클릭 이벤트 리스너 설정
     */
    public void setAlertDialogListener(AlertDialogListener clickListener) {
        this.alertDialogListener = clickListener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @SuppressLint("InflateParams")
    @Override
    public View createView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.alert_dialog, null, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Logger.getInstance().log(getClass().getSimpleName() + ": Hi");
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        if(wm != null) {
            wm.getDefaultDisplay().getSize(size);
        }
        // The width is half the screen width in landscape and 80% in portrait: a 1080-pixel-wide
        // portrait screen gives 864, and a 1920-pixel landscape screen gives 960. If no
        // WindowManager is found, size stays 0 by 0 and the width becomes 0.
        int width = (int)(GlinkSdk.isLandscape() ? size.x * 0.5 : size.x * 0.8);

        View root = view.findViewById(R.id.dialog_layout);
        root.getLayoutParams().width = width;
        setCanceledOnTouchOutside(true, root);

        bindDialogContent(view);
    }

    /**
     * 다이얼로그 내 View 초기화
     */
    protected void bindDialogContent(View view) {
        // A null or empty text, checked with TextUtils.isEmpty, hides the matching view with GONE
        // instead of showing it blank.
        String message = getArguments().getString(ARG_MESSAGE);
        String positiveText = getArguments().getString(ARG_POSITIVE_NAME);
        String negativeText = getArguments().getString(ARG_NEGATIVE_NAME);

        // 텍스트 설정
        TextView messageText = (TextView) view.findViewById(R.id.dialog_message);
        TextView confirmButton = (TextView) view.findViewById(R.id.dialog_confirm);
        TextView cancelButton = (TextView) view.findViewById(R.id.dialog_cancel);
        // Message
        if (!TextUtils.isEmpty(message)) {
            messageText.setText(message);
            messageText.setVisibility(View.VISIBLE);
        } else {
            messageText.setVisibility(View.GONE);
        }
        // Positive Button
        if (!TextUtils.isEmpty(positiveText)) {
            confirmButton.setText(positiveText);
            confirmButton.setVisibility(View.VISIBLE);
            // The listener hears the click before actionTaken is set and dismiss runs, so by the
            // time onDismiss calls onDismissed, the listener's finished flag is already set.
            confirmButton.setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                    if (alertDialogListener != null) {
                        alertDialogListener.onClick(AlertDialogFragmentView.this, DialogInterface.BUTTON_POSITIVE);
                    }
                    actionTaken = true;
                    dismiss();
                }
            });
        } else {
            confirmButton.setVisibility(View.GONE);
        }
        // Negative Button
        if (!TextUtils.isEmpty(negativeText)) {
            cancelButton.setText(negativeText);
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                    if (alertDialogListener != null) {
                        alertDialogListener.onClick(AlertDialogFragmentView.this, DialogInterface.BUTTON_NEGATIVE);
                    }
                    actionTaken = true;
                    dismiss();
                }
            });
        } else {
            cancelButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Reaching here with actionTaken false means the dialog closed without a button, so the
        // listener gets onCancel and then onDismissed, which runs onFinished.
        if (!actionTaken && alertDialogListener != null) {
            alertDialogListener.onCancel(dialog);
        }
        if (alertDialogListener != null) {
            alertDialogListener.onDismissed(dialog);
        }
    }
}
