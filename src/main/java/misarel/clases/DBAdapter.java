package misarel.clases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * Database Adapter for the favorite books and the read chapters,
 * including the export and import of backups.
 * 
 * Database structure:
 * 
 * create table fav_book (id integer primary key autoincrement, title text not null, url text not null, img text not null,chapters integer default 0,source integer default 1);
 * create table read_chapters (title text not null, chapter text not null);
 * 
 * fav_book columns:
 * Col 1: id autoincrement
 * Col 2: title
 * Col 3: URL of the book
 * Col 4: Image URL
 * Col 5: Number of chapters
 * Col 6: Source
 * 
 */
public class DBAdapter 
{
	/**
	 * Sort modes for getAllBooks. OLDEST and NEWEST order by the autoincrement id, which follows
	 * insertion order.
	 */
	public static enum SortFavorites
	{
		NAME_AZ, NAME_ZA, OLDEST, NEWEST
	}
	
	private static final int DATABASE_VERSION = 1; // Database Version
	private static final String DATABASE_NAME = "misarel.db"; // Database Name
	private static final String BACKUP_PATH = "/MisaRelBackup";
	private static final String BACKUP_FILE = "backup.mgz";
	/**
	 * Matches one line written by exportTable, such as insert into fav_book (id,title) values
	 * ("1","A");. Group 1 is the table and allows only the two app tables. Group 2 is the column
	 * list and group 3 the raw quoted values.
	 */
	private static final Pattern BACKUP_LINE = Pattern.compile(
			"^insert into (fav_book|read_chapters) \\(([a-z_]+(?:,[a-z_]+)*)\\) values \\((.*)\\);$");

	private DatabaseHelper dbHelper;
	private SQLiteDatabase db;

	/**
	 * Created eagerly. init must still run before any database method, because dbHelper starts
	 * null.
	 */
	private static DBAdapter _instance = new DBAdapter();

	public static DBAdapter getInstance()
	{
		if (_instance == null)
			_instance = new DBAdapter();
		return _instance;
	}

	private DBAdapter()
	{
	}

	/**
	 * The application context lets the singleton outlive any single Activity.
	 */
	public void init(Context ctx)
	{
		dbHelper = new DatabaseHelper(ctx.getApplicationContext());
		dbHelper.getWritableDatabase(); // forces database creation to avoid parallel executions conflict
		dbHelper.close();
	}

	/**
	 * Each public method opens and closes the database itself and is synchronized, so threads
	 * sharing the instance run one call at a time and no call closes the database under another.
	 */
	public synchronized DBAdapter open() throws SQLException
	{
		db = dbHelper.getWritableDatabase();
		return this;
	}
	public synchronized void close()
	{
		db.close();
		dbHelper.close();
	}
	
	/**
	 * Mount the query to yoke one book to a readed chapter
	 * 
	 * @param book
	 *            to link the chapter
	 * @param chapter
	 *            will be linked to the parameter book
	 * @return true if the operation success, false otherwise
	 */
	public synchronized boolean insertRead(String book, String chapter)
	{
		Boolean linked = false;
		// check if the linked exists
		open();
		// read_chapters has no unique key, so this check is what keeps a title and chapter pair
		// from being stored twice. A duplicate returns false.
		Cursor cursor = db.query(true, "read_chapters", new String[] { "title", "chapter" }, "title=? and chapter=?",
				new String[] { String.valueOf(book), String.valueOf(chapter) }, null, null, null, null);
		if (cursor != null && cursor.getCount() == 0) {
			ContentValues values = new ContentValues();
			values.put("title", book);
			values.put("chapter", chapter);
			
			linked = (db.insert("read_chapters", null, values) > 0);
		}
		
		cursor.close();
		close();
		
		return linked;
	}
	
	/**
	 * Returns true when at least one matching row was removed.
	 */
	public synchronized boolean deleteRead(String title, String chapter)
	{
		boolean delete = false;
		open();

		if (db.delete("read_chapters", "title=? and chapter=?", new String[] { String.valueOf(title), String.valueOf(chapter) }) > 0) {
			delete = true;
		}
		
		close();
		return delete;
	}
	
