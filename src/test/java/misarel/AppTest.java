package misarel;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.misarel.play.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import misarel.clases.Book;
import standin.MangaSites;

/**
 * Base of the job tests: the stand-in sites answer for the whole class, the external storage is
 * mounted as on a phone, and the screens are reached the way a user reaches them.
 */
public abstract class AppTest {

    static final int[] SOURCES = {2, 3, 6, 7, 8};
    static final String[] BUTTONS = {"MangaFox", "MangaHere (EN)", "Mangago", "MangaReader", "Taadd"};

    static MangaSites sites;

    @BeforeClass
    public static void startSites() throws Exception {
        sites = Apps.startSites();
    }

    @AfterClass
    public static void stopSites() {
        sites.stop();
    }

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Launches the app and picks the source in the side menu. */
    static Activity mainOn(int source) {
        Activity main = Apps.launch();
        Apps.tap(main, "Menu");
        Apps.tap(main, BUTTONS[index(source)]);
        return main;
    }

    static int index(int source) {
        for (int i = 0; i < SOURCES.length; i++) if (SOURCES[i] == source) return i;
        throw new IllegalArgumentException();
    }

    static MangaSites.Book book(String title) {
        for (MangaSites.Book b : sites.books) if (b.title.equals(title)) return b;
        throw new AssertionError("not in the catalogue: " + title);
    }

    /** The books the grid of a list screen shows, once loaded. */
    static List<Book> grid(Activity list) {
        GridView grid = (GridView) list.findViewById(R.id.books_list);
        Apps.waitUntil("the books", () -> grid.getAdapter().getCount() > 0);
        return gridNow(list);
    }

    /** The books the grid shows now. */
    static List<Book> gridNow(Activity list) {
        GridView grid = (GridView) list.findViewById(R.id.books_list);
        List<Book> books = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) books.add((Book) grid.getAdapter().getItem(i));
        return books;
    }

    static List<String> bookTitles(List<Book> books) {
        List<String> titles = new ArrayList<>();
        for (Book b : books) titles.add(b.getTitle());
        return titles;
    }

    /** Taps the cover of the book in the grid. */
    static void openBook(Activity list, String title) {
        GridView grid = (GridView) list.findViewById(R.id.books_list);
        int position = bookTitles(gridNow(list)).indexOf(title);
        assertTrue(title, position >= 0);
        // each cover carries its position as id
        Apps.waitUntil("the cells", () -> grid.getChildCount() > position);
        assertTrue(grid.findViewById(position).performClick());
    }

    /** Opens the details of a catalogue book from the search screen of the current source. */
    static BookDetailsActivity details(Activity main, String title) {
        Apps.tap(main, "Search");
        SearchActivity search = Apps.next(main, SearchActivity.class);
        ((EditText) search.findViewById(R.id.search_name)).setText(title);
        Apps.tap(search, "Search");
        Apps.waitUntil("the search", () -> bookTitles(gridNow(search)).contains(title));
        openBook(search, title);
        BookDetailsActivity details = Apps.next(search, BookDetailsActivity.class);
        Apps.waitUntil("the details", () -> !ShadowDialog.getLatestDialog().isShowing());
        return details;
    }

    /** The details of the book on the source, opened on the Chapters tab, with the viewer chosen. */
    static BookDetailsActivity chapters(int source, String viewer, String title) {
        Activity main = BrowseTest.mainOn(source);
        Apps.tap(main, "Menu");
        Apps.tap(main, viewer);
        BookDetailsActivity details = BrowseTest.details(main, title);
        Apps.tap(details, "Chapters");
        return details;
    }

    /** The row of chapter c, the last one with its title (MangaReader lists the latest ones twice). */
    static int row(BookDetailsActivity details, MangaSites.Book b, int c) {
        ListView list = (ListView) details.findViewById(R.id.chapters_list);
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (((TextView) v.findViewById(R.id.chapter_row_title)).getText().toString().equals(b.title + " " + c)) row = i;
        }
        assertTrue(row >= 0);
        return row;
    }

    /** Taps the chapter's row and returns the reader that opens. */
    static <T extends Activity> T read(BookDetailsActivity details, int row, Class<T> reader) {
        ListView list = (ListView) details.findViewById(R.id.chapters_list);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        return Apps.next(details, reader);
    }

    static ResolveInfo shareTarget() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.share";
        info.activityInfo.name = "com.example.share.Share";
        return info;
    }

    /** Lets the loads the favourites screen started end before it is closed. */
    static void settle(Activity favs) throws InterruptedException {
        Thread.sleep(200);
        Apps.waitUntil("the favourites", () -> favs.findViewById(R.id.main_progress).getVisibility() == View.GONE);
    }
}
