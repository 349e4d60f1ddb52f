/*
 * Runs the app's main screen under Robolectric against locally started book sites. It waits until
 * the hot-books pager has pages and every shown cover holds a Glide bitmap, then prints each
 * visible non-empty text and saves a PNG of the whole window. The test method owns the sites: it
 * starts them first and stops them in the finally block whatever happens. print walks the view
 * tree depth first, so the texts come out in layout order.
 */
package misarel;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import com.misarel.play.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.MangaSites;

/**
 * Starts MisaRel under Robolectric against the stand-in sites, lets the main screen load, prints
 * the texts it shows and saves a picture of it to target/main-screen.png.
 * Run: mvn -B test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        MangaSites sites = Apps.startSites();
        try {
            Activity main = Apps.launch();
            ViewPager hot = (ViewPager) main.findViewById(R.id.main_pager);
            // Children only exist once the adapter has made them, so the adapter is checked before
            // the child count.
            Apps.waitUntil("the hot books", () -> hot.getAdapter() != null && hot.getChildCount() > 0);
            // A cover still holding a placeholder is not a GlideBitmapDrawable, so this waits
            // until each page on screen has its loaded picture.
            Apps.waitUntil("the covers", () -> {
                for (int i = 0; i < hot.getChildCount(); i++) {
                    ImageView cover = (ImageView) hot.getChildAt(i).findViewById(R.id.cell_post_pic);
                    if (!(cover.getDrawable() instanceof GlideBitmapDrawable)) return false;
                }
                return true;
            });
            View root = main.getWindow().getDecorView();
            print(root);
            // The bitmap takes the decor view's laid-out size, and ARGB_8888 keeps full colour in
            // the saved file.
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            // The path is relative to the working directory, so the file lands in target only when
            // the test runs from the project root.
            try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Main screen saved to target/main-screen.png");
        } finally {
            sites.stop();
        }
    }

    private static void print(View view) {
        // An invisible or gone view hides its whole subtree, so returning here also skips its
        // children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
