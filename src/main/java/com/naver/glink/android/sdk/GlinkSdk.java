/*
 * Static holder of the running SDK session. start stores the settings and the host Activity, keeps
 * the application context, and derives a Screen and a Scaler from the Activity. stop only clears
 * the Activity, so the settings, the context, the screen and the scaler keep their last values.
 * Readers that need a Context prefer the Activity and fall back to the application context, which
 * lets them work between sessions once start has run once. The Theme is built at class load with
 * one primary colour and is shared by every session.
 */
package com.naver.glink.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * The SDK's state while it runs over a host Activity: the settings, the Activity, and what is derived
 * from them (screen size, size scaler, theme). Static only; {@link Glink} starts and stops it.
 */
public final class GlinkSdk {
    private static final int PRIMARY_COLOR = 0xFF2E7D32;
    private static final int DIALOG_WIDTH_DP = 320;

    /**
     * Starts as an empty GlinkSettings, so the flag getters return false instead of throwing
     * before the first start.
     */
    private static GlinkSettings settings = new GlinkSettings();
    private static Context context;
    private static Activity activity;
    private static Screen screen;
    private static Scaler scaler;
    private static final Theme theme = new Theme(PRIMARY_COLOR);

    private GlinkSdk() {
    }

    static void start(Activity activity, GlinkSettings settings) {
        GlinkSdk.settings = settings;
        GlinkSdk.activity = activity;
        GlinkSdk.context = activity.getApplicationContext();
        GlinkSdk.screen = new Screen(activity);
        // The Screen has to be built first, because the Scaler caps the dialog width from the
        // screen size.
        GlinkSdk.scaler = new Scaler(activity, screen.getSize());
    }

    static void stop() {
        // Only the Activity is dropped; the other fields stay for readers that fall back to the
        // application context.
        activity = null;
    }

    public static GlinkSettings getSettings() {
        return settings;
    }

    /** The application context; null before the first start. */
    public static Context getContext() {
        return context;
    }

    /** The Context the SDK runs in (the host Activity); null when closed. */
    public static Context getSession() {
        return activity;
    }

    public static Activity getActivity() {
        return activity;
    }

    public static String getString(int resId) {
        // Uses the Activity while a session runs and the application context otherwise; before the
        // first start both are null and this call throws NullPointerException.
        return (activity != null ? activity : context).getString(resId);
    }

    public static boolean isLandscape() {
        Context c = activity != null ? activity : context;
        // Returns false when neither Context exists yet.
        return c != null && c.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isTablet() {
        Context c = activity != null ? activity : context;
        // Compares the smallest width in dp against 600: a 360dp phone gives false and an 800dp
        // tablet gives true, in either orientation.
        return c != null && c.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isPlugMode() {
        return settings.plugMode;
    }

    public static boolean isBoardSelectable() {
        return settings.boardSelectable;
    }

    public static boolean isRotationEnabled() {
        return settings.rotationEnabled;
    }

    public static boolean isGlobal() {
        return settings.isGlobal();
    }

    /**
     * In plug mode the SDK's dialogs float over the host Activity, so they are hidden while another
     * Activity started from that context (a picker) is in front, and shown again when it returns.
     */
    public static boolean needsVisibilityToggle(Context context) {
        // Both conditions must hold; an application context returns false even in plug mode.
        return isPlugMode() && context instanceof Activity;
    }

    public static Screen getScreen() {
        return screen;
    }

    public static Scaler getScaler() {
        return scaler;
    }

    public static Theme getTheme() {
        return theme;
    }

    public static class Screen {
        private final WindowManager windowManager;

        Screen(Context context) {
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }

        public Point getSize() {
            Point size = new Point();
            // The display size is read again on every call and never cached, so a call after a
            // rotation sees the new width and height.
            windowManager.getDefaultDisplay().getSize(size);
            return size;
        }
    }

    /** Turns design sizes (dp) into pixels; negative sizes (MATCH_PARENT, WRAP_CONTENT) pass through. */
    public static class Scaler {
        public final int dialogWidth;
        private final float density;

        Scaler(Context context, Point screenSize) {
            density = context.getResources().getDisplayMetrics().density;
            // Worked example: at density 2.0, 320dp becomes 640px; on a 600px-wide screen 600*9/10
            // = 540, so dialogWidth is 540. The integer division truncates, so 599px gives 539.
            dialogWidth = Math.min(scale(DIALOG_WIDTH_DP), screenSize.x * 9 / 10);
        }

        public int scale(int dp) {
            // Negative values pass through unchanged, so MATCH_PARENT (-1) and WRAP_CONTENT (-2)
            // survive. At density 1.5, 100dp gives 150px and 15dp gives 22.5, which rounds to 23.
            return dp < 0 ? dp : Math.round(dp * density);
        }

        public void setSize(View view, int width, int height) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            // A view that is not yet in a layout has no params, so plain ViewGroup params are
            // made; otherwise the existing params are changed in place and keep their subclass
            // fields, such as margins.
            if (params == null) {
                params = new ViewGroup.LayoutParams(scale(width), scale(height));
            } else {
                params.width = scale(width);
                params.height = scale(height);
            }
            // setLayoutParams runs in both branches so the view requests a new layout even when
            // the params object is the same one.
            view.setLayoutParams(params);
        }
    }

    /** Colours icons, backgrounds and buttons with the SDK's primary colour. */
    public static class Theme {
        public final int primaryColor;

        Theme(int primaryColor) {
            this.primaryColor = primaryColor;
        }

        public void applyIcon(View view, int drawableRes) {
            Drawable icon = tinted(view.getContext().getDrawable(drawableRes));
            // An ImageView shows the icon as its content; any other view shows it as its
            // background.
            if (view instanceof ImageView) {
                ((ImageView) view).setImageDrawable(icon);
            } else {
                view.setBackground(icon);
            }
        }

        public void setTintedBackground(View view, int drawableRes) {
            view.setBackground(tinted(view.getContext().getDrawable(drawableRes)));
        }

        public void applyButtonColor(View view) {
            // A view with no background gets a flat fill of the primary colour; otherwise its own
            // background is tinted.
            if (view.getBackground() == null) {
                view.setBackgroundColor(primaryColor);
            } else {
                view.setBackground(tinted(view.getBackground()));
            }
        }

        private Drawable tinted(Drawable drawable) {
            // mutate gives this drawable its own state, so the colour filter does not spread to
            // other users of the same resource. SRC_IN keeps the drawable's shape (its alpha) and
            // paints it in the primary colour.
            Drawable result = drawable.mutate();
            result.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            return result;
        }
    }

    /** Posted when the user signs in or out. */
    public static class LoginStateEvent {
        public boolean loggedIn;

        public LoginStateEvent(boolean loggedIn) {
            this.loggedIn = loggedIn;
        }
    }
}
