/*
 * Home screen that loads the current source's hot books into an auto-advancing ViewPager and opens
 * listing, detail, search and settings screens. Listing buttons choose a URL for the source stored
 * in globals and open BooksActivity, and book taps store a Book in globals before opening
 * BookDetailsActivity. The page roll is driven by TopRoll messages with code 1 and gated by
 * _isPaused, which onPause, getHotBooks and the side menu toggle all change. Each onResume fetches
 * the ad configuration and then checks the latest version, which can lead to a download, a
 * signature check and the package installer. Database backup, restore and clearing run on worker
 * threads and report back through handler.
 */
package misarel;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.misarel.play.R;
import com.calrotor.ads.AdApp;
import com.calrotor.ads.AdSlot;
import com.calrotor.tools.wbanner.WBanner;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import misarel.clases.Book;
import misarel.clases.Books;
import misarel.clases.DBAdapter;
import misarel.clases.Downloader;
import misarel.clases.Globals;
import misarel.clases.Globals.Sources;
import misarel.clases.Maintenance;
import misarel.clases.Preferencias;
import misarel.fetcher.FetcherVolley;
import misarel.fetcher.Hub;
import misarel.fetcher.Responses;

public class MainActivity extends BaseActivity {

    /**
     * Milliseconds between automatic page advances, 5000, used both when the roll is started and
     * each time TopRoll reschedules itself.
     */
    private final static int ROLLER_DELAY = 5 * 1000;
    private ViewPager _viewPager;
    /**
     * Backing list for the pager. It starts empty, so the pager has no pages until getHotBooks
     * succeeds and replaces this object.
     */
    private Books _books;
    private ProgressBar _progress;
    private TopRoll _topRoll;
    /**
     * When true, TopRoll still handles a message already queued but schedules no next one, so the
     * roll stops after at most one more step.
     */
    private boolean _isPaused;
    private LinearLayout _mainView;
    /**
     * Side panel state used by switchPanel. While it is true, onResume does not restart the roll.
     */
    private boolean _isMenuVisible;
    private WBanner _homeBanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        _mainView = (LinearLayout) findViewById(R.id.main_view);
        _progress = (ProgressBar) findViewById(R.id.progress_main);
        _homeBanner = (WBanner) findViewById(R.id.home_banner);
        _viewPager = (ViewPager) findViewById(R.id.main_pager);
        _books = new Books();
        // TopRoll is built on the main thread here, so its messages are handled on the main looper
        // and may touch views directly.
        _topRoll = new TopRoll();
        ((TextView) findViewById(R.id.sidemenu_version)).setText(String.format("MisaRel %s", globals.appVersion));

