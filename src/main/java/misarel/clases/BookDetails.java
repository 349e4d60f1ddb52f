/*
 * Holds the full record of one book: its title, links, author, status and description, plus
 * growable lists of chapters and categories. Callers fill it through the setters and add methods.
 * The counts and indexed getters read the two public lists, which callers may also change
 * directly.
 */
package misarel.clases;

import java.io.Serializable;
import java.util.ArrayList;

public class BookDetails implements Serializable{
    private static final long serialVersionUID = 1629834543825223126L;
	public ArrayList<Chapter> chapters;
	public ArrayList<Categoria> categorias;
	/**
	 * urlAutor has no default in the constructor, so getUrlAutor returns null until setUrlAutor is
	 * called.
	 */
	private String title, urlImg, urlBook, autor, urlAutor, status, descripcion;
	/**
	 * The constructor leaves source at 0, so it stays 0 until setSource is called.
	 */
	private int source;
	
	
	public BookDetails()
	{
		chapters = new ArrayList<Chapter>();
		categorias = new ArrayList<Categoria>();
		title = "";
		urlImg = "";
		urlBook = "";
		autor = "";
		status = "";
		descripcion = "";
	}
	
	public void addChapter(Chapter chapter){
		chapters.add(chapter);
	}
	
	/**
	 * Uses ArrayList indexing, so a position outside 0 to getChaptersSize()-1 throws
	 * IndexOutOfBoundsException.
	 */
	public Chapter getChapter(int position){
		return chapters.get(position);
	}
	
	public int getChaptersSize(){
		return chapters.size();
	}
	
	public void addCategoria(Categoria categoria){
		categorias.add(categoria);
	}
	
	public Categoria getCategoria(int position){
		return categorias.get(position);
	}
	
	public int getCategoriasSize(){
		return categorias.size();
	}
	
	public String getTitle(){
		return title;
	}
	
	public String getUrlImg(){
		return urlImg;
	}
	
	public String getUrlBook(){
		return urlBook;
	}
	
	public String getAutor(){
		return autor;
	}
	
	public String getUrlAutor(){
		return urlAutor;
	}
	
	public String getStatus(){
		return status;
	}
	
	public String getDescripcion(){
		return descripcion;
	}
	
	public int getSource(){
		return this.source;
	}
	
	public void setTitle(String title){
		this.title = title;
	}
	
	public void setUrlImg(String url){
		this.urlImg = url;
	}
	
	public void setUrlBook(String url){
		this.urlBook = url;
	}
	
	public void setAutor(String autor){
		this.autor = autor;
	}
	
	public void setUrlAutor(String url){
		this.urlAutor = url;
	}
	
	public void setStatus(String status){
		this.status = status;
	}
	
	public void setSource(int source){
		this.source = source;
	}
	
	public void setDescripcion(String descripcion){
		// A null argument throws NullPointerException here; "  " trims to "" and is stored as
		// "N/A".
		String descr = descripcion.trim();
		this.descripcion = descr.equals("") ? "N/A" : descr;
	}
}
