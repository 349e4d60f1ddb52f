/*
 * Robolectric tests that drive the app through its screens for each source in SOURCES and compare
 * what the screens show with the catalogue the MangaSites server serves. The helpers here turn
 * catalogue entries and page buttons into values that can be compared. The tests reach screens
 * through the AppTest and Apps helpers, which tap views by their text and build the next activity
 * from the intent the app started. Tests that cover every source loop over SOURCES and branch on
 * the source number where the sites behave differently. One test stops the shared server and
 * restarts it in a finally block.
 */
package misarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.misarel.play.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import misarel.clases.Book;
import misarel.clases.DBAdapter;
import misarel.clases.Globals;
import misarel.clases.Preferencias;
import standin.MangaSites;

/** Jobs 1 to 7: main screen, source switch, book lists, categories, surprise, search, details. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest extends AppTest {

    /**
     * Parallel to SOURCES and BUTTONS: entry i is the name the main screen shows and the start of
     * every book address once source SOURCES[i] is picked, so the arrays must keep the same order.
     */
    static final String[] NAMES = {"MANGAFOX", "MANGAHERE (EN)", "MANGAGO", "MANGAREADER", "TAADD"};
    static final String[] HOSTS = {"http://mangafox.me/", "http://www.mangahere.co/", "http://www.mangago.me/",
            "http://www.mangareader.net/", "http://www.taadd.com/"};

    /**
     * Keeps catalogue order, which the list tests compare against element by element.
     */
    static List<String> titles(List<MangaSites.Book> books) {
        List<String> titles = new ArrayList<>();
        for (MangaSites.Book b : books) titles.add(b.title);
        return titles;
    }

    /**
     * Returns the page buttons in screen order. Every child of books_pages is cast to Button, so
     * any other child there fails with ClassCastException.
     */
    static List<Button> pageButtons(Activity list) {
        ViewGroup pages = (ViewGroup) list.findViewById(R.id.books_pages);
        List<Button> buttons = new ArrayList<>();
        for (int i = 0; i < pages.getChildCount(); i++) buttons.add((Button) pages.getChildAt(i));
        return buttons;
    }

    /**
     * A page button counts as the current page only when its background was created from
     * bt_nav_selected.
     */
    static boolean marked(Button page) {
        return shadowOf(page.getBackground()).getCreatedFromResId() == R.drawable.bt_nav_selected;
    }

    @Test
    public void mainScreenShowsHotBooksRollsThemAndOpensOne() {
        Activity main = Apps.launch();
        // No source has been picked in the menu in this run, so this is the name the app starts
        // with.
        assertEquals("TAADD", ((TextView) main.findViewById(R.id.main_source)).getText().toString());
        assertEquals("MisaRel 1", ((TextView) main.findViewById(R.id.sidemenu_version)).getText().toString());
        assertEquals("http://ws.app-backend.example/ws/home_banner.php?v=1",
                shadowOf((WebView) main.findViewById(R.id.home_banner)).getLastLoadedUrl());
        ViewPager hot = (ViewPager) main.findViewById(R.id.main_pager);
        // The hot books come from a fetch, so the adapter stays null until it ends.
        Apps.waitUntil("the hot books", () -> hot.getAdapter() != null);
        assertEquals(5, hot.getAdapter().getCount());

        // the carousel moves on every 5 s, and stands still while the menu is open
        Set<String> seen = new HashSet<>(Apps.texts(hot));
        // Four 5 s steps move the carousel from item 0 to item 4, one item per step. The texts
        // gathered on the way must be exactly the first five catalogue titles; they are compared
        // as a set because the pager can also hold neighbouring pages.
        for (int i = 1; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertEquals(i, hot.getCurrentItem());
            seen.addAll(Apps.texts(hot));
        }
        assertEquals(new HashSet<>(titles(sites.books.subList(0, 5))), seen);
        Apps.tap(main, "Menu");
        // Fifteen seconds with the menu open would be three steps, yet the item stays at 4.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(4, hot.getCurrentItem());
        Apps.tap(main, "Menu");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // One step after the menu closes goes from the last item, 4, back to 0, so the roll wraps
        // around.
        assertEquals(0, hot.getCurrentItem());

        Apps.tap(main, sites.books.get(0).title);
        BookDetailsActivity details = Apps.next(main, BookDetailsActivity.class);
        // The details fill in after their fetch, so the title is empty until then.
        Apps.waitUntil("the details", () -> ((TextView) details.findViewById(R.id.infobook_title)).length() > 0);
        assertEquals(sites.books.get(0).title, ((TextView) details.findViewById(R.id.infobook_title)).getText().toString());
    }

    @Test
    public void sourceButtonsStoreTheSourceShowItsNameAndReloadTheHotBooks() {
        Activity main = Apps.launch();
        ViewPager hot = (ViewPager) main.findViewById(R.id.main_pager);
        for (int i = 0; i < SOURCES.length; i++) {
            Apps.waitUntil("the hot books", () -> hot.getAdapter() != null);
            // A source switch is detected as a new adapter object, not as changed content.
            Object before = hot.getAdapter();
            Apps.tap(main, "Menu");
            Apps.tap(main, BUTTONS[i]);
            assertEquals(NAMES[i], ((TextView) main.findViewById(R.id.main_source)).getText().toString());
            assertEquals(SOURCES[i], Preferencias.getInt("Source"));
            Apps.waitUntil("the new hot books", () -> hot.getAdapter() != before);
            assertEquals(5, hot.getAdapter().getCount());
            Apps.tap(main, sites.books.get(0).title);
            // The tapped hot book's address proves the list came from the picked source.
            assertTrue(Globals.getInstance().getBook().getUrlBook().startsWith(HOSTS[i]));
            // Takes the details intent off the queue so that a later next call does not see it;
            // the details screen itself is never built.
            shadowOf(main).getNextStartedActivity();
            // one roll step every 5 s after the switch
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
            // 5.5 s after the switch holds exactly one 5 s step, so the roll starts again from
            // item 0 after a switch.
            assertEquals(1, hot.getCurrentItem());
        }

        // a new start of the app reads the stored source
        Globals.getInstance().setSource(2);
        MisaRelApp restarted = new MisaRelApp();
        // The new MisaRelApp is attached to the running application's base context, so its
        // onCreate reads the preferences written above.
        shadowOf(restarted).callAttach(RuntimeEnvironment.getApplication().getBaseContext());
        restarted.onCreate();
        assertEquals(8, Globals.getInstance().getSource());
        Activity again = Apps.launch();
        assertEquals("TAADD", ((TextView) again.findViewById(R.id.main_source)).getText().toString());
    }

    @Test
    public void everyListOfEverySourceShowsItsBooksWithCoversAndPages() {
        // Expected orders: Top viewed sorted by title, Updated in catalogue order, New books in
        // reverse catalogue order, and Completed as the completed books in catalogue order.
        List<String> byTitle = titles(sites.books);
        byTitle.sort(null);
        List<String> updated = titles(sites.books);
        List<String> newest = new ArrayList<>(updated);
        java.util.Collections.reverse(newest);
        List<String> completed = new ArrayList<>();
        for (MangaSites.Book b : sites.books) if (b.completed()) completed.add(b.title);
        String[] lists = {"Top viewed", "Updated", "New books", "Completed"};

        for (int source : SOURCES) {
            Activity main = mainOn(source);
            for (String list : lists) {
                Apps.tap(main, list);
                BooksActivity books = Apps.next(main, BooksActivity.class);
                List<Book> shown = grid(books);
                String where = source + " " + list;
                List<String> expected = list.equals("Top viewed") ? byTitle : list.equals("Updated") ? updated
                        : list.equals("New books") ? newest : completed;
                // Source 7 lists both Updated and New books in catalogue order.
                if (source == 7 && !list.equals("Top viewed") && !list.equals("Completed")) expected = updated;
                if (source == 6 && list.equals("Top viewed")) expected = byTitle;
                // The page size comes from the grid. If it shows 20 of 50 expected titles, page
                // one must be titles 0 to 19 and page two titles 20 to 39; a list that fits on one
                // page is compared whole.
                List<String> pageOne = expected.subList(0, Math.min(shown.size(), expected.size()));
                assertEquals(where, pageOne, bookTitles(shown));
                // Covers are filled in after the titles, so only the first book's image address is
                // awaited.
                Apps.waitUntil(where + " covers", () -> !gridNow(books).get(0).getUrlImg().isEmpty());

                List<Button> pages = pageButtons(books);
                // Page buttons are checked only when the expected list is longer than the first
                // page.
                if (shown.size() < expected.size()) {
                    // the current page is marked, another page loads its books
                    int marked = 0;
                    for (Button b : pages) if (marked(b)) marked++;
                    // Source 7 marks no page button; every other source marks exactly one.
                    assertEquals(where, source == 7 ? 0 : 1, marked);
                    Button two = null;
                    for (Button b : pages) if (b.getText().toString().equals("2")) two = b;
                    assertNotNull(where, two);
                    two.performClick();
                    // Waits for any change from page one before comparing, because the second page
                    // loads in the background.
                    Apps.waitUntil(where + " page 2", () -> !bookTitles(gridNow(books)).equals(pageOne));
                    assertEquals(where, expected.subList(shown.size(), Math.min(2 * shown.size(), expected.size())),
                            bookTitles(gridNow(books)));
                }
                openBook(books, gridNow(books).get(0).getTitle());
                Apps.next(books, BookDetailsActivity.class);
            }
        }
    }

    static String shown(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Catalogue order, filtered to the books that carry the genre.
     */
    static List<String> catalogueTitles(String genre) {
        List<String> titles = new ArrayList<>();
        for (MangaSites.Book b : sites.books) if (b.genres.contains(genre)) titles.add(b.title);
        return titles;
    }

    @Test
    public void categoriesOfEverySourceListTheirGenresAndOpenOne() {
        for (int source : SOURCES) {
            Activity main = mainOn(source);
            Apps.tap(main, "Categories");
            CategoriesActivity categories = Apps.next(main, CategoriesActivity.class);
            ListView list = (ListView) categories.findViewById(R.id.categorias_list);
            // At least two laid-out rows are needed for the background checks on rows 0 and 1.
            Apps.waitUntil("the categories", () -> list.getAdapter() != null && list.getChildCount() > 1);
            assertTrue(list.getAdapter().getCount() >= 8);
            // Rows alternate backgrounds, starting with row_bck_impar on row 0.
            assertEquals(R.drawable.row_bck_impar, shadowOf(list.getChildAt(0).getBackground()).getCreatedFromResId());
            assertEquals(R.drawable.row_bck, shadowOf(list.getChildAt(1).getBackground()).getCreatedFromResId());
            Apps.tap(categories, "Comedy");
            BooksActivity books = Apps.next(categories, BooksActivity.class);
            List<String> shown = bookTitles(grid(books));
            // The genre list only has to be a non-empty subset of the Comedy books, since one page
            // may hold fewer than all of them.
            assertTrue(source + " " + shown, !shown.isEmpty() && catalogueTitles("Comedy").containsAll(shown));
            if (source == 2) {
                // a genre near the end of MangaFox's fixed list
                list.setSelection(list.getAdapter().getCount() - 1);
                Apps.tap(categories, "Tragedy");
                // Here the whole Tragedy list must match, order included.
                assertEquals(catalogueTitles("Tragedy"), bookTitles(grid(Apps.next(categories, BooksActivity.class))));
            }
        }
    }

    @Test
    public void surpriseMeOpensARandomBookOrSaysItIsNotAvailable() {
        for (int source : SOURCES) {
            Activity main = mainOn(source);
            // Clears the intents started so far, so the null check for source 6 sees only what
            // this tap started.
            shadowOf(main).clearNextStartedActivities();
            Apps.tap(main, "Surprise me");
            if (source == 6) {
                Apps.expect(main, "No available on this source");
                assertNull(shadowOf(main).getNextStartedActivity());
                continue;
            }
            BookDetailsActivity details = Apps.next(main, BookDetailsActivity.class);
            Apps.waitUntil("the details", () -> shown(details, R.id.infobook_title).length() > 0);
            // book throws AssertionError unless the shown title is in the catalogue, so the random
            // pick must come from it.
            book(shown(details, R.id.infobook_title));
        }
    }

    @Test
    public void searchFindsBooksByNameAndAuthorAndGenreLinksListTheirBooks() {
        MangaSites.Book moss = book("Moss and Meteor");
        for (int source : SOURCES) {
            Activity main = mainOn(source);
            // details reaches the book through the search screen, so every source's search by name
            // is exercised here.
            BookDetailsActivity details = details(main, moss.title);

            // author link: a search for 2 and 6, a book list for 3, a message for 7, nothing for 8
            shadowOf(details).clearNextStartedActivities();
            Apps.tap(details, "Author: " + moss.author);
            if (source == 2 || source == 6) {
                assertEquals(List.of(moss.title), bookTitles(grid(Apps.next(details, SearchActivity.class))));
            } else if (source == 3) {
                assertEquals(List.of(moss.title), bookTitles(grid(Apps.next(details, BooksActivity.class))));
            } else {
                // Sources 7 and 8 start no activity; only source 7 shows a message.
                assertNull(shadowOf(details).getNextStartedActivity());
                if (source == 7) Apps.expect(details, "Not available on this source");
            }

            // genre button: a search for 2, a message for 3, a book list for the others
            Apps.tap(details, "Fantasy");
            // Source 3 shows a message, and the loop skips its genre check.
            if (source == 3) {
                Apps.expect(details, "Not available in this source");
                assertNull(shadowOf(details).getNextStartedActivity());
                continue;
            }
            Activity genre = source == 2 ? Apps.next(details, SearchActivity.class) : Apps.next(details, BooksActivity.class);
            List<String> shown = bookTitles(grid(genre));
            // The genre list must hold this book and only Fantasy books.
            assertTrue(source + " " + shown, shown.contains(moss.title) && catalogueTitles("Fantasy").containsAll(shown));
        }
    }

    @Test
    public void bookDetailsShowEveryFieldChaptersTabsFavouriteAndShare() {
        MangaSites.Book crane = book("Paper Crane Detective");
        // Registers an activity for image/jpeg ACTION_SEND so the share chooser has a target to
        // resolve.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("image/jpeg"), shareTarget());
        for (int source : SOURCES) {
            Activity main = mainOn(source);
            BookDetailsActivity details = details(main, crane.title);
            // The book's address is kept before the favourite steps, because the database is
            // checked by it.
            String url = Globals.getInstance().getBook().getUrlBook();
            assertEquals(crane.title, shown(details, R.id.infobook_title));
            assertEquals("Author: " + crane.author, shown(details, R.id.infobook_bt_author));
            assertEquals("Status: " + crane.status, shown(details, R.id.infobook_status));
            assertEquals(crane.summary, shown(details, R.id.infobook_summary));
            ViewGroup genres = (ViewGroup) details.findViewById(R.id.infobook_categorias);
            // The genre buttons show the catalogue genres in the same order.
            assertEquals(crane.genres, Apps.texts(genres));
            // The cover counts as loaded once Glide has set a GlideBitmapDrawable.
            Apps.waitUntil("the cover", () -> ((android.widget.ImageView) details.findViewById(R.id.infobook_img)).getDrawable()
                    instanceof com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable);

            // tabs: Summary first, then Chapters with the chapters (MangaReader adds two marker rows)
            View summaryTab = details.findViewById(R.id.tab_summary), chaptersTab = details.findViewById(R.id.tab_chapters);
            assertEquals(View.VISIBLE, summaryTab.getVisibility());
            assertEquals(View.GONE, chaptersTab.getVisibility());
            Apps.tap(details, "Chapters");
            assertEquals(View.GONE, summaryTab.getVisibility());
            assertEquals(View.VISIBLE, chaptersTab.getVisibility());
            ListView chapters = (ListView) details.findViewById(R.id.chapters_list);
            int count = crane.chapters.size();
            // MangaReader lists the latest three again under a marker row, and all of them under another
            assertEquals(source == 7 ? count + Math.min(3, count) + 2 : count, chapters.getAdapter().getCount());
            Apps.waitUntil("the chapter rows", () -> chapters.getChildCount() > 1);
            TextView first = (TextView) chapters.getChildAt(0).findViewById(R.id.chapter_row_title);
            // Only on source 7 is the first row's title bold.
            assertEquals(source == 7, first.getTypeface() == Typeface.DEFAULT_BOLD);

            // favourite: kept in the database, and the book then opens on its chapters
            Apps.tap(details, "Add to favorite");
            Apps.expect(details, "Del from favorite");
            assertTrue(DBAdapter.getInstance().isFavorite(url));
            // Opening the book again while it is a favourite must show the Chapters tab at once.
            BookDetailsActivity again = details(main, crane.title);
            assertEquals(View.VISIBLE, again.findViewById(R.id.tab_chapters).getVisibility());
            Apps.tap(again, "Del from favorite");
            Apps.expect(again, "Add to favorite");
            assertFalse(DBAdapter.getInstance().isFavorite(url));

            Apps.tap(again, "Share");
            // The share goes through a chooser that wraps the ACTION_SEND intent in EXTRA_INTENT.
            Intent chooser = shadowOf(again).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(crane.title + " #manga"));
        }

        // Taadd shows an author it has no page for as plain text: the details still load, with no author button
        BookDetailsActivity unknown = details(mainOn(8), "Whispering Tram Line");
        assertEquals("Whispering Tram Line", shown(unknown, R.id.infobook_title));
        assertEquals(View.GONE, unknown.findViewById(R.id.infobook_bt_author).getVisibility());
    }

    @Test
    public void aLicensedBookGivesItsMessageWhileAnUnderAgedWarningStillOpens() {
        Activity main = mainOn(2);
        BookDetailsActivity licensed = details(main, "The Turnip Emperor");
        // A licensed book on source 2 shows the message and leaves the title empty.
        Apps.expect(licensed, "This books has been licensed in your country and it is not available in this source");
        assertEquals("", shown(licensed, R.id.infobook_title));
        BookDetailsActivity horror = details(main, "Harbor of Quiet Bells");
        // The other book opens with its title despite its warning.
        assertEquals("Harbor of Quiet Bells", shown(horror, R.id.infobook_title));
    }

    @Test
    public void withTheSitesDownEachScreenShowsItsMessageAndFixedCategoriesStillShow() throws Exception {
        // Loads a list while the server runs, so the grid already holds books when the server
        // stops.
        Activity main = mainOn(6);
        Apps.tap(main, "Updated");
        BooksActivity books = Apps.next(main, BooksActivity.class);
        String first = grid(books).get(0).getTitle();
        // From here on, every fetch fails to connect.
        sites.stop();
        try {
            openBook(books, first);
            Apps.expect(Apps.next(books, BookDetailsActivity.class), "We can't load the book details. Maybe Licensed.");
            // Tapping page 2 must show the data message and leave the grid as it was.
            for (Button b : pageButtons(books)) if (b.getText().toString().equals("2")) b.performClick();
            Apps.expect(books, "We could not get the data. Try again");
            assertEquals(first, gridNow(books).get(0).getTitle());

            for (int source : SOURCES) {
                Activity down = mainOn(source);
                // Each main screen shows an alert whose text names ConnectException.
                Apps.waitUntil("the alert", () -> Apps.texts(down.getWindow().getDecorView()).stream()
                        .anyMatch(t -> t.contains("ConnectException")));
                Apps.tap(down, "Categories");
                CategoriesActivity categories = Apps.next(down, CategoriesActivity.class);
                ListView list = (ListView) categories.findViewById(R.id.categorias_list);
                // Sources 6 and 7 fetch their genre list, so they show a message and no adapter;
                // the others still show a fixed list of more than 20 genres.
                if (source == 6 || source == 7) {
                    Apps.expect(categories, "For some reason we can't load the categories. Try again or contact us");
                    assertNull(list.getAdapter());
                } else {
                    assertTrue(list.getAdapter().getCount() > 20);
                }
            }
        } finally {
            // Runs even when an assertion fails. The new server gets a new port and the proxy
            // settings are set again, and the AfterClass method then stops this one.
            sites = Apps.startSites();
        }
    }
}
