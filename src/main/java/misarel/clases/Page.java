package misarel.clases;

import java.io.Serializable;

/**
 *
 * One page button of a list: its title and the address of that page
 * 
 * An empty urlPage marks the page already shown
 *
 */
public class Page implements Serializable
{
	private static final long serialVersionUID = -2874510357462903871L;
	private String title, urlPage;
	
	public Page()
	{
		this.title = "";
		this.urlPage = "";
	}
	
	public String getTitle()
	{
		return title;
	}
	public String getUrlPage()
	{
		return urlPage;
	}
	
	public void setTitle(String title)
	{
		this.title = title;
	}
	
	public void setUrlPage(String url)
	{
		this.urlPage = url;
	}
}
