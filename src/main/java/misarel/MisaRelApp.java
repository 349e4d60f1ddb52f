/*
 * Sets up process-wide state once when the application starts: the analytics tracker, preferences,
 * the chosen content source, the app version, the database adapter and the network fetcher, all
 * stored in singletons or static members for later screens. Two static helpers load remote images
 * into views through Glide, with a placeholder while loading and the full source download kept in
 * the disk cache.
 */
package misarel;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.misarel.play.R;

import misarel.clases.DBAdapter;
import misarel.clases.Globals;
import misarel.clases.Globals.Sources;
import misarel.clases.Preferencias;
import misarel.fetcher.FetcherVolley;

public class MisaRelApp extends Application {

  @Override
  public void onCreate() {
    super.onCreate();

    // Google Analytics
    Globals.tracker = GoogleAnalytics.getInstance(getApplicationContext()).newTracker("UA-XXXXXXX-X");

    Preferencias.init(this);
    int source = Preferencias.getInt("Source");
    // A stored source of 0 is replaced by Taadd before it reaches Globals.
    Globals.getInstance().setSource((source == 0) ? Sources.TAADD : source);

    // get version of the app
    Globals.getInstance().appVersion = getCurrentVersion();

    // init DBAdapter
    DBAdapter.getInstance().init(getApplicationContext());

    // init fetcher
    FetcherVolley.init(this);
  }

  /**
   * Reads the versionCode of this package from the PackageManager. If the package lookup throws
   * NameNotFoundException, the result stays 0.
   */
  private int getCurrentVersion() {
    int versionCode = 0;
    try {
      final PackageManager pm  = getPackageManager();
      final PackageInfo  pi = pm.getPackageInfo(getPackageName(), 0);
      versionCode = pi.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      // ignore, version stays 0
    }
    return versionCode;
  }

  public static void downloadImg(Context context, String url, ImageView img) {
    // Uses the application context so the request is not bound to the caller's lifecycle. No fade
    // animation runs when the image arrives.
    Glide.with(context.getApplicationContext())
      .load(url)
      .diskCacheStrategy(DiskCacheStrategy.SOURCE)
      .placeholder(R.drawable.placeholder)
      .dontAnimate()
      .into(img);
  }

  /**
   * Works like the three-argument overload, but Glide decodes at width by height pixels instead of
   * the view's size.
   */
  public static void downloadImg(Context context, String url, ImageView img, int width, int height) {
    Glide.with(context.getApplicationContext())
        .load(url)
        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
        .placeholder(R.drawable.placeholder)
        .override(width, height)
        .dontAnimate()
        .into(img);
  }
}
