package misarel.clases;

import java.io.Serializable;

/**
 * Simple Pic class to save data about an image
 *
 */
public class Pic implements Serializable
{
    /**
     * The fixed serialVersionUID keeps stored Pic objects readable.
     */
    private static final long serialVersionUID = 1191575630174526151L;
    public String url;

    public Pic()
    {
        this.url = "";
    }

}
