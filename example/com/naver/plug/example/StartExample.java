/*
 * Runs the example host under Robolectric with native graphics, in the mode named by the
 * glink.mode system property. The test measures and lays out the decor view at a fixed 480×800. It
 * then walks the top view to print every visible, non-empty text, draws the same view into a
 * bitmap and writes it as a PNG under target. The host is stopped in finally, so the SDK session
 * closes even when printing or saving throws.
 */
package com.naver.plug.example;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.naver.plug.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: {@code mvn -B test -Dtest=StartExample -Dglink.mode=cafe|global}. Starts
 * the stub server and the example host, prints the texts the home tab shows and saves the screen
 * as target/glink-MODE.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    private static final int WIDTH = 480;
    private static final int HEIGHT = 800;

    @Test
    public void start() throws Exception {
        // Any value other than exactly global, a typo included, starts cafe mode, but the file
        // name below still uses the raw value.
        String mode = System.getProperty("glink.mode", "cafe");
        TestHost host = TestHost.start("global".equals(mode));
        try {
            View screen = host.activity.getWindow().getDecorView();
            // Measuring and laying out by hand with EXACTLY specs gives every view a size before
            // its texts are read or it is drawn.
            screen.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, WIDTH, HEIGHT);
            System.out.println("Home tab (" + mode + " mode):");
            printTexts(host.top());

            Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/glink-" + mode + ".png");
            // Creates target when it is missing; the result of mkdirs is not checked, so a failure
            // shows up at the FileOutputStream.
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen saved: " + png.getAbsolutePath());
        } finally {
            host.stop();
        }
    }

    /**
     * Depth-first walk. A view that is not VISIBLE stops the walk for its whole subtree, so
     * nothing inside an invisible or gone group is printed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped so that blank labels print no lines; a TextView subclass that is
        // also a ViewGroup would still have its children walked.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