        // Counts launches and sometimes runs cache maintenance before the first network load
        // starts.
        checkMaintenance();
        // The hot list loads once per creation. onResume only restarts the roll and does not
        // reload the list.
        getHotBooks();
    }

    @Override
    public void onDestroy() {
        try {
            // Drops any pending page advance so none fires after destruction. Any exception is
            // swallowed so super.onDestroy still runs.
            _topRoll.removeMessages(1);
        } catch (Exception e) {
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Writes the current source back to preferences and refreshes the source label, so a
        // source changed elsewhere shows on return.
        updateSource(globals.getSource());

        // The roll resumes only when books have loaded and the menu is closed. Otherwise it stays
        // stopped until a load succeeds or switchPanel closes the menu.
        if (_books.getBooksSize() > 0 && !_isMenuVisible) {
            _isPaused = false;
            _topRoll.sendEmptyMessageDelayed(1, ROLLER_DELAY);
        }

        // The version check runs from this callback, which runs after every ad fetch.
        getAdApp(new misarel.clases.Callback() {
            @Override
            public void run() {
                checkLatestVersion();
            }
        });

        // The banner page request passes the app version as the v query parameter.
        _homeBanner.loadUrl(String.format("http://ws.app-backend.example/ws/home_banner.php?v=%s", globals.appVersion));

        track("/main-activity");
    }

    @Override
    protected void onPause() {
        // Stops the roll while the activity is hidden. onResume starts it again under its own
        // conditions.
        _isPaused = true;
        _topRoll.removeMessages(1);
        super.onPause();
    }

    public void btFavoriteBooksTap(View v) {
        track("/bt-favs");
        startActivity(new Intent(this, FavsActivity.class));
    }

    public void btTopViewedTap(View v) {
        track("/bt-top-viewed");

        // The listing buttons pick a URL for the current source, store it with globals.setUrlBooks
        // and open BooksActivity. An unmatched source stores the empty initial value and still
        // opens the screen.
        String url = "";

        // Select the correct URL Source
        switch (globals.getSource()) {
            case Sources.MANGAFOX:
                url = "http://mangafox.me/directory/";
                break;
            case Sources.MANGAHERE_EN:
                url = "http://www.mangahere.co/directory/?views.za";
                break;
            case Sources.MANGAGO:
                // Mangago stores the string "top-view" here rather than a page address.
                url = "top-view";
                break;
            case Sources.MANGAREADER:
                url = "http://www.mangareader.net/popular";
                break;
            case Sources.TAADD:
                url = "http://www.taadd.com/list/Hot-Book/";
                break;
            default:
                break;
        }

        // The URL must be stored before invokeBookActivity, because it passes nothing in the
        // Intent.
        globals.setUrlBooks(url);
        invokeBookActivity();
    }

    public void btUpdatedTap(View v) {
        track("/bt-updated");

        String url = "";

        switch (globals.getSource()) {
            case Sources.MANGAFOX:
                url = "http://mangafox.me/directory/updated/?latest";
                break;
            case Sources.MANGAHERE_EN:
                url = "http://www.mangahere.co/directory/?last_chapter_time.za";
                break;
            case Sources.MANGAGO:
                url = "http://www.mangago.me/list/latest/all/1/";
                break;
            case Sources.MANGAREADER:
                url = "http://www.mangareader.net/latest";
                break;
            case Sources.TAADD:
                url = "http://www.taadd.com/list/New-Update";
                break;
            default:
                break;
        }

        globals.setUrlBooks(url);
        invokeBookActivity();
    }

    public void btNewBooksTap(View v) {
        track("/bt-new-books");

        String url = "";

        switch (globals.getSource()) {
            case Sources.MANGAFOX:
                url = "http://mangafox.me/directory/new/?latest";
                break;
            case Sources.MANGAHERE_EN:
                url = "http://www.mangahere.co/new/?last_chapter_time.az";
                break;
            case Sources.MANGAGO:
                url = "http://www.mangago.me/list/new/all/1/";
                break;
            case Sources.MANGAREADER:
                // This case stores the same address as the matching case in btUpdatedTap.
                url = "http://www.mangareader.net/latest";
                break;
            case Sources.TAADD:
                url = "http://www.taadd.com/list/New-Book/";
                break;
            default:
                break;
        }

        globals.setUrlBooks(url);
        invokeBookActivity();
    }

    public void btCompletedTap(View v) {
        track("/completed-tapped");

        String url = "";

        switch (globals.getSource()) {
            case Sources.MANGAFOX:
                url = "http://mangafox.me/directory/completed/?latest";
                break;
            case Sources.MANGAHERE_EN:
                url = "http://www.mangahere.co/completed/?last_chapter_time.za";
                break;
            case Sources.MANGAGO:
                url = "http://www.mangago.me/list/completed/all/1/";
                break;
            case Sources.MANGAREADER:
                url = "http://www.mangareader.net/search/?w=&rd=0&status=2&order=2&genre=0000000000000000000000000000000000000&p=0";
                break;
            case Sources.TAADD:
                url = "http://www.taadd.com/category/completed/";
                break;
            default:
                break;
        }

        globals.setUrlBooks(url);
        invokeBookActivity();
    }

    public void btCategoriesTap(View v) {
        track("/categories-tapped");
        startActivity(new Intent(this, CategoriesActivity.class));
    }

    public void btSurpriseMeTap(View v) {
        track("/surprise-tapped");

        // The book carries only a URL. A random int follows the '#', possibly negative (for
        // example "#-52"), so the URL string differs on each tap.
        Book book = new Book();

        switch (globals.getSource()) {
            case Sources.MANGAFOX:
                book.setUrlBook("http://mangafox.me/surprise.php#" + new Random().nextInt());
                break;
            case Sources.MANGAHERE_EN:
                book.setUrlBook("http://www.mangahere.co/random.htm#" + new Random().nextInt());
                break;
            case Sources.MANGAGO:
                // Returns before setBook, so no detail screen opens for Mangago. An unknown
                // source still opens the detail screen, with a book that has no URL set.
                Crouton.makeText(this, "No available on this source", Style.INFO).show();
                return;
            case Sources.MANGAREADER:
                book.setUrlBook("http://www.mangareader.net/random#" + new Random().nextInt());
                break;
            case Sources.TAADD:
                book.setUrlBook("http://www.taadd.com/surpriseme/#" + new Random().nextInt());
                break;
            default:
                break;
        }

        // BookDetailsActivity receives the book only through globals, so setBook must come before
        // startActivity.
        globals.setBook(book);
        startActivity(new Intent(this, BookDetailsActivity.class));
    }

    public void btSearchTap(View v) {
        startActivity(new Intent(this, SearchActivity.class));
    }

    private void invokeBookActivity() {
        startActivity(new Intent(this, BooksActivity.class));
    }

    private void getHotBooks() {

        // Shows the spinner and stops the roll before the request, so the pager does not advance
        // over data that is about to be replaced.
        _progress.setVisibility(View.VISIBLE);
        _topRoll.removeMessages(1);
        _isPaused = true;

        Hub.getHotBooks(new Responses.respBooks() {
            @Override
            public void onSuccess(Books books) {
                // _books must be replaced before the new adapter is set, because getCount and
                // instantiateItem read the field directly.
                _books = books;
                _progress.setVisibility(View.GONE);
                // Clears pages created by the previous adapter before the new one is attached.
                _viewPager.removeAllViews();
                _viewPager.setAdapter(new ViewPagerAdapter());
                _isPaused = false;
                // Restarts the roll even if the menu is open. TopRoll keeps rescheduling because
                // _isPaused was just cleared.
                _topRoll.sendEmptyMessageDelayed(1, ROLLER_DELAY);
            }

            @Override
            public void onFail(int code, String msg) {
                // On failure the old books and adapter stay and _isPaused stays true. The roll
                // stays stopped until a later success, switchPanel closing the menu, or onResume
                // with books present.
                _progress.setVisibility(View.GONE);
                Crouton.makeText(MainActivity.this, msg, Style.ALERT).show();
            }
        });
    }

    /**
     * Creates one page per hot book when the pager asks for it, always reading the outer _books
     * rather than a copy.
     */
    private final class ViewPagerAdapter extends PagerAdapter {

        LayoutInflater inflater;

        public ViewPagerAdapter() {
            this.inflater = LayoutInflater.from(MainActivity.this);
        }

        @Override
        public int getCount() {
            return _books.getBooksSize();
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // instantiateItem returns the page view itself as the key, so an identity comparison
            // matches a page to its key.
            return view == obj;
        }

        @Override
        public Object instantiateItem(View collection, int index) {
            // Inflated without a parent. The view is attached to the pager by addView below.
            RelativeLayout v = (RelativeLayout) inflater.inflate(R.layout.cell_post, null);

            ImageView pic = (ImageView) v.findViewById(R.id.cell_post_pic);
            TextView title = (TextView) v.findViewById(R.id.cell_post_title);

            Book book = _books.getBook(index);
            title.setText(Html.fromHtml(book.getTitle()));
            MisaRelApp.downloadImg(MainActivity.this, book.getUrlImg(), pic);

            // The listener keeps the index, not the book, so a tap uses whatever _books holds at
            // that moment.
            v.setOnClickListener(new ItemClick(index));

            ((ViewPager) collection).addView(v, 0);

            return v;
        }

        /**
         * Removes the view that instantiateItem returned. The cast expects every page to be the
         * RelativeLayout built there.
         */
        @Override
        public void destroyItem(View collection, int position, Object view) {
            ((ViewPager) collection).removeView((RelativeLayout) view);
        }
    }

    /**
     * Click handler for a pager page. It stores the book at its index in globals and opens the
     * detail screen.
     */
    private class ItemClick implements View.OnClickListener {

        private int index;

        public ItemClick(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View view) {
            track("/hot-updated-tapped");
            globals.setBook(_books.getBook(index));
            startActivity(new Intent(MainActivity.this, BookDetailsActivity.class));
        }
    }

    /**
     * Overrides dispatchMessage, so every message is treated as a page advance whatever its code.
     * Callers post only code 1, so removeMessages(1) cancels the roll.
     */
    private class TopRoll extends Handler {

        @Override
        public void dispatchMessage(Message msg) {
            // Moves to the next page and wraps at the end. With 5 books, page 4 becomes 5, which
            // is at least 5, so it wraps to 0. With 0 books, 1 is at least 0, so it stays at 0.
            int current = _viewPager.getCurrentItem();
            current++;

            if (current >= _books.getBooksSize()) {
                current = 0;
            }

            _viewPager.setCurrentItem(current);

            // Each advance schedules the next, which keeps the roll going until _isPaused is set
            // or the messages are removed.
            if (!_isPaused) {
                this.sendEmptyMessageDelayed(1, ROLLER_DELAY);
            }
        }
    }

    /**
     * Toggles the side panel. v is ignored, so the source buttons can pass null. Opening slides
     * the main view aside with Expander and stops the roll; closing slides it back with Collapser
     * and restarts the roll.
     */
    public void switchPanel(View v) {

        if (_isMenuVisible) {
            _mainView.startAnimation(new Collapser(_mainView));
            _isMenuVisible = false;
            _isPaused = false;
            // Closing restarts the roll even when no books are loaded. TopRoll then just stays on
            // page 0.
            _topRoll.sendEmptyMessageDelayed(1, ROLLER_DELAY);
        } else {
            _mainView.startAnimation(new Expander(_mainView));
            _isMenuVisible = true;
            _isPaused = true;
            _topRoll.removeMessages(1);
        }
    }

    public void btClearCacheTapped(View v) {
        // Runs the same maintenance that checkMaintenance triggers every few launches. The toast
        // text says this work happens in the background.
        Maintenance.run(getApplicationContext());
        Crouton.makeText(this, "Deleting caches files in background...", Style.INFO).show();
    }

    public void btClearChaptersTapped(View v) {
        // One listener serves both buttons and branches on the button id it receives.
        new AlertDialog.Builder(this)
                .setTitle("Are you sure?")
                .setMessage("Do you want clear all read chapters?")
                .setPositiveButton("Yes", dialogClearChaptersListener)
                .setNegativeButton("No", dialogClearChaptersListener)
                .show();
    }

    public void btClearFavoritesTapped(View v) {
        new AlertDialog.Builder(this)
                .setTitle("Are you sure?")
                .setMessage("Do you want clear your favorite books?")
                .setPositiveButton("Yes", dialogClearFavoritesListener)
                .setNegativeButton("No", dialogClearFavoritesListener)
                .show();
    }

    public void btTwitterTapped(View v) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/appaccount"));
        startActivity(browserIntent);
    }

    public void btRateTapped(View v) {
        // The store page address is built from this app's own package name.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + this.getApplicationContext().getPackageName()));
        startActivity(browserIntent);
    }

    public void btDisclaimerTapped(View v) {
        startActivity(new Intent(this, DisclaimerActivity.class));
    }

    public void btClassicViewerTapped(View v) {
        // Only a flag is stored here. The key string must match exactly wherever the viewer mode
        // is read.
        Preferencias.setBoolean("ClassicViewPagger", true);
        Crouton.makeText(this, "Classic view pager activated", Style.INFO).show();
    }

    public void btSwipingViewerTapped(View v) {
        Preferencias.setBoolean("ClassicViewPagger", false);
        Crouton.makeText(this, "Swiping view pager activated", Style.INFO).show();
    }

    public void btReportProblemTapped(View v) {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@app-support.example"});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "MisaRel InApp Message");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
        // The chooser lets the user pick which mail app sends the message, with the address and
        // subject already filled in.
        startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    }

    public void btCreateBackupTapped(View v) {

        // The arguments are title, message, indeterminate true and cancelable false, so the user
        // cannot dismiss the dialog while the export runs.
        final ProgressDialog progress = ProgressDialog.show(this, "", "Creating backup ...", true, false);

        // The export runs off the main thread. Dismissing the dialog and showing the toast are
        // posted through handler instead of being done on the worker.
        new Thread() {
            @Override
            public void run() {
                final DBAdapter db = DBAdapter.getInstance();
                // The string returned by exportData is shown to the user unchanged.
                final String msg = db.exportData();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();
                        Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
                    }
                });

            }
        }.start();

    }

    public void btRestoreBackupTapped(View v) {
        new AlertDialog.Builder(this)
                .setTitle("Are you sure?")
                .setMessage(
                        "Do you want restore the backup? All books and chapters will be deleted before.")
                .setPositiveButton("Yes", dialogRestoreBackupListener)
                .setNegativeButton("No", dialogRestoreBackupListener).show();
    }

    private void updateSource(int source) {
        // The source is saved to preferences first, then to globals. The label is then read back
        // from globals.
        Preferencias.setInt("Source", source);
        globals.setSource(source);
        TextView txSource = (TextView) findViewById(R.id.main_source);
        switch (globals.getSource()) {
            case Sources.MANGAHERE_EN:
                txSource.setText("MANGAHERE (EN)");
                break;
            case Sources.MANGAGO:
                txSource.setText("MANGAGO");
                break;
            case Sources.MANGAFOX:
                txSource.setText("MANGAFOX");
                break;
            case Sources.MANGAREADER:
                txSource.setText("MANGAREADER");
                break;
            case Sources.TAADD:
                txSource.setText("TAADD");
                break;
            // An unmatched source leaves the label's previous text in place.
            default:
                break;
        }
    }

    public void btMangagoTapped(View v) {
        // Order matters. switchPanel toggles the panel, and closing it schedules the roll.
        // getHotBooks then cancels that roll and keeps it paused until the new list arrives.
        updateSource(Sources.MANGAGO);
        switchPanel(null);
        getHotBooks();
        Crouton.makeText(this, "Mangago source activated", Style.INFO).show();
    }

    public void btMangaFoxTapped(View v) {
        updateSource(Sources.MANGAFOX);
        switchPanel(null);
        getHotBooks();
        Crouton.makeText(this, "MangaFox source activated", Style.INFO).show();
    }

    public void btMangaHereTapped(View v) {
        updateSource(Sources.MANGAHERE_EN);
        switchPanel(null);
        getHotBooks();
        Crouton.makeText(this, "MangaHere (EN) source activated", Style.INFO).show();
    }

    public void btMangaReaderTapped(View v) {
        updateSource(Sources.MANGAREADER);
        switchPanel(null);
        getHotBooks();
        Crouton.makeText(this, "MangaReader source activated", Style.INFO).show();
    }

    public void btTaaddTapped(View v) {
        updateSource(Sources.TAADD);
        switchPanel(null);
        getHotBooks();
        Crouton.makeText(this, "Taadd source activated", Style.INFO).show();
    }

    // listener
    private final DialogInterface.OnClickListener dialogClearChaptersListener = new DialogInterface.OnClickListener() {
        // Yes clears all read chapters on a worker thread and reports the count. No only
        // dismisses. Any other button id is ignored.
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {

                    final ProgressDialog progress = new ProgressDialog(MainActivity.this);
                    progress.setIndeterminate(true);
                    progress.setMessage("Cleanning...");
                    progress.show();

                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            // The returned count goes straight into the toast; for example, 12
                            // gives "12 Chapters cleared".
                            final int total = DBAdapter.getInstance().deleteAllReadChapters();
                            System.gc();

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    progress.dismiss();
                                    Toast.makeText(MainActivity.this, total + " Chapters cleared", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }.start();
                    break;
                }
                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;
            }
        }
    };

    // listener
    private final DialogInterface.OnClickListener dialogClearFavoritesListener = new DialogInterface.OnClickListener() {
        // Same flow as the chapters listener, but it deletes all favorites and reports how many
        // were removed.
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {

                    final ProgressDialog progress = new ProgressDialog(MainActivity.this);
                    progress.setIndeterminate(true);
                    progress.setMessage("Cleanning...");
                    progress.show();

                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            final int total = DBAdapter.getInstance().deleteAllFavorites();
                            System.gc();

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    progress.dismiss();
                                    Toast.makeText(MainActivity.this, total + " favorite books deleted", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }.start();
                    break;
                }
                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;
            }
        }
    };

    final DialogInterface.OnClickListener dialogRestoreBackupListener = new DialogInterface.OnClickListener() {
        // Yes shows a non-cancelable dialog, runs importData on a worker thread and shows its
        // returned message. No only dismisses.
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:

                    final ProgressDialog progress = ProgressDialog.show(MainActivity.this, "",
                            "Restoring backup ...", true, false);

                    new Thread() {
                        @Override
                        public void run() {

                            DBAdapter db = DBAdapter.getInstance();
                            final String msg = db.importData();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    progress.dismiss();
                                    Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }.start();

                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;
            }
        }
    };

    private void checkMaintenance() {
        // Launch counter. A stored 10 becomes 11. On the next launch 11 is over 10, so maintenance
        // runs and the counter resets to 1. Counting from 1, maintenance therefore runs on every
        // 11th creation.
        int runs = Preferencias.getInt("Runs");
        if (runs > 10) {
            Preferencias.setInt("Runs", 1);
            Maintenance.run(getApplicationContext());
        } else {
            runs++;
            Preferencias.setInt("Runs", runs);
        }
    }

    private void checkLatestVersion() {
        // Called from the getAdApp callback, so it runs on every resume whether or not the ad
        // fetch succeeded.
        FetcherVolley.getLatestVersion("http://ws.app-backend.example/ws/version.php",
                new Responses.respString() {
                    @Override
                    public void onSuccess(String version) {

                        // The reply "-1" is skipped. Otherwise the reply is compared as an
                        // integer: with appVersion 41, "42" shows the dialog and "41" does not.
                        // Any other non-numeric reply makes Integer.valueOf throw
                        // NumberFormatException.
                        if (!version.equals("-1") && globals.appVersion < Integer.valueOf(version)) {

                            new AlertDialog.Builder(MainActivity.this)
                                    .setTitle("Attention")
                                    .setMessage("We found a new version.\nWe strongly recommended to update.\nDo you want to download?")
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton("Ok",
                                            new DialogInterface.OnClickListener() {

                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int id) {
                                                    dialog.cancel();
                                                    // The dialog is cancelled before the download
                                                    // starts, so only the download's progress dialog
                                                    // stays on screen.
                                                    downloadLatestVersion();
                                                }
                                            })
                                    .setNegativeButton("No, thanks.",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int id) {
                                                    dialog.cancel();
                                                }
                                            }).setCancelable(true).show();
                        }
                    }

                    @Override
                    public void onFail(int code, String msg) {
                        // A failed check is only logged, and the user sees nothing.
                        Globals.log("Unable check latest version");
                    }
                });
    }

    private void downloadLatestVersion() {

        // A horizontal bar from 0 to 100, driven by the OnUpdateProgress callback below.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Downloading...");
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.show();

        File apkFile;

        // Uses the external cache directory when external storage is mounted, and the internal
        // cache otherwise. The file name is the same in both places.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            apkFile = new File(this.getExternalCacheDir(), "MisaRel.apk");
        } else {
            apkFile = new File(this.getCacheDir(), "MisaRel.apk");
        }

        // Deletes any file left from an earlier download, so the new download does not meet an old
        // file at that path.
        if (apkFile.exists()) {
            apkFile.delete();
        }

        Downloader downloader = new Downloader();
        downloader.downloadFile("http://www.app-download.example/download", apkFile.getAbsolutePath(),
                new Downloader.OnDownloadComplete() {
                    @Override
                    public void downloadComplete(String pathFile) {
                        progressDialog.dismiss();
                        // An empty path skips the installer. The progress dialog has already been
                        // dismissed in both cases.
                        if (!pathFile.equals("")) {
                            try {
                                File file = new File(pathFile);
                                // Anything that fails the signature check is deleted and nothing
                                // more happens. The user gets no message.
                                if (!hasSameSignatureAsInstalled(file)) {
                                    file.delete();
                                    return;
                                }
                                Uri appUri = Uri.fromFile(file);
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(appUri, "application/vnd.android.package-archive");
                                startActivity(intent);

                            } catch (Exception e) {
                                // Exceptions while building or starting the installer Intent show
                                // an error with the exception text.
                                showError(MainActivity.this, "We can't open the installer", e.getMessage());
                            }
                        }
                    }
                }, new Downloader.OnUpdateProgress() {
                    @Override
                    public void updateProgress(int progress) {
                        progressDialog.setProgress(progress);
                    }
                });
    }

    /**
     * Reads the downloaded archive's signatures and package name with PackageManager. It returns
     * true only when the package name equals this app's and both signature arrays are equal
     * element by element in the same order. Any exception yields false.
     */
    private boolean hasSameSignatureAsInstalled(File apk) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            // A missing, unparseable or unsigned archive, or one for another package, fails
            // immediately.
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares each Signature with equals, so the same certificates in a
            // different order do not match.
            return installed.signatures != null && Arrays.equals(archive.signatures, installed.signatures);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Fetches the ad configuration. On success with slots, it installs that configuration as the
     * shared AdApp instance. The callback runs after every fetch, successful or not.
     */
    private void getAdApp(final misarel.clases.Callback callback) {
        // The request is keyed by Globals.ID_APP.
        FetcherVolley.getAdApp(Globals.ID_APP, new Responses.respAdApp() {
            @Override
            public void onSuccess(AdApp adApp) {
                // A reply with an error or with no slots is not installed, so any AdApp instance
                // set earlier stays in place.
                if (adApp.getError() == null && adApp.getAdSlotSize() != 0) {
                    ArrayList<AdSlot> adSlots = new ArrayList<AdSlot>();

                    // each slot is repeated as many times as its fill rate
                    for (int i = 0; i < adApp.getAdSlotSize(); i++) {
                        // For example, slot A with fill rate 3 and slot B with fill rate 1 give
                        // the list A, A, A, B. A fill rate of 0 or below leaves the slot out.
                        for (int k = 0; k < adApp.getAdSlot(i).getFillRate(); k++) {
                            adSlots.add(adApp.getAdSlot(i));
                        }
                    }

                    adApp.setAdSlots(adSlots);

                    // The expanded list replaces the slots before the object becomes the shared
                    // instance.
                    AdApp.setInstance(adApp);
                }

                // The callback runs after success or failure alike, so the version check never
                // waits on ad setup succeeding.
                callback.run();
            }

            @Override
            public void onFail(int code, String msg) {
                callback.run();
            }
        });
    }

    // private classes
    private static class Collapser extends Animation {

        /**
         * Slides the main view from its current left edge back to 0, using geometry taken when the
         * animation was constructed.
         */
        private View _v;
        private int _left;
        private int _width;
        private int _height;

        /**
         * Left edge and measured size are read when the menu closes. The animation then moves the
         * view between these fixed values.
         */
        public Collapser(View v) {
            this._v = v;
            this._left = v.getLeft();
            this._width = _v.getMeasuredWidth();
            this._height = _v.getMeasuredHeight();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            // 500 ms with an accelerating curve. setFillAfter keeps the final transformation after
            // the animation ends.
            this.setDuration(500);
            this.setFillAfter(true);
            this.setInterpolator(new AccelerateInterpolator());
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);

            // The left edge shrinks linearly toward 0. For example, with _left 400, t 0.5 gives
            // 200 and t 1 gives 0. The right edge stays at _width.
            int left = (int) (_left - (_left * interpolatedTime));
            _v.layout(left, 0, _width, _height);
        }
    }

    /**
     * Slides the main view right until its left edge is at 80% of its measured width, exposing the
     * side panel. For example, a width of 500 ends at left 400.
     */
    private static class Expander extends Animation {

        private View _v;
        private int _width;
        private int _height;

        public Expander(View v) {
            this._v = v;
            // The measured size is taken when the menu opens. The animation always starts from a
            // left edge of 0 rather than the view's current position.
            this._width = _v.getMeasuredWidth();
            this._height = _v.getMeasuredHeight();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            this.setDuration(500);
            this.setFillAfter(true);
            this.setInterpolator(new AccelerateInterpolator());
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // Moves linearly: with _width 500, t 0.5 gives 200 and t 1 gives 400. The right edge
            // stays at _width, so the visible part narrows.
            int left = (int) ((_width * 0.8) * interpolatedTime);
            _v.layout(left, 0, _width, _height);
        }
    }
}