	/**
	 * Returns the read chapters for this title. An unknown title gives an empty list.
	 */
	public synchronized ArrayList<String> getAllRead(String title){
		open();
		Cursor cursor = db.query("read_chapters", new String[] { "chapter" }, "title=?", new String[] { String.valueOf(title) }, null, null,null);

		if (cursor != null) {
			cursor.moveToFirst();
		}

		ArrayList<String> result = new ArrayList<String>();
		for (int i = 0; i < cursor.getCount(); i++) {
			result.add(cursor.getString(0));
			cursor.moveToNext();
		}
		
		cursor.close();
		close();
		
		return result;
	}
	
	public synchronized int deleteAllReadChapters()
	{
		open();
		int deletedRows = db.delete("read_chapters", null, null);
		close();
		
		return deletedRows;
	}

	/**
	 * Saves the chapter count at insert time. fav_book has no unique key on url, and deleteBook
	 * removes every row with that url.
	 */
	public synchronized boolean insertBook(BookDetails book)
	{
		open();
		
		ContentValues values = new ContentValues();
		values.put("title", book.getTitle());
		values.put("url", book.getUrlBook());
		values.put("img", book.getUrlImg());
		values.put("chapters", book.getChaptersSize());
		values.put("source", book.getSource());
		
		boolean inserted = (db.insert("fav_book", null, values) > 0);
		
		close();
		return inserted;
	}

	public synchronized boolean deleteBook(String bookurl)
	{
		open();
		Boolean exito = (db.delete("fav_book", "url=?", new String[] { String.valueOf(bookurl) }) > 0);
		close();
		return exito;
	}
	
	public synchronized Books getAllBooks(SortFavorites orderModeId)
	{
		String orderQuery;
		// A null mode throws NullPointerException here, outside the try.
		switch (orderModeId) {
		case NAME_AZ:
			orderQuery = "title asc";
			break;
		case NAME_ZA:
			orderQuery = "title desc";
			break;
		case OLDEST:
			orderQuery = "id asc";
			break;
		case NEWEST:
			orderQuery = "id desc";
			break;
		default:
			orderQuery = "id desc";
			break;
		}
		
		Books result = new Books();
		try
		{
			open();
			// The indexes read below follow this projection: 1 title, 2 url, 3 img, 5 source.
			Cursor cursor = db.query("fav_book", new String[] { "id", "title", "url", "img", "chapters", "source" }, null, null, null, null, orderQuery);
			if (cursor != null) 
				cursor.moveToFirst();
			
			for (int i = 0; i < cursor.getCount(); i++) 
			{
				Book nBook = new Book();
				nBook.setTitle(cursor.getString(1));
				nBook.setUrlBook(cursor.getString(2));
				nBook.setUrlImg(cursor.getString(3));
				nBook.setSource(cursor.getInt(5));
				
				result.addBook(nBook);
				cursor.moveToNext();
			}
			cursor.close();
			
			close();
		} catch (SQLException ex)
		{
			ex.printStackTrace();
		}

		return result;
	}

	/**
	 * Any failure, including a database error, reports false.
	 */
	public synchronized boolean isFavorite(String bookurl)
	{
		boolean exists = false;
		Cursor cursor = null;
		try
		{
			open();
			cursor = db.query(true, "fav_book", new String[] { "id", "title", "url", "img", "chapters" }, "url=?",
					new String[] { String.valueOf(bookurl) }, null, null, null, null);
			if (cursor != null && cursor.getCount() > 0)
			{
				exists = true;
			}
			cursor.close();
			close();
		} catch (Exception ex)
		{
			exists = false;
		}

		return exists;
	}
	
	public synchronized int deleteAllFavorites()
	{
		open();
		int deletedRows = db.delete("fav_book", null, null);
		close();
		
		return deletedRows;
	}

