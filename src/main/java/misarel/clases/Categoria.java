package misarel.clases;

import java.io.Serializable;

/**
 *
 * Simple Categoria class: the title of a genre and the address of its books
 * 
 * Usage: used by Categorias and BookDetails classes
 *
 */
public class Categoria implements Serializable
{
	private static final long serialVersionUID = 6243090316719248115L;
	private String title, url;
	
	public Categoria()
	{
		this.title = "";
		this.url = "";
	}
	
	public String getTitle()
	{
		return title;
	}
	public String getUrl()
	{
		return url;
	}
	
	public void setTitle(String title)
	{
		this.title = title;
	}
	
	public void setUrl(String url)
	{
		this.url = url;
	}
}
