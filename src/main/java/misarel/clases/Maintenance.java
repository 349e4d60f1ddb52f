/*
 * On a background thread, empties the app's internal cache folder, Glide's disk cache, the volley
 * cache folder and, when storage is mounted, the external cache folder. It then re-initialises
 * FetcherVolley.
 */
package misarel.clases;

import android.content.Context;
import android.os.Environment;

import com.bumptech.glide.Glide;

import java.io.File;

import misarel.fetcher.FetcherVolley;

public class Maintenance {

    public static void run(final Context context){
        // Running on a separate thread matters because Glide's clearDiskCache must not run on the
        // main thread.
        new Thread(){
            @Override
            public void run() {
                super.run();

                // clear /cache
                deleteFolderContents(context.getCacheDir());

                // clear /glide cache
                Glide.get(context).clearDiskCache();

                // remove /cache/volley
                deleteFolderContents(new File(context.getCacheDir(), "volley"));

                // clear /cache again
                deleteFolderContents(context.getCacheDir());

                // clear external storage (path: /sdcard/Android/data/[package]/cache)
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) )
                    deleteFolderContents( context.getExternalCacheDir() );

                // restart the volley fetcher
                FetcherVolley.init(context);
            }
        }.start();
    }

    /**
     * Deletes only direct children. File.delete fails on a non-empty directory, which is why
     * volley is emptied and then the cache cleared again.
     */
    private static void deleteFolderContents(File folder){
        if(folder == null || ! folder.isDirectory()) return;

        File[] files = folder.listFiles();
        for(File file : files)
            file.delete();
    }
}
