/*
 * Drives the chapter list and both page readers through the app's own activities against the local
 * book sites, which record each request path in sites.requests. Shared helpers compare a shown
 * picture with the colour the site served for that page. Others fake touch input as drags,
 * right-to-left swipes and two-finger pinches, built from raw MotionEvents whose times are offsets
 * from one start time. The swipe and pinch helpers first idle the main looper for a second, so
 * that consecutive gestures stay separate. The failure test stops the sites and restarts them in
 * its finally block, because later tests need them.
 */
package misarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.misarel.play.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import misarel.clases.DBAdapter;
import misarel.clases.Globals;
import misarel.clases.Preferencias;
import standin.MangaSites;

/** Jobs 8 to 11: chapter menu, classic reader, swiping reader, reader choice. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadTest extends AppTest {

    /**
     * A fresh row view is built from the adapter rather than read from the list's children, so the
     * row need not be on screen. The result is the drawable resource the row's icon was created
     * from, e.g. R.drawable.ic_ok once the chapter is read.
     */
    static int icon(BookDetailsActivity details, int row) {
        ListView list = (ListView) details.findViewById(R.id.chapters_list);
        ImageView icon = (ImageView) list.getAdapter().getView(row, null, list).findViewById(R.id.chapter_row_icon);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /** Whether the image shows page p of chapter 1 of the book (Glide decodes to RGB 565: a channel may be 8 off). */
    static boolean shows(ImageView image, MangaSites.Book b, int p) {
        Drawable d = image.getDrawable();
        // Any other drawable, such as a placeholder before the load ends, counts as not showing
        // the page.
        if (!(d instanceof GlideBitmapDrawable)) return false;
        // One pixel at (2,2) is compared over the three low bytes at shifts 0, 8 and 16, each
        // within 8, and the alpha byte is ignored. E.g. served 0xFF3366CC and shown 0xFF3165CE
        // pass, because the channels differ by 2, 1 and 2.
        int shown = ((GlideBitmapDrawable) d).getBitmap().getPixel(2, 2), served = MangaSites.pageColour(b, 1, p);
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs((shown >> shift & 0xFF) - (served >> shift & 0xFF)) > 8) return false;
        }
        return true;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void classicReaderMarksTheChapterAndWalksJumpsZoomsAndKeepsThePageOnRotation() {
        MangaSites.Book b = book("Copper Kettle Knights");
        // The first entry of chapters is used as the page count of chapter 1, the chapter opened
        // below.
        int pages = b.chapters.get(0);
        // The whole walk repeats for every source in SOURCES, each with its own chapter list.
        for (int source : SOURCES) {
            BookDetailsActivity details = chapters(source, "Classic viewer", b.title);
            int row = row(details, b, 1);
            PicClassicActivity reader = read(details, row, PicClassicActivity.class);
            // Opening the chapter must mark it read in two places: the row icon and the database's
            // read set for the current book.
            assertEquals(R.drawable.ic_ok, icon(details, row));
            assertTrue(DBAdapter.getInstance().getAllRead(Globals.getInstance().getBook().getUrlBook())
                    .contains(Globals.getInstance().getUrlChapter()));

            ImageView pic = (ImageView) reader.findViewById(R.id.pic);
            View back = reader.findViewById(R.id.btNavIzq), next = reader.findViewById(R.id.btNavDrc);
            // With 4 pages the counter reads 1/4 with the back arrow invisible, and later 4/4 with
            // the next arrow invisible.
            for (int p = 1; p <= pages; p++) {
                int page = p;
                Apps.waitUntil("page " + p, () -> shows(pic, b, page));
                assertEquals(p + "/" + pages, text(reader, R.id.pic_tx));
                assertEquals(p == 1 ? View.INVISIBLE : View.VISIBLE, back.getVisibility());
                assertEquals(p == pages ? View.INVISIBLE : View.VISIBLE, next.getVisibility());
                if (p < pages) {
                    // the next page is fetched into the disk cache before it is asked for
                    String nextPic = "/" + b.slug() + "/c1/p" + (p + 1) + ".png";
                    // requests holds full addresses, so endsWith matches the page path on any
                    // host; the click waits until this request has been seen.
                    Apps.waitUntil("the prefetch", () -> sites.requests.stream().anyMatch(r -> r.endsWith(nextPic)));
                    assertTrue(next.performClick());
                }
            }
            // After the loop the reader is on the last page, so one back click must show page
            // pages - 1.
            assertTrue(back.performClick());
            Apps.waitUntil("back", () -> shows(pic, b, pages - 1));

            // the seek tools jump to the first page
            Apps.tap(reader, (pages - 1) + "/" + pages);
            assertEquals(View.VISIBLE, reader.findViewById(R.id.pic_seek_tools).getVisibility());
            ((SeekBar) reader.findViewById(R.id.pic_seekbar)).setProgress(0);
            Apps.tap(reader, "Go");
            assertEquals(View.GONE, reader.findViewById(R.id.pic_seek_tools).getVisibility());
            Apps.waitUntil("the jump", () -> shows(pic, b, 1));
            assertEquals("1/" + pages, text(reader, R.id.pic_tx));

            // zoom in, zoom out and a drag change the picture's matrix
            float[] fitted = values(pic), zoomed, dragged;
            Apps.tap(reader, "+");
            zoomed = values(pic);
            assertTrue(zoomed[Matrix.MSCALE_X] > fitted[Matrix.MSCALE_X]);
            Apps.tap(reader, "-");
            assertEquals(fitted[Matrix.MSCALE_X], values(pic)[Matrix.MSCALE_X], 0.001);
            float[] before = values(pic);
            // A drag of 40 right and 30 down must move the matrix translation by the same amounts,
            // within half a pixel.
            drag(pic, 100, 100, 140, 130);
            dragged = values(pic);
            assertEquals(before[Matrix.MTRANS_X] + 40, dragged[Matrix.MTRANS_X], 0.5);
            assertEquals(before[Matrix.MTRANS_Y] + 30, dragged[Matrix.MTRANS_Y], 0.5);

            // a rotation keeps the page
            assertTrue(next.performClick());
            Apps.waitUntil("page 2", () -> shows(pic, b, 2));
            // assertSame shows the rotation kept the same activity object, and the counter must
            // still read 2/pages.
            assertSame(reader, Apps.rotate(reader));
            assertEquals("2/" + pages, text(reader, R.id.pic_tx));
            // The picture is looked up again because rotation may rebuild the layout.
            ImageView rotated = (ImageView) reader.findViewById(R.id.pic);
            Apps.waitUntil("the page again", () -> shows(rotated, b, 2));
        }
    }

    @Test
    public void quickTapsInTheClassicReaderStopAtTheLastAndTheFirstPage() {
        MangaSites.Book b = book("Copper Kettle Knights");
        int pages = b.chapters.get(0);
        BookDetailsActivity details = chapters(3, "Classic viewer", b.title);
        PicClassicActivity reader = read(details, row(details, b, 1), PicClassicActivity.class);
        View back = reader.findViewById(R.id.btNavIzq), next = reader.findViewById(R.id.btNavDrc);
        // The wait is on the counter text, not the picture, so the taps below come before the
        // pages have loaded.
        Apps.waitUntil("page 1", () -> text(reader, R.id.pic_tx).equals("1/" + pages));
        // each run of taps goes one past the end without waiting for the pages
        for (int p = 1; p <= pages; p++) next.performClick();
        Apps.waitUntil("the last page", () -> text(reader, R.id.pic_tx).equals(pages + "/" + pages));
        // Likewise, pages back clicks from the last page would aim at page 0, and the counter must
        // stop at 1 with the back arrow hidden.
        for (int p = 1; p <= pages; p++) back.performClick();
        Apps.waitUntil("the first page", () -> text(reader, R.id.pic_tx).equals("1/" + pages));
        assertEquals(View.INVISIBLE, back.getVisibility());
        // One more next click must still turn the page, so the reader was not left stuck at the
        // bound.
        next.performClick();
        Apps.waitUntil("page 2", () -> text(reader, R.id.pic_tx).equals("2/" + pages));
    }

    /**
     * getValues fills the 3x3 matrix row by row; its entries are read through constants such as
     * Matrix.MSCALE_X and MTRANS_X.
     */
    static float[] values(ImageView image) {
        float[] v = new float[9];
        image.getImageMatrix().getValues(v);
        return v;
    }

    /**
     * All four events share down time t and step the event time by 20 ms. The midpoint move gives
     * two moves to track, e.g. (100,100), then (120,115), then (140,130).
     */
    static void drag(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    @Test
    public void swipingReaderFollowsSwipesJumpsAndLocksSwipingWhileZoomed() {
        MangaSites.Book b = book("Copper Kettle Knights");
        int pages = b.chapters.get(0);
        for (int source : SOURCES) {
            BookDetailsActivity details = chapters(source, "Swiping viewer", b.title);
            PicSwipingActivity reader = read(details, row(details, b, 1), PicSwipingActivity.class);
            // The finder looks the pager up on every call, so it stays right after a rotation.
            DeactivableViewPagerFinder pager = new DeactivableViewPagerFinder(reader);
            // Waits until the adapter holds exactly one item per page of chapter 1.
            Apps.waitUntil("the pages", () -> pager.get().getAdapter() != null && pager.get().getAdapter().getCount() == pages);
            assertEquals("1/" + pages, text(reader, R.id.pic_tx));
            Apps.waitUntil("page 1", () -> shows(pager.page(0), b, 1));

            // a swipe turns the page; the counter and the seek bar follow
            swipe(pager.get());
            // Pager items are zero-based, so item 1 is page 2; the seek bar's progress follows the
            // item index.
            assertEquals(1, pager.get().getCurrentItem());
            assertEquals("2/" + pages, text(reader, R.id.pic_tx));
            assertEquals(1, ((SeekBar) reader.findViewById(R.id.pic_seekbar)).getProgress());
            Apps.waitUntil("page 2", () -> shows(pager.page(1), b, 2));

            // a pinch above 1 locks swiping, a pinch back to 1 frees it
            pinch(pager.page(1), 180, 300);
            swipe(pager.get());
            assertEquals(1, pager.get().getCurrentItem());
            // Going from 300 to 172 apart multiplies by about 0.57, which brings the total to
            // 172/180, about 0.96, at or below 1; the next swipe must then reach item 2.
            pinch(pager.page(1), 300, 172);
            swipe(pager.get());
            assertEquals(2, pager.get().getCurrentItem());

            // the seek tools jump back to the first page
            Apps.tap(reader, pages + "/" + pages);
            ((SeekBar) reader.findViewById(R.id.pic_seekbar)).setProgress(0);
            Apps.tap(reader, "Go");
            Apps.waitUntil("the jump", () -> pager.get().getCurrentItem() == 0 && text(reader, R.id.pic_tx).equals("1/" + pages));

            // a rotation keeps the page
            swipe(pager.get());
            assertSame(reader, Apps.rotate(reader));
            Apps.waitUntil("the page again", () -> pager.get().getCurrentItem() == 1 && shows(pager.page(1), b, 2));
        }
    }

    /** The pager of the swiping reader, looked up anew after a rotation rebuilds the layout. */
    static final class DeactivableViewPagerFinder {
        final Activity reader;

        DeactivableViewPagerFinder(Activity reader) {
            this.reader = reader;
        }

        /**
         * Each call does a fresh findViewById, which is why references survive a rebuilt layout.
         */
        com.calrotor.tools.deactivableviewpager.DeactivableViewPager get() {
            return (com.calrotor.tools.deactivableviewpager.DeactivableViewPager) reader.findViewById(R.id.pic_pager);
        }

        /** The picture of the page at the position, once the pager made it. */
        ImageView page(int position) {
            for (int i = 0; i < get().getChildCount(); i++) {
                View child = get().getChildAt(i);
                // The pager lays children one width apart. The child for a position sits at
                // scrollX plus its offset from the current item times the width: with width 480,
                // current item 1 and scrollX 480, position 2 is at left 960.
                int left = get().getScrollX() + (position - get().getCurrentItem()) * get().getWidth();
                if (child.getLeft() == left) return (ImageView) child.findViewById(R.id.pager_pic);
            }
            // When no child matches yet, a detached empty ImageView comes back; it has no
            // GlideBitmapDrawable, so shows() answers false and the wait goes on.
            return new ImageView(reader);
        }
    }

    /** A second between two gestures, so that they do not read as a double tap. */
    static long pause() {
        // Idling runs the main-thread tasks due within the second; the uptime that follows becomes
        // the next gesture's down time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return SystemClock.uptimeMillis();
    }

    /** A finger swipe from right to left across the view. */
    static void swipe(View view) {
        // The finger goes from 90% to 10% of the width in ten moves of 8%, 10 ms apart. On a
        // 480-wide view it runs from x=432 to 48, with up at 110 ms.
        float w = view.getWidth(), y = view.getHeight() / 2f;
        long t = pause();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, w * (0.9f - 0.08f * i), y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, w * 0.1f, y, 0));
        // the frames that draw the pager run its scroll to the end
        Apps.waitUntil("the pager to settle", () -> {
            view.computeScroll();
            // The pager has settled when scrollX is an exact multiple of the width, that is,
            // resting on one item.
            return view.getScrollX() % view.getWidth() == 0;
        });
    }

    /** Two fingers on the view moving from one distance apart to another. */
    static void pinch(View view, float from, float to) {
        // Both fingers stay on the horizontal centre line, symmetric about the centre, so only
        // their distance changes.
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        long t = pause();
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // The second pointer gets id 1 so the two differ; the first keeps the default id 0.
        props[1].id = 1;
        view.dispatchTouchEvent(event(t, 0, MotionEvent.ACTION_DOWN, props, 1, cx, cy, from));
        // Pointer index 1 goes into the action's index bits, so the second finger is the one
        // reported as going down.
        view.dispatchTouchEvent(event(t, 10, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, props, 2, cx, cy, from));
        for (int i = 1; i <= 10; i++) {
            // The span moves linearly in ten steps, e.g. from 180 to 300 in steps of 12.
            view.dispatchTouchEvent(event(t, 10 + i * 10, MotionEvent.ACTION_MOVE, props, 2, cx, cy, from + (to - from) * i / 10));
        }
        // The second finger lifts first, then the first lifts with ACTION_UP and a count of 1.
        view.dispatchTouchEvent(event(t, 130, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, props, 2, cx, cy, to));
        view.dispatchTouchEvent(event(t, 140, MotionEvent.ACTION_UP, props, 1, cx, cy, to));
    }

    /**
     * Both coordinate slots are always filled; count tells obtain how many to read, so with one
     * pointer only coords[0], at cx - span/2, is used.
     */
    static MotionEvent event(long t, long dt, int action, MotionEvent.PointerProperties[] props, int count, float cx, float cy, float span) {
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = cx - span / 2;
        coords[1].x = cx + span / 2;
        coords[0].y = coords[1].y = cy;
        coords[0].pressure = coords[1].pressure = coords[0].size = coords[1].size = 1;
        return MotionEvent.obtain(t, t + dt, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void chapterMenuMarksReadAndUnreadFromHereAndSharesButMarkerRowsHaveNone() throws Exception {
        MangaSites.Book b = book("Copper Kettle Knights");
        // Registering an activity for image/jpeg sends gives the share chooser a target to
        // resolve.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("image/jpeg"), shareTarget());
        BookDetailsActivity details = chapters(7, "Swiping viewer", b.title);
        ListView list = (ListView) details.findViewById(R.id.chapters_list);
        // all is chapter 3's row, directly below the marker row, and last is chapter 1's. The loop
        // below walks from all to last, so the list runs from higher chapter numbers down.
        int all = row(details, b, 3) , last = row(details, b, 1);
        assertEquals("- ALL THE CHAPTERS:", chapterTitle(details, all - 1));

        // the marker row gets no menu
        Apps.waitUntil("the rows", () -> list.getChildCount() > 0);
        // Counting the shown dialogs before and after the long press proves the marker row opens
        // none.
        int dialogs = ShadowDialog.getShownDialogs().size();
        list.getChildAt(0).performLongClick();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        menu(details, last, "Mark as read");
        Apps.waitUntil("the toast", () -> "Marked as read".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.drawable.ic_ok, icon(details, last));
        // marked twice, one unmark is enough
        int toasts = ShadowToast.shownToastCount();
        menu(details, last, "Mark as read");
        // The wait is on the toast count, since the text of the second toast repeats the first.
        Apps.waitUntil("the second toast", () -> ShadowToast.shownToastCount() > toasts);
        menu(details, last, "Mark as unread");
        Apps.waitUntil("the toast", () -> "Marked as unread".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.drawable.ic_bullet, icon(details, last));

        // from here: every chapter row from the chosen one to the end, with the progress shown
        menu(details, all, "Mark as read from here");
        // After the progress dialog closes it keeps its last message, Marking 3 of 3, one step per
        // chapter from chapter 3 down to 1.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        Apps.waitUntil("the marking", () -> !progress.isShowing());
        assertEquals("Marking 3 of 3 ...", shadowOf(progress).getMessage().toString());
        for (int r = all; r <= last; r++) assertEquals(R.drawable.ic_ok, icon(details, r));
        String urlBook = Globals.getInstance().getBook().getUrlBook();
        // Every chapter of the book must then be in the read set.
        assertEquals(b.chapters.size(), DBAdapter.getInstance().getAllRead(urlBook).size());

        // the marks are there when the book is opened again
        BookDetailsActivity again = chapters(7, "Swiping viewer", b.title);
        assertEquals(R.drawable.ic_ok, icon(again, all));
        // Unmarking from the row after chapter 3 clears chapters 2 and 1, which leaves only
        // chapter 3 read, hence the count of 1.
        menu(again, all + 1, "Mark as unread from here");
        ProgressDialog unmarking = (ProgressDialog) ShadowDialog.getLatestDialog();
        Apps.waitUntil("the unmarking", () -> !unmarking.isShowing());
        assertEquals(R.drawable.ic_ok, icon(again, all));
        assertEquals(R.drawable.ic_bullet, icon(again, last));
        assertEquals(1, DBAdapter.getInstance().getAllRead(urlBook).size());

        menu(again, all, "Share this");
        Intent chooser = shadowOf(again).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the title, the chapter number and a fixed line about the app.
        assertEquals(b.title + " 3  available on MisaRel #app http://www.reader-app.example", share.getStringExtra(Intent.EXTRA_TEXT));
        // the image goes as an address that the receiving app opens
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(again.getContentResolver().openInputStream(image));
    }

    static String chapterTitle(BookDetailsActivity details, int row) {
        ListView list = (ListView) details.findViewById(R.id.chapters_list);
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.chapter_row_title)).getText().toString();
    }

    /** A long press on the chapter's row, then the option of its menu. */
    static void menu(BookDetailsActivity details, int row, String option) {
        ListView list = (ListView) details.findViewById(R.id.chapters_list);
        // setSelection scrolls the row into the laid-out range; only then does it have a child
        // view.
        list.setSelection(row);
        Apps.waitUntil("the row", () -> list.getFirstVisiblePosition() <= row && row <= list.getLastVisiblePosition());
        // The child index is the row minus the first visible position, e.g. row 5 with first
        // visible 3 is child 2.
        assertTrue(list.getChildAt(row - list.getFirstVisiblePosition()).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The option is found by its text, not its place in the menu; a missing option fails with
        // its name.
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            if (menu.getListView().getAdapter().getItem(i).toString().equals(option)) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no option " + option);
    }

    @Test
    public void theViewerButtonsChooseTheReaderOfTheNextChapter() {
        MangaSites.Book b = book("Moss and Meteor");
        BookDetailsActivity details = chapters(8, "Classic viewer", b.title);
        // Choosing a viewer button stores the choice in the ClassicViewPagger preference, true for
        // classic, and the next chapter opens in that reader.
        assertTrue(Preferencias.getBoolean("ClassicViewPagger"));
        read(details, row(details, b, 1), PicClassicActivity.class);
        details = chapters(8, "Swiping viewer", b.title);
        assertFalse(Preferencias.getBoolean("ClassicViewPagger"));
        read(details, row(details, b, 2), PicSwipingActivity.class);
    }

    @Test
    public void aChapterWhosePagesFailShowsTheReadersMessage() throws Exception {
        MangaSites.Book b = book("Moss and Meteor");
        // Both chapter lists load before the sites stop, so only the page fetches fail.
        BookDetailsActivity classic = chapters(2, "Classic viewer", b.title);
        BookDetailsActivity swiping = chapters(2, "Swiping viewer", b.title);
        sites.stop();
        try {
            // The preference is set directly so each read opens the intended reader, each of which
            // has its own failure text.
            Preferencias.setBoolean("ClassicViewPagger", true);
            Apps.expect(read(classic, row(classic, b, 1), PicClassicActivity.class), "We could not get pics for this chapter. Try again");
            Preferencias.setBoolean("ClassicViewPagger", false);
            Apps.expect(read(swiping, row(swiping, b, 1), PicSwipingActivity.class), "We can't get pages of the chapter. Try again");
        } finally {
            // sites is reassigned to a fresh start, so later tests find running sites.
            sites = Apps.startSites();
        }
    }
}
