package misarel.clases;

import java.io.Serializable;

/**
 *
 * Simple Book class to save a basic information about a book like: 
 * 
 * title, url of the book, url of the image and source value
 * 
 * Usage: used by Books class
 *
 */
public class Book implements Serializable
{
	/**
	 * The fixed serialVersionUID keeps stored Book objects readable after field-compatible edits.
	 */
	private static final long serialVersionUID = -8249667696297530052L;
	private String title, urlBook, urlImg;
	private int source;
	
	public Book()
	{
		this.title = "";
		this.urlBook = "";
		this.urlImg = "";
		// The default source matches the fav_book source column default of 1, so both start with
		// the same value.
		this.source = 1;
	}
	
	public String getTitle()
	{
		return title;
	}
	public String getUrlImg()
	{
		return urlImg;
	}
	public String getUrlBook()
	{
		return urlBook;
	}
	public int getSource()
	{
		return this.source;
	}
	
	public void setTitle(String title)
	{
		this.title = title;
	}
	
	public void setUrlBook(String url)
	{
		this.urlBook = url;
	}
	
	public void setUrlImg(String url)
	{
		this.urlImg = url;
	}
	
	public void setSource(int source)
	{
		this.source = source;
	}
}
