package misarel.clases;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 
 * Static access to the app settings, kept in SharedPreferences
 * 
 * init must run before any other method (MisaRelApp does it)
 * 
 */
public final class Preferencias
{
	private static final String PREFS_NAME = "MisaRel";
	private static SharedPreferences _prefs;
	
	private Preferencias()
	{
	}
	
	public static void init(Context ctx)
	{
		_prefs = ctx.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * An unset key reads 0.
	 */
	public static int getInt(String key)
	{
		return _prefs.getInt(key, 0);
	}
	
	public static void setInt(String key, int value)
	{
		_prefs.edit().putInt(key, value).apply();
	}
	
	/**
	 * An unset key reads false.
	 */
	public static boolean getBoolean(String key)
	{
		return _prefs.getBoolean(key, false);
	}
	
	public static void setBoolean(String key, boolean value)
	{
		_prefs.edit().putBoolean(key, value).apply();
	}
}
