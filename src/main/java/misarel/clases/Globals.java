package misarel.clases;

import android.util.Log;

import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.Date;

/**
 * 
 * Singleton inner global variables
 * 
 * 
 */
public final class Globals
{
	private Globals()
	{
		searchUrl = "";
		urlBooks = "";
		urlChapter = "";
		book = new Book();
		source = Sources.MANGAFOX;
	}

	/**
	 * Created eagerly. It holds mutable state shared across the whole process.
	 */
	private static Globals _globals = new Globals();

	public static Globals getInstance()
	{
		if (_globals == null)
			_globals = new Globals();

		return _globals;
	}
	
	public static void log(String text)
	{
		// With DEBUG false, this logs nothing.
		if (DEBUG)
			Log.i(TAG, text);
	}
	
	/**
     * Hash a string to md5 and return it
     * 
     * @param string
     *            Basic string to hash
     * @return Hashed string by md5
     */
    public static String hash(String string)
    {
        try
        {
            // Gives the MD5 digest as lowercase hex, so equal input strings always give equal
            // results.
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(string.getBytes());
            byte[] messageDigest = md.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++)
                hexString.append(String.format("%02x", 0xFF & messageDigest[i]));
            return hexString.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        return string.replaceAll("[.:/,%?#&=]", "");
    }

	/**
	 * Joins lines with \n and adds one after the last line, so \r\n input comes back as \n. The
	 * stream is not closed here.
	 */
	public static String convertStreamToString(InputStream is) throws Exception
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null)
		{
			sb.append(line).append("\n");
		}
		return sb.toString();
	}
	
	/**
	 * Form-encodes as UTF-8, so spaces become +. Returns an empty string if encoding fails.
	 */
	public static String urlEncode (String url)
	{
		String encoded = "";
		try
		{
              encoded = URLEncoder.encode(url, "UTF-8");
        }
		catch (UnsupportedEncodingException e)
		{
		}

		return encoded;
	}
	
	/**
	 * Deletes direct children that are empty or older than the limit. A folder that cannot be
	 * listed is left alone.
	 */
	public static void sanitizeFolder(File folder)
	{
		File[] expiredFiles = folder.listFiles();
		if (expiredFiles != null)
		{
			// 10080 minutes is 7 × 24 × 60, one week.
			final long sieteDiasEnMin = 10080;
			for (File f : expiredFiles)
			{
				// let's check what files are expired
				if (isOldFile(f, sieteDiasEnMin))
					f.delete();
			}
		}
	}

	/**
	 * 
	 * If a file is older than X minutes.
	 * 0 bytes file are considered old, so they will be deleted.
	 * 
	 * @param file
	 *            Archivo a chequear
	 * @param expirationMinutes
	 *            El tiempo en minutos para que el archivo expire
	 * @return Si el archivo paso el tiempo desde su creacion o 0 bytes.
	 */
	private static boolean isOldFile(File file, Long expirationMinutes)
	{
		boolean isOld = true;
		// if the file size is not 0 so we can evaluate it
		if (file.length() != 0)
		{
			long ms = file.lastModified();
			Date ahora = new Date();

			// Counts whole minutes, truncated. An age of 10079.9 minutes becomes 10079, which is
			// not yet old at a 10080 limit.
			long tiempo = (ahora.getTime() - ms) / 60000; //1000 * 60 = 60000 = 1 Minuto en milisegundos
			isOld = (tiempo >= expirationMinutes);
		}

		return isOld;
	}

	public String getUrlChapter()
	{
		return urlChapter;
	}

	public String getUrlBooks()
	{
		return urlBooks;
	}

	public Book getBook()
	{
		return book;
	}

	public String getSearchUrl()
	{
		return searchUrl;
	}
	
	public int getSource()
	{
		return source;
	}
	
	public void setUrlChapter(String url)
	{
		urlChapter = url;
	}
	
	public void setUrlBooks(String url)
	{
		urlBooks = url;
	}
	
	public void setBook(Book book)
	{
		this.book = book;
	}
	
	public void setSearchUrl(String url)
	{
		searchUrl = url;
	}
	
	public void setSource(int source)
	{
		this.source = source;
	}
	
	public final static class Sources
	{
		/**
		 * Source ids are passed around as plain ints, so changing a value changes what an already
		 * stored int refers to.
		 */
		public final static int MANGAFOX = 2;
		public final static int MANGAHERE_EN = 3;
		public final static int MANGAHERE_ES = 4;
		public final static int MANGAGO = 6;
		public final static int MANGAREADER = 7;
		public final static int TAADD = 8;
	}
	
	/**
	 * 
	 * Global tracker object for GoogleAnalytics
	 * 
	 */
	public static Tracker tracker;
	public static final String UA_CODE = "UA-000000-00";
	public static final String URL_HOST = "http://api.example/ws/";
	public static final String URL_VERSION = URL_HOST + "version.php";
	public static final String URL_DOWNLOAD = "http://www.app.example/download";
	public static final String ID_APP = "20";
	public static final String TAG = "MisaRel";
	public static final boolean DEBUG = false;
	
	public int appVersion = 0;

	private String searchUrl;
	private String urlBooks;
	private String urlChapter;
	private Book book;
	private int source;
	
	/**
	 * 
	 * Custom comparator to sort chapters from Newer to Older.
	 * 
	 * Usage:
	 * 
	 * <code>
	 * Collections.sort(chapters, new Globals.ChapterComparador());
	 * </code>
	 * 
	 */
	public static class ChapterComparador implements Comparator<Chapter>
	{
		/**
		 * The arguments are swapped so that larger getAdded values sort first.
		 */
		@Override
		public int compare(Chapter c1, Chapter c2)
		{
			return c2.getAdded().compareTo(c1.getAdded());
		}
	}
}
