package misarel.clases;

import java.io.Serializable;
import java.util.ArrayList;

/**
*
* Simple Pics ArrayList to get some values
* 
* Usage: Use it as a normal ArrayList adding String objects to it
*
*/
public class Pics extends ArrayList<String> implements Serializable{
	/**
	 * The fixed serialVersionUID keeps serialized lists readable after recompiling.
	 */
	private static final long serialVersionUID = 3594990969038943226L;	
}
