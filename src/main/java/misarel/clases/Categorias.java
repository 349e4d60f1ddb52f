package misarel.clases;

import java.io.Serializable;
import java.util.ArrayList;

/**
*
* Simple Categoria ArrayList to get some values
* 
* Usage: Use it as a normal ArrayList adding Categoria objects to it
* 
* @see Categoria (class)
*
*/
public class Categorias extends ArrayList<Categoria> implements Serializable{	
	/**
	 * The fixed serialVersionUID keeps serialized lists readable when the class is recompiled.
	 */
	private static final long serialVersionUID = 5902112736728863608L;
}