	/**
	 * 
	 * Make a SQL backup of the favorites and read mangas on the database
	 * into the given file.
	 * 
	 * @return A string describing the operation success
	 */
	public synchronized String exportData(File f)
	{
		String ret = "";
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			ret = "No available media to save the backup.";
		} else {
			ret = "Error: We can export the database. Contact us to try solve the issue.";
			try
			{								
				// fav_book is written before read_chapters, and importData replays lines in file
				// order. Any exception is swallowed and the preset error text is returned.
				BufferedWriter w = new BufferedWriter(new FileWriter(f));
			
				w.write(exportTable("fav_book"));
				w.flush();
				w.write(exportTable("read_chapters"));
				w.flush();
			
				w.close();
				ret = "Ok";
			} catch (Exception ex){}
		}
			
		return ret;
	}
	
	/**
	 * 
	 * Make a SQL backup of the favorites and read mangas on the database, 
	 * format as a backup.mgz file. On external storage.
	 * 
	 * @return A string describing the operation success
	 */
	public synchronized String exportData()
	{
		String ret = "";
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			ret = "No available media to save the backup.";
		} else {
			ret = "Error: We can export the database. Contact us to try solve the issue.";
			try
			{
				String path = Environment.getExternalStorageDirectory().getAbsolutePath()+BACKUP_PATH;
				File dirTo = new File(path);
				
				if (!dirTo.exists())
					dirTo.mkdirs();
				
				File[] files = dirTo.listFiles();
				// Empties the backup folder so that backup.mgz is the only file left in it.
				for (File f : files) // clear old files if the exist
					f.delete();
				
				File backup = new File(dirTo, BACKUP_FILE);
				backup.createNewFile();
				
				BufferedWriter w = new BufferedWriter(new FileWriter(backup));
			
				w.write(exportTable("fav_book"));
				w.flush();
				w.write(exportTable("read_chapters"));
				w.flush();
			
				w.close();
				ret = "Backup create succesfully";
			} catch (Exception ex){}
		}
			
		return ret;
	}
	
	/**
	 * 
	 * Restore the favorites and read chapters of a default application backup file
	 * If exists. The file must be named backup.mgz.
	 * 
	 * The source folder is in the external storage inside MisaRelBackup folder.
	 * 
	 * @return A string describing the operation success
	 */
	public synchronized String importData()
	{
		String ret = "";
		
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			ret = "No media storage available to load the backup.";
		} else {			
			String path = Environment.getExternalStorageDirectory().getAbsolutePath() + BACKUP_PATH;
			File backup = new File(path, BACKUP_FILE);
			if (!backup.exists()) {
				ret = "No backup file found";
			} else {
				List<String> queries = new ArrayList<String>();
				ret = "We can't load the content of the backup. Try to create new one";
				try
				{
					BufferedReader reader = new BufferedReader(new FileReader(backup));
					
					String line;
					// All lines are read before the tables are cleared, so an unreadable file
					// leaves the existing data untouched.
					while ((line = reader.readLine()) != null) {
						line = line.trim();
						queries.add(line);
					}
					reader.close();
				} catch (Exception ex)
				{
					return ret;
				}
				
				try
				{
					// Now clear our own tables and load the new data, in file order on one open
					// connection. The first rejected line stops the loop with SQLException, and the
					// transaction then leaves the tables as they were.
					open();
					db.beginTransaction();
					db.delete("fav_book", null, null);
					db.delete("read_chapters", null, null);
					for (String query : queries) {
						insertBackupLine(query);
					}
					db.setTransactionSuccessful();
				} catch (SQLException sqlException) { // invalid backup file
					sqlException.printStackTrace();
					return "This backup is not compatible with this version. Create new.";
				} catch (Exception ex) {
					return "Upps! Error occurs:" + ex.toString();
				} finally {
					db.endTransaction();
					close();
				}
				
				// The count is the number of lines read, one per row of either table. For example,
				// 3 favorites and 10 read chapters give 13.
				ret = String.format("%d items restored from backup from %s.", queries.size(), new Date(backup.lastModified()).toString());
			}
		}
		
		return ret;
	}
	
	/**
	 * Build the insert queries of a specific table.
	 * 
	 * @param table The table to get the data
	 * @return String with the queries to insert data
	 */
	private String exportTable(String table)
	{
		// Every column, id included, is written as a double-quoted string with inner quotes
		// doubled: He said "hi" becomes "He said ""hi""". Keeping id preserves the OLDEST and
		// NEWEST order after import.
		StringBuilder sb = new StringBuilder(2048);
		open();
		
		Cursor cur = db.rawQuery("select * from " + table, new String[0]);
		int numcols = cur.getColumnCount();
		Globals.log("Exporting " + table);
		cur.moveToFirst();
		
		while (cur.getPosition() < cur.getCount()) {
			String columns = "";		String values = "";
			for (int idx = 0; idx < numcols; idx++) {
				columns += cur.getColumnName(idx) + ",";
				values += "\"" + String.valueOf(cur.getString(idx)).replace("\"", "\"\"") + "\",";
			}
			columns = columns.substring(0, columns.lastIndexOf(","));
			values = values.substring(0, values.lastIndexOf(","));
				
			// Each line ends with \r\n. readLine strips it on import, and the line is trimmed as
			// well.
			sb.append(String.format("insert into %s (%s) values (%s);\r\n", table, columns, values));
			cur.moveToNext();
		}
		cur.close();
		close();
		
		return sb.toString();
	}

	/**
	 * Parse one insert line of a backup file and store its row.
	 * 
	 * @param line The insert line written by exportTable
	 */
	private void insertBackupLine(String line)
	{
		Matcher m = BACKUP_LINE.matcher(line);
		if (!m.matches())
			throw new SQLException("Invalid backup line");
		
		String[] columns = m.group(2).split(",");
		List<String> values = new ArrayList<String>();
		String v = m.group(3);
		int i = 0;
		// Each value must open with a quote. A doubled quote is a literal quote, and a closing
		// quote must be followed by the end or by a comma and another value. "a""b","c" gives a"b
		// and c, while "a", fails.
		while (i < v.length()) {
			if (v.charAt(i) != '"')
				throw new SQLException("Invalid backup line");
			i++;
			StringBuilder sb = new StringBuilder();
			while (true) {
				if (i >= v.length())
					throw new SQLException("Invalid backup line");
				char c = v.charAt(i++);
				if (c == '"') {
					if (i < v.length() && v.charAt(i) == '"') {
						sb.append('"');
						i++;
					} else {
						break;
					}
				} else {
					sb.append(c);
				}
			}
			values.add(sb.toString());
			if (i < v.length()) {
				if (v.charAt(i) != ',' || i + 1 == v.length())
					throw new SQLException("Invalid backup line");
				i++;
			}
		}
		
		// Each column needs exactly one value.
		if (values.size() != columns.length)
			throw new SQLException("Invalid backup line");
		
		ContentValues row = new ContentValues();
		// Every value goes in as text. The integer affinity of SQLite columns turns numeric text
		// such as "5" back into 5.
		for (int idx = 0; idx < columns.length; idx++)
			row.put(columns[idx], values.get(idx));
		
		// insertOrThrow raises SQLException on a constraint failure, which importData reports as
		// an incompatible backup.
		db.insertOrThrow(m.group(1), null, row);
	}

	/**
	 * Inner class to manage the Database creation and upgrade.
	 * 
	 */
	private class DatabaseHelper extends SQLiteOpenHelper
	{
		DatabaseHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// This schema must stay in step with the column lists in the backup lines, or imports
			// fail.
			db.execSQL("create table fav_book (id integer primary key autoincrement, "
					+ "title text not null, url text not null, img text not null,chapters integer default 0,source integer default 1);");

			db.execSQL("create table read_chapters (title text not null, chapter text not null);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
		}
	}
}
