package misarel.clases;

import java.io.Serializable;
import java.util.ArrayList;

/**
 *
 * The books of one list and the pages that list offers
 * 
 * Usage: filled by the sources, read by the list screens
 * 
 * @see Book (class)
 * @see Page (class)
 *
 */
public class Books implements Serializable
{
	private static final long serialVersionUID = 4011523826870418233L;
	private ArrayList<Book> books;
	private ArrayList<Page> pages;
	
	public Books()
	{
		books = new ArrayList<Book>();
		pages = new ArrayList<Page>();
	}
	
	public void addBook(Book book)
	{
		books.add(book);
	}
	
	public Book getBook(int position)
	{
		return books.get(position);
	}
	
	public int getBooksSize()
	{
		return books.size();
	}
	
	public void addPage(Page page)
	{
		pages.add(page);
	}
	
	public Page getPage(int position)
	{
		return pages.get(position);
	}
	
	public int getPagesSize()
	{
		return pages.size();
	}
}
