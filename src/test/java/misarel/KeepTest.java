/*
 * Drives the app's screens through Robolectric to check favourites, clearing of read chapters and
 * favourites, cache clearing, the periodic maintenance and local backup and restore. The tests put
 * data straight into the shared DBAdapter instance, then tap labelled controls and check the
 * database, preferences, toasts and files afterwards. Helpers build favourite records, read titles
 * back in oldest-first order, answer the latest confirmation dialog and wait for toasts. Each
 * confirmation is answered first with the negative button and then the positive one, to show
 * nothing changes until the user agrees. The restore tests write the backup file themselves to
 * feed it both good and malformed lines.
 */
package misarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.misarel.play.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import misarel.clases.BookDetails;
import misarel.clases.DBAdapter;
import misarel.clases.Globals;
import misarel.clases.Preferencias;

/** Jobs 12 to 15: favourites, clearing, the caches, local backup and restore. */
@RunWith(RobolectricTestRunner.class)
public class KeepTest extends AppTest {

    /**
     * The singleton the screens also get from getInstance, so rows inserted here appear on screen,
     * and locking it in the closed-screen test stalls the favourites load.
     */
    static final DBAdapter db = DBAdapter.getInstance();

    static BookDetails favourite(String title, String url, int source) {
        BookDetails b = new BookDetails();
        b.setTitle(title);
        b.setUrlBook(url);
        b.setUrlImg(url + "cover.png");
        b.setSource(source);
        return b;
    }

    /**
     * Reads in OLDEST order so the titles come back in the order they were inserted, which makes
     * list comparisons predictable.
     */
    static List<String> favourites() {
        List<String> titles = new ArrayList<>();
        misarel.clases.Books books = db.getAllBooks(DBAdapter.SortFavorites.OLDEST);
        for (int i = 0; i < books.getBooksSize(); i++) titles.add(books.getBook(i).getTitle());
        return titles;
    }

    /** Answers the latest dialog with its positive or negative button. */
    static void answer(int button) {
        // Checking the title makes sure the button clicked belongs to the confirmation, not to
        // some other dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure?", shadowOf(dialog).getTitle().toString());
        dialog.getButton(button).performClick();
    }

