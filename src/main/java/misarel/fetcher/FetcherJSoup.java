/*
 * Downloads a page with JSoup, trying up to three times. It returns the last response obtained
 * together with a text describing the last failure. The static fetch method keeps no state between
 * calls. Callers check JSoupResponse.error: it is null only when an attempt got status 200.
 */
package misarel.fetcher;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Random;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class FetcherJSoup {

    /**
     * Attempts per fetch call; the loop ends earlier only when a 200 arrives.
     */
    private static final int MAX_RETRIES = 3;

    /**
     * Timeout in milliseconds handed to JSoup on each attempt.
     */
    private static final int TIME_OUT = 30000;

    /**
     * One entry is chosen at random on every attempt.
     */
    private static final String[] USER_AGENT = {
            "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US) AppleWebKit/534.13 (KHTML, like Gecko) Chrome/24.0.1312.52 Safari/534.13",
            "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_8_3) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/27.0.1453.47 Safari/537.36,",
            "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.0; Trident/4.0; Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1) ; .NET CLR 3.5.30729)"
    };

    public static JSoupResponse fetch(String urlstr) {

        JSoupResponse result = new JSoupResponse();
        Connection.Response ret = null;
        // Only spaces are percent-encoded; every other character reaches JSoup unchanged.
        urlstr = urlstr.replace(" ", "%20");

        for (int i=0; i < MAX_RETRIES; i++) {
            try {
                // ignoreHttpErrors makes non-2xx statuses return a Response instead of throwing,
                // so they reach the status check below; the referrer sent is the requested URL
                // itself.
                ret = Jsoup.connect(urlstr)
                        .userAgent(USER_AGENT[new Random().nextInt(USER_AGENT.length)])
                        .ignoreHttpErrors(true)
                        .referrer(urlstr)
                        .followRedirects(true)
                        .timeout(TIME_OUT)
                        .execute();

                if (ret.statusCode() == 200) {
                    result.error = null;
                    break;
                } else {
                    result.error = String.format("HTTP Error %d -> url:%s", ret.statusCode(), urlstr);
                }
            } catch (SocketTimeoutException e) {
                result.error  = String.format("JSoupResponse timeout -> url:%s", urlstr);
            } catch (IOException e) {
                result.error  = String.format("JSoupResponse error:%s -> url:%s", e.toString(), urlstr);
            }
        }
        // ret holds the last Response obtained, not necessarily a 200: with a 503, then two
        // timeouts, response is the 503 and error is the timeout message.
        result.response = ret;
        return result;
    }

}
