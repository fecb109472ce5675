/*
 * startActivityForResult finds the Activity behind the given context and makes sure a
 * ResultFragment is attached to it under FRAGMENT_TAG. It then starts the request through that
 * fragment. The platform returns the answer to the fragment's onActivityResult, which passes it to
 * the static onActivityResult and on to the bus. Every request shares the one fragment, so
 * subscribers must pick out their own results by requestCode.
 */
package com.naver.plug.cafe.ui.parent.plugfragment.activityresult;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.naver.plug.cafe.ui.parent.plugfragment.PlugFragmentManager;
import com.naver.plug.cafe.util.bus.BusProvider;

/**
 * Starts an Activity for a result from the host Activity and posts each result on the bus as a
 * {@link Result}. A small fragment without a view, added to the host Activity, receives the
 * results, so the host has nothing to forward.
 */
public final class ActivityResultHelper {
    /**
     * One ResultFragment per Activity; it is found again by this tag and reused.
     */
    private static final String FRAGMENT_TAG = "com.naver.glink.ACTIVITY_RESULT";

    private ActivityResultHelper() {
    }

    public static class Result {
        public final int requestCode;
        public final int resultCode;
        public final Intent data;

        public Result(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }
    }

    /**
     * Through the Activity behind the context, or else the one the SDK is attached to.
     */
    public static void startActivityForResult(Context context, Intent intent, int requestCode) {
        Activity activity = findActivity(context);
        if (activity == null) {
            // Used when no Activity stands behind the context, such as an application context.
            activity = PlugFragmentManager.getInstance().getActivity();
        }
        FragmentManager fragmentManager = activity.getFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = new ResultFragment();
            fragmentManager.beginTransaction().add(fragment, FRAGMENT_TAG).commit();
            // Runs the add at once so the fragment is attached before it starts the request; a
            // fragment that is not yet attached cannot start one.
            fragmentManager.executePendingTransactions();
        }
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Posts the result on the bus.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        BusProvider.post(new Result(requestCode, resultCode, data));
    }

    private static Activity findActivity(Context context) {
        // Unwraps wrappers until an Activity turns up; reaching a context that is not a
        // ContextWrapper ends the search with null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Receives the host Activity's results for the requests started here.
     */
    public static class ResultFragment extends Fragment {
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Posts every result the host routes to this fragment, whatever its request code.
            ActivityResultHelper.onActivityResult(requestCode, resultCode, data);
        }
    }
}