    static void toast(String text) {
        // Waits because the toast can appear only after background work ends; only the latest
        // toast is compared.
        Apps.waitUntil("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void favouritesListTheSavedBooksInEachOrderRememberItAndOpenUnderTheirSource() throws Exception {
        String[] titles = {"Moss and Meteor", "Copper Kettle Knights", "Saltwater Orchestra"};
        // Paired with the titles by index; the 6 for "Moss and Meteor" is checked again when that
        // book is opened.
        int[] sources = {6, 2, 8};
        for (int i = 0; i < titles.length; i++) {
            BookDetailsActivity details = details(mainOn(sources[i]), titles[i]);
            Apps.tap(details, "Add to favorite");
            // The button flipping to its delete label confirms the book was saved before the next
            // one is added.
            Apps.expect(details, "Del from favorite");
        }
        Activity main = Apps.launch();
        Apps.tap(main, "Favorites");
        FavsActivity favs = Apps.next(main, FavsActivity.class);
        GridView grid = (GridView) favs.findViewById(R.id.books_list);
        Spinner sort = (Spinner) favs.findViewById(R.id.favorites_sort_mode);
        // Expected titles for each spinner position: 0 sorts A to Z, 1 Z to A, 2 oldest first,
        // which is the insertion order, and 3 newest first.
        String[][] orders = {
                {"Copper Kettle Knights", "Moss and Meteor", "Saltwater Orchestra"},
                {"Saltwater Orchestra", "Moss and Meteor", "Copper Kettle Knights"},
                titles,
                {"Saltwater Orchestra", "Copper Kettle Knights", "Moss and Meteor"}};
        for (int order = 0; order < orders.length; order++) {
            sort.setSelection(order);
            String[] expected = orders[order];
            Apps.waitUntil("order " + order, () -> List.of(expected).equals(bookTitles(gridNow(favs))));
            // Each selection is stored at once under "SortFavorites" as the spinner position.
            assertEquals(order, Preferencias.getInt("SortFavorites"));
        }
        // The view with id 0 holding a Glide bitmap shows the covers actually loaded, not just
        // that three cells were laid out.
        Apps.waitUntil("the covers", () -> grid.getChildCount() == 3
                && ((ImageView) grid.findViewById(0)).getDrawable() instanceof GlideBitmapDrawable);

        // the order is remembered, and a book opens under its own source
        settle(favs);
        Activity again = Apps.launch();
        Apps.tap(again, "Favorites");
        FavsActivity favs2 = Apps.next(again, FavsActivity.class);
        // A new favourites screen restores position 3 from the stored preference.
        assertEquals(3, ((Spinner) favs2.findViewById(R.id.favorites_sort_mode)).getSelectedItemPosition());
        Apps.waitUntil("the newest first", () -> List.of(orders[3]).equals(bookTitles(gridNow(favs2))));
        openBook(favs2, "Moss and Meteor");
        // Opening the book sets the global source to the book's own 6, not whatever source was
        // active before.
        assertEquals(6, Globals.getInstance().getSource());
        BookDetailsActivity details = Apps.next(favs2, BookDetailsActivity.class);
        Apps.waitUntil("the details", () -> ((TextView) details.findViewById(R.id.infobook_title)).getText().toString().equals("Moss and Meteor"));
    }

    @Test
    public void aFavouriteSavedWithoutASourceOpensUnderMangaFoxAndOneTheSiteNoLongerHasGivesTheMessage() throws Exception {
        // Source 0 stands for a favourite saved without a source; opening it must switch to source
        // 2, and the page it names gives the can't-load message.
        db.insertBook(favourite("Gone Book", "http://mangafox.me/manga/gone_book/", 0));
        Activity main = Apps.launch();
        Apps.tap(main, "Favorites");
        FavsActivity favs = Apps.next(main, FavsActivity.class);
        Apps.waitUntil("the favourite", () -> !gridNow(favs).isEmpty());
        openBook(favs, "Gone Book");
        assertEquals(2, Globals.getInstance().getSource());
        BookDetailsActivity details = Apps.next(favs, BookDetailsActivity.class);
        Apps.expect(details, "We can't load the book details. Maybe Licensed.");

        // with no details loaded, the favourite button neither crashes nor changes the favourites
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Background threads can fail without failing the test, so a default handler collects
        // their exceptions and the old handler is put back in the finally block.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            details.findViewById(R.id.deails_bt_favorite).performClick();
            Thread.sleep(300);
            // The sleep lets background work run and idling the main looper delivers its posted
            // results before the checks.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(List.of(), crashes);
        // The favourite must still be there: the button did nothing with no details loaded.
        assertEquals(List.of("Gone Book"), favourites());
    }

    @Test
    public void aFavouritesScreenClosedBeforeItsLoadEndsDoesNotCrash() throws Exception {
        db.insertBook(favourite("Kept", "http://k/", 2));
        // the load waits for the database until the screen is closed
        synchronized (db) {
            Activity main = Apps.launch();
            Apps.tap(main, "Favorites");
            Apps.next(main, FavsActivity.class);
            Apps.launch();
        }
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void clearingAsksFirstThenEmptiesTheTableAndCountsTheRows() {
        db.insertBook(favourite("A", "http://a/", 2));
        db.insertBook(favourite("B", "http://b/", 3));
        // Three read chapters, so the toast must report 3.
        for (String chapter : new String[] {"1", "2", "3"}) db.insertRead("http://a/", chapter);
        Activity main = Apps.launch();

        Apps.tap(main, "Clear read chapters");
        answer(DialogInterface.BUTTON_NEGATIVE);
        // The negative answer leaves all three rows.
        assertEquals(3, db.getAllRead("http://a/").size());
        Apps.tap(main, "Clear read chapters");
        answer(DialogInterface.BUTTON_POSITIVE);
        toast("3 Chapters cleared");
        assertTrue(db.getAllRead("http://a/").isEmpty());

        Apps.tap(main, "Clear favorites");
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, favourites().size());
        Apps.tap(main, "Clear favorites");
        answer(DialogInterface.BUTTON_POSITIVE);
        toast("2 favorite books deleted");
        assertTrue(favourites().isEmpty());
    }

    /** Leaves a file in each cache the app keeps: its own, Volley's, Glide's and the external one. */
    static List<File> markCaches(Activity main) throws Exception {
        List<File> marks = new ArrayList<>();
        for (File folder : new File[] {main.getCacheDir(), new File(main.getCacheDir(), "volley"),
                Glide.getPhotoCacheDir(main), main.getExternalCacheDir()}) {
            // The folders may not exist yet, and createNewFile must return true so each mark is a
            // new file.
            folder.mkdirs();
            File mark = new File(folder, "mark");
            assertTrue(mark.createNewFile());
            marks.add(mark);
        }
        return marks;
    }

    /**
     * True only when no file in the list exists; an empty list gives true.
     */
    static boolean gone(List<File> files) {
        for (File f : files) if (f.exists()) return false;
        return true;
    }

    @Test
    public void clearCacheEmptiesTheCachesAndTheFetcherStillWorks() throws Exception {
        Activity main = Apps.launch();
        List<File> marks = markCaches(main);
        Apps.tap(main, "Menu");
        Apps.tap(main, "Clear cache");
        Apps.expect(main, "Deleting caches files in background...");
        Apps.waitUntil("the caches emptied", () -> gone(marks));

        Apps.tap(main, "Updated");
        // Five books listed after the caches are emptied shows fetching still works without cached
        // data.
        assertEquals(5, grid(Apps.next(main, BooksActivity.class)).size());
    }

    @Test
    public void maintenanceRunsOnTheEleventhLaunch() throws Exception {
        Activity main = Apps.launch();
        // The first launch counts 1; setting 10 makes the next launch count 11 without clearing
        // anything, and the launch after that resets the counter to 1 and empties every cache.
        assertEquals(1, Preferencias.getInt("Runs"));
        List<File> marks = markCaches(main);
        Preferencias.setInt("Runs", 10);
        Apps.launch();
        assertEquals(11, Preferencias.getInt("Runs"));
        for (File mark : marks) assertTrue(mark.exists());
        Apps.launch();
        assertEquals(1, Preferencias.getInt("Runs"));
        Apps.waitUntil("the caches emptied", () -> gone(marks));
    }

    static File backupFile() {
        // The backup lives under the external storage root, so tests can write or delete it
        // directly.
        return new File(Environment.getExternalStorageDirectory(), "MisaRelBackup/backup.mgz");
    }

    @Test
    public void localBackupIsWrittenAndRestoredAfterAsking() throws Exception {
        // A title with double quotes checks that quoting survives a backup and restore.
        db.insertBook(favourite("He said \"hi\"", "http://a/", 2));
        db.insertRead("http://a/", "c1");
        db.insertRead("http://a/", "c2");
        Activity main = Apps.launch();
        Apps.tap(main, "Menu");
        Apps.tap(main, "Create backup");
        toast("Backup create succesfully");
        // One favourite line plus two read-chapter lines make three lines.
        assertEquals(3, Files.readAllLines(backupFile().toPath()).size());

        db.deleteAllFavorites();
        // Replacing the favourites with "Other" makes any restore visible; the negative answer
        // must keep "Other".
        db.insertBook(favourite("Other", "http://o/", 3));
        Apps.tap(main, "Restore backup");
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(List.of("Other"), favourites());
        Apps.tap(main, "Restore backup");
        answer(DialogInterface.BUTTON_POSITIVE);
        // Only the prefix is matched because the text after it is not fixed by the test; the 3
        // matches the three backup lines.
        Apps.waitUntil("the restore", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("3 items restored from backup from "));
        // "Other" is gone, so restore replaces the favourites rather than adding to them.
        assertEquals(List.of("He said \"hi\""), favourites());
        assertEquals(List.of("c1", "c2"), db.getAllRead("http://a/"));

        assertTrue(backupFile().delete());
        Apps.tap(main, "Restore backup");
        answer(DialogInterface.BUTTON_POSITIVE);
        // With the file deleted, a confirmed restore reports it is missing instead of changing
        // data.
        toast("No backup file found");
    }

    @Test
    public void aBackupWithALineItCannotReadLeavesTheDataAsItWas() throws Exception {
        db.insertBook(favourite("Kept", "http://k/", 2));
        db.insertRead("http://k/", "c1");
        // A value with doubled quotes inside, which must come back as single quotes in the
        // restored title.
        String good = "insert into fav_book (title,url,img) values (\"A \"\"quoted\"\" title\",\"http://a/\",\"i\");";
        String[] bad = {
                "insert into users (name) values (\"x\");",                       // not an app table
                "insert into fav_book (title,url,img) values (\"a\",\"b\",c);",  // a value without quotes
                "insert into fav_book (title,url,img) values (\"a\",\"b\",\"c\",);", // a comma with no value
                "insert into fav_book (title,url,img) values (\"a\",\"b\");",      // fewer values than columns
                "insert into fav_book (title,url,img) values (\"a\",\"b\",\"c);",  // an open quote
                "insert into fav_book (url,img) values (\"b\",\"c\");",           // a title is required
                "insert into read_chapters (title,chapter) values (\"t\",\"c\")"}; // no closing semicolon
        Activity main = Apps.launch();
        backupFile().getParentFile().mkdirs();
        for (String line : bad) {
            // The good line comes first, so a bad line later in the file must also undo it: the
            // data has to stay exactly as it was.
            Files.write(backupFile().toPath(), (good + "\r\n" + line + "\r\n").getBytes(StandardCharsets.UTF_8));
            db.getAllRead("");
            Apps.tap(main, "Restore backup");
            answer(DialogInterface.BUTTON_POSITIVE);
            toast("This backup is not compatible with this version. Create new.");
            // Resets the toasts so the next case cannot pass on the message this case left.
            ShadowToast.reset();
            // The line is the assertion message, so a failure names the backup line that caused
            // it.
            assertEquals(line, List.of("Kept"), favourites());
            assertEquals(line, List.of("c1"), db.getAllRead("http://k/"));
        }
        Files.write(backupFile().toPath(), (good + "\r\n").getBytes(StandardCharsets.UTF_8));
        Apps.tap(main, "Restore backup");
        answer(DialogInterface.BUTTON_POSITIVE);
        Apps.waitUntil("the restore", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("1 items restored"));
        assertEquals(List.of("A \"quoted\" title"), favourites());
        assertTrue(db.getAllRead("http://k/").isEmpty());
    }
}
