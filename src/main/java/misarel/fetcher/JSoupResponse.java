/*
 * Pairs a JSoup response with an error text; FetcherJSoup.fetch sets error to null only after a
 * 200.
 */
package misarel.fetcher;

import org.jsoup.Connection;

public class JSoupResponse {

    public Connection.Response response = null;
    public String error = null;

}
