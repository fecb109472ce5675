/*
 * Drives the two-button alert dialog through a live test host and checks which listener callbacks
 * fire, in what order, and whether the dialog leaves the top of the host. Each check opens a fresh
 * dialog through show, which clears the shared calls log, so every assertion sees only the events
 * of one dialog. Taps are replayed as raw down and up events, so the dialog's own touch handling
 * decides whether a touch is inside or outside.
 */
package com.naver.plug.cafe.ui.parent.plugfragment;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.naver.glink.android.sdk.R;
import com.naver.plug.TestHost;
import com.naver.plug.cafe.ui.AlertDialogFragmentView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogFragmentViewTest {
    /**
     * Shared log of callback names, cleared by show, so it only ever holds the events of the
     * latest dialog.
     */
    private final List<String> calls = new ArrayList<>();
    private TestHost host;

    @Before
    public void start() {
        host = TestHost.start(false);
    }

    @After
    public void stop() {
        host.stop();
    }

    private AlertDialogFragmentView show() {
        return show(false);
    }

    /** chained: the recording listener is chained behind another one. */
    private AlertDialogFragmentView show(boolean chained) {
        calls.clear();
        AlertDialogFragmentView.AlertDialogListener recorder = new AlertDialogFragmentView.AlertDialogListener() {
            @Override
            public void onPositive(DialogInterface dialog, int which) {
                calls.add("positive");
            }

            @Override
            public void onNegative(DialogInterface dialog, int which) {
                calls.add("negative");
            }

            @Override
            public void onCancel(DialogInterface dialog) {
                calls.add("cancel");
            }

            @Override
            public void onDismissed(DialogInterface dialog) {
                calls.add("dismissed");
                // Logs before delegating to the base onDismissed, so anything the base
                // implementation triggers from there appears after "dismissed" in the log.
                super.onDismissed(dialog);
            }

            @Override
            public void onFinished(DialogInterface dialog) {
                calls.add("finished");
            }
        };
        // With chained, the dialog gets an empty anonymous subclass built around the recorder, so
        // events reach the recorder only through that wrapper; the test expects each one still to
        // arrive exactly once.
        AlertDialogFragmentView.newTwoButtonBuilder(host.activity, "Leave?")
                .setListener(chained ? new AlertDialogFragmentView.AlertDialogListener(recorder) { } : recorder)
                .show();
        // Lets queued main-thread work run so the dialog is on screen before host.top() is read.
        host.idle();
        return (AlertDialogFragmentView) host.top();
    }

    private static String text(View dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void touch(View view, float x, float y) {
        // A down at time 0 and an up at time 10 at the same point, so the view sees one short tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void buttonsCallTheListenerInOrderAndDismiss() {
        AlertDialogFragmentView dialog = show();
        assertEquals("Leave?", text(dialog, R.id.dialog_message));
        assertEquals("OK", text(dialog, R.id.dialog_confirm));
        assertEquals("Cancel", text(dialog, R.id.dialog_cancel));
        dialog.findViewById(R.id.dialog_confirm).performClick();
        // A button reports its own callback, then finished, then dismissed, and the dialog is no
        // longer on top.
        assertEquals(asList("positive", "finished", "dismissed"), calls);
        assertNotSame(dialog, host.top());

        show().findViewById(R.id.dialog_cancel).performClick();
        assertEquals(asList("negative", "finished", "dismissed"), calls);

        // a chained listener hears each button once
        show(true).findViewById(R.id.dialog_confirm).performClick();
        assertEquals(asList("positive", "finished", "dismissed"), calls);
        show(true).findViewById(R.id.dialog_cancel).performClick();
        assertEquals(asList("negative", "finished", "dismissed"), calls);
    }

    @Test
    public void touchOutsideTheDialogCancelsIt() {
        AlertDialogFragmentView dialog = show();
        View box = dialog.findViewById(R.id.dialog_layout);
        // The inner box must already be laid out; with zero width, the centre tap below would not
        // prove that inside touches are ignored.
        assertTrue(box.getWidth() > 0);
        touch(dialog, dialog.getWidth() / 2f, dialog.getHeight() / 2f);
        assertSame(dialog, host.top());
        assertTrue(calls.isEmpty());

        touch(dialog, 1, 1);
        // Cancelling from outside orders the events differently from the buttons: dismissed comes
        // before finished.
        assertEquals(asList("cancel", "dismissed", "finished"), calls);
        assertNotSame(dialog, host.top());
    }
}
