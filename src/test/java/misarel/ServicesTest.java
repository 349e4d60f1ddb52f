/*
 * Checks the online backup, the version check and update download, the ad configuration and the
 * menu links. Each test launches activities against the local sites after setting their fields
 * (version, ads, download) to shape what the app receives, then checks uploads and requests.
 * adsFile keeps the ad file the sites started with, so resetSites can restore it after every test
 * together with version 0 and no download. Tests that stop the sites start new ones and refresh
 * adsFile. attention polls for the update offer once the version request is seen, and update
 * carries the offer through its download, which the signature test repeats once per archive.
 */
package misarel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.calrotor.ads.AdApp;
import com.misarel.play.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import misarel.clases.BookDetails;
import misarel.clases.DBAdapter;

/** Jobs 16 to 19: online backup, update check, ads, links. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest extends AppTest {

    /**
     * Static because it is set in a BeforeClass method, which JUnit requires to be static.
     */
    static Path adsFile;

    @BeforeClass
    public static void keepTheAdConfiguration() {
        // Captured before any test swaps sites.ads for a temporary file.
        adsFile = sites.ads;
    }

    @After
    public void resetSites() {
        sites.version = 0;
        sites.ads = adsFile;
        sites.download = null;
    }

    /**
     * Each call writes a new temporary file, which the sites then serve as the ad configuration.
     */
    static void ads(String json) throws Exception {
        Path file = Files.createTempFile("ads", ".json");
        Files.writeString(file, json);
        sites.ads = file;
    }

    /** The update offer, if the version check brings one within a second of its request. */
    static AlertDialog attention() throws InterruptedException {
        Apps.waitUntil("the version check", () -> sites.requests.contains("http://ws.app-backend.example/ws/version.php"));
        // After the version request, the latest alert is checked up to 50 times with a 20 ms sleep
        // each time, about a second in all; null means no offer came. The title check skips any
        // other alert.
        for (int i = 0; i < 50; i++) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && "Attention".contentEquals(shadowOf(dialog).getTitle())) return dialog;
            Apps.waitUntil("a moment", () -> true);
            Thread.sleep(20);
        }
        return null;
    }

    // the upload's TLS is the JDK's, which breaks when the Android crypto provider comes first
    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public void onlineBackupWarnsOnShortCredentialsAndUploadsTheExportIntoTheUsersFolder() throws Exception {
        BookDetails book = new BookDetails();
        book.setTitle("Moss and Meteor");
        book.setUrlBook("http://mangafox.me/manga/moss_and_meteor/");
        DBAdapter.getInstance().insertBook(book);
        DBAdapter.getInstance().insertRead(book.getUrlBook(), "c1");
        CreateBackupActivity backup = (CreateBackupActivity) Apps.start(new Intent(RuntimeEnvironment.getApplication(), CreateBackupActivity.class));
        EditText user = (EditText) backup.findViewById(R.id.backup_user), pass = (EditText) backup.findViewById(R.id.backup_pass);

        // With the user empty and a three-character password the check fails, and only the warning
        // shows.
        pass.setText("abc");
        Apps.tap(backup, "Create online backup");
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The user must be 8 chars at last and password 4 chars at last.", shadowOf(warning).getMessage().toString());

        // the folder is the MD5 of user and password, two hex digits a byte
        user.setText("otter.saves@mail.example");
        pass.setText("pear77");
        Apps.tap(backup, "Create online backup");
        // The expected folder name is worked out beforehand for this user and password, and
        // backup.mgz is the export's file name.
        File uploaded = sites.uploads.resolve("093b10cc075f9b7765cdd422ca591677").resolve("backup.mgz").toFile();
        // The upload is done when the file exists and the latest dialog is no longer showing.
        Apps.waitUntil("the upload", () -> uploaded.exists() && !ShadowDialog.getLatestDialog().isShowing());
        File exported = new File(backup.getExternalCacheDir(), "MisaRelBackup/backup.mgz");
        // The uploaded bytes must equal the export left in the external cache, which holds two
        // lines here.
        assertArrayEquals(Files.readAllBytes(exported.toPath()), Files.readAllBytes(uploaded.toPath()));
        assertEquals(2, Files.readAllLines(uploaded.toPath()).size());
        assertTrue(sites.requests.contains("https://uploads.example/backups/upload.php"));

        // a failed upload shows why
        sites.stop();
        try {
            Apps.tap(backup, "Create online backup");
            // Matching onnect accepts both Connect and connect in the error message.
            Apps.waitUntil("the error", () -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("onnect"));
        } finally {
            // New sites replace the stopped ones, and adsFile is refreshed from them, so
            // resetSites restores a path the new sites know.
            sites = Apps.startSites();
            adsFile = sites.ads;
        }
    }

    /** The downloaded update, where MainActivity puts it. */
    static File apk(android.content.Context main) {
        return new File(main.getExternalCacheDir(), "MisaRel.apk");
    }

    /** Offers version 2 to the app, says Ok and waits for the download to end. */
    static Activity update() throws InterruptedException {
        // Version 2 must be offered, whereas the next test shows 1, 0 and -1 are not.
        sites.version = 2;
        // Clearing the requests and alerts first keeps attention from matching an earlier launch's
        // request or offer.
        sites.requests.clear();
        ShadowAlertDialog.reset();
        Activity main = Apps.launch();
        AlertDialog offer = attention();
        assertEquals("We found a new version.\nWe strongly recommended to update.\nDo you want to download?",
                shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Apps.waitUntil("the download dialog", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals("Downloading...", shadowOf((ProgressDialog) progress).getMessage().toString());
        // The download is over when the progress dialog closes.
        Apps.waitUntil("the download", () -> !progress.isShowing());
        return main;
    }

    @Test
    public void aNewerVersionIsOfferedAndADownloadThatIsNotAPackageIsDeleted() throws Exception {
        // With sites.download left null, the downloaded file is not a package, so it must be gone
        // and no installer started.
        Activity main = update();
        assertFalse(apk(main).exists());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void theSameOrAnOlderVersionIsNotOffered() throws Exception {
        for (int version : new int[] {1, 0, -1}) {
            sites.version = version;
            sites.requests.clear();
            ShadowAlertDialog.reset();
            Apps.launch();
            assertNull(String.valueOf(version), attention());
        }
    }

    @Test
    public void onlyAPackageSignedLikeTheInstalledAppOpensTheInstaller() throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The installed app gets signature 0a0b; each archive case changes either the package name
        // or the signature.
        pm.getInternalMutablePackageInfo("com.misarel.play").signatures = new Signature[] {new Signature("0a0b")};
        String[][] archives = {{"com.misarel.play", "0c0d"}, {"com.other.app", "0a0b"}, {"com.misarel.play", "0a0b"}};
        for (String[] archive : archives) {
            PackageInfo info = new PackageInfo();
            info.packageName = archive[0];
            info.signatures = new Signature[] {new Signature(archive[1])};
            // The archive info is registered for the path where the download lands, so the app
            // reads it when checking the file.
            pm.setPackageArchiveInfo(apk(RuntimeEnvironment.getApplication()).getAbsolutePath(), info);
            Activity main = update();
            Intent installer = shadowOf(main).getNextStartedActivity();
            // Only the third archive has both the app's package name and its signature, so only it
            // keeps the file and starts the installer.
            boolean same = archive == archives[2];
            assertEquals(same, apk(main).exists());
            assertEquals(same, installer != null);
        }
        // A launch with no offer accepted starts no installer, even though the last accepted
        // package is still on disk.
        Intent installer = shadowOf(Apps.launch()).getNextStartedActivity();
        assertNull(installer);
    }

    @Test
    public void theAdConfigurationIsInstalledAndAWebAdShowsInEachAdBox() throws Exception {
        String code = "http://ads.adnetwork.example/web_ad.php";
        // One ad with fill rate 1 under an overall fill rate of 100.
        ads("{\"fireevent\":\"view\",\"fillrate\":100,\"ads\":[{\"code\":\"" + code + "\",\"fillrate\":1,\"idempresa\":10}]}");
        DBAdapter.getInstance().insertBook(new BookDetails());
        Activity main = Apps.launch();
        // One slot, because the single ad has a fill rate of 1.
        Apps.waitUntil("the configuration", () -> AdApp.getInstance().getAdSlotSize() == 1);
        assertEquals(code, AdApp.getInstance().getAdSlot(0).getCode());

        Apps.tap(main, "Updated");
        webAd(Apps.next(main, BooksActivity.class), code);
        Apps.tap(main, "Favorites");
        FavsActivity favs = Apps.next(main, FavsActivity.class);
        webAd(favs, code);
        settle(favs);
        BookDetailsActivity details = chapters(8, "Classic viewer", "Moss and Meteor");
        webAd(details, code);
        // Row 0 opens in the classic reader, the choice made by the Classic viewer button.
        webAd(read(details, 0, PicClassicActivity.class), code);
    }

    /** The ad box of the screen shows the web ad once its delay is over. */
    static void webAd(Activity screen, String code) {
        ViewGroup box = (ViewGroup) screen.findViewById(R.id.ad_engine);
        Apps.waitUntil("the web ad", () -> box.getChildCount() == 1 && box.getChildAt(0) instanceof WebView);
        // The web ad loads its code address with ?v=1 appended.
        assertEquals(code + "?v=1", shadowOf((WebView) box.getChildAt(0)).getLastLoadedUrl());
    }

    @Test
    public void eachSlotCountsAsOftenAsItsFillRateAndAZeroFillRateShowsNoAd() throws Exception {
        // Slots follow each ad's fill rate: A three times, B once and C, at 0, not at all, giving
        // A, A, A, B. The overall fill rate of 0 then leaves the ad box empty.
        ads("{\"fireevent\":\"view\",\"fillrate\":0,\"ads\":["
                + "{\"code\":\"A\",\"fillrate\":3,\"idempresa\":10},{\"code\":\"B\",\"fillrate\":1,\"idempresa\":4},"
                + "{\"code\":\"C\",\"fillrate\":0,\"idempresa\":10}]}");
        Activity main = Apps.launch();
        Apps.waitUntil("the configuration", () -> AdApp.getInstance().getAdSlotSize() > 0);
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < AdApp.getInstance().getAdSlotSize(); i++) codes.add(AdApp.getInstance().getAdSlot(i).getCode());
        assertEquals(List.of("A", "A", "A", "B"), codes);

        BookDetailsActivity details = details(main, "Moss and Meteor");
        // Two seconds of main-looper time let delayed tasks run, so an empty box afterwards is not
        // merely an ad still pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, ((ViewGroup) details.findViewById(R.id.ad_engine)).getChildCount());
    }

    @Test
    public void aFailedAdConfigurationStillChecksTheVersion() throws Exception {
        // The path under uploads was never written, so the ad request fails.
        sites.ads = sites.uploads.resolve("missing.json");
        sites.version = 2;
        Apps.launch();
        assertTrue(attention() != null);
    }

    @Test
    public void anAdConfigurationWithoutSlotsStillChecksTheVersion() throws Exception {
        // Files.write returns the path it wrote, so the file with no slots is written and served
        // in one step.
        sites.ads = Files.write(sites.uploads.resolve("no-slots.json"),
                "{\"fireevent\":\"view\",\"fillrate\":100,\"ads\":[]}".getBytes("UTF-8"));
        sites.version = 2;
        Apps.launch();
        assertTrue(attention() != null);
    }

    @Test
    public void linksOpenTwitterTheStorePageTheMailChooserAndTheDisclaimer() {
        Activity main = Apps.launch();
        Apps.tap(main, "Menu");
        Apps.tap(main, "Twitter");
        assertEquals("http://twitter.com/appaccount", shadowOf(main).getNextStartedActivity().getDataString());
        Apps.tap(main, "Rate");
        assertEquals("https://play.google.com/store/apps/details?id=com.misarel.play",
                shadowOf(main).getNextStartedActivity().getDataString());
        Apps.tap(main, "Report a problem");
        // Reporting a problem goes through a chooser that wraps a send intent carrying the support
        // address and subject.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"support@app-support.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("MisaRel InApp Message", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        Apps.tap(main, "Disclaimer");
        // The disclaimer screen must show the app's disclaimer string resource.
        Apps.expect(Apps.next(main, DisclaimerActivity.class), main.getString(R.string.disclaimer));
    }
}
