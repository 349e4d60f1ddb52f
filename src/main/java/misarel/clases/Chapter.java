package misarel.clases;

import java.io.Serializable;

/**
 *
 * Simple Chapter class: title, url and the date it was added
 * 
 * Marker rows of a chapter list have only a title, their url stays empty
 *
 */
public class Chapter implements Serializable
{
	private static final long serialVersionUID = -5521707139856254312L;
	private String title, url, added;
	
	public Chapter()
	{
		this.title = "";
		this.url = "";
		this.added = "";
	}
	
	public String getTitle()
	{
		return title;
	}
	public String getUrl()
	{
		return url;
	}
	public String getAdded()
	{
		return added;
	}
	
	public void setTitle(String title)
	{
		this.title = title;
	}
	
	public void setUrl(String url)
	{
		this.url = url;
	}
	
	public void setAdded(String added)
	{
		this.added = added;
	}
}
