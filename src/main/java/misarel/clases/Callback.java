package misarel.clases;

/**
 * 
 * Callback class used on other classes to trigger something in the methods caller
 * 
 * Usage
 * 
 * Callback callback = new Callback()
 * {
 *     @Override
 *     public void run()
 *     {   
 *        // Put here the code to execute on the caller
 *     }
 * }
 * 
 */
public interface Callback 
{
	/**
	 * The simple callback method 
	 */
	public void run();	
}
