/*
 * Sends HTTP requests through one shared Volley queue and hands the results to callback
 * interfaces. init must run first: it builds the static queue and the retry policy that
 * sendRequest attaches to each request, so an earlier getAdApp, getLatestVersion or getPage call
 * dereferences a null queue. Each public method builds a GET request whose listeners turn the
 * reply into an onSuccess call (an ad configuration, trimmed text, or a raw page) and turn any
 * Volley error into onFail. The methods return at once and results arrive later through the
 * callbacks.
 */
package misarel.fetcher;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.calrotor.ads.AdApp;
import com.calrotor.ads.AdSlot;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FetcherVolley {

    /**
     * Built by init from the application context, so the queue does not hold on to an activity.
     */
    private static RequestQueue 	_rqQueue;
    private static DefaultRetryPolicy _retryPolicy;
    private static final String[] _userAgents = {
            "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.10; rv:40.0) Gecko/20100101 Firefox/40.0",
            "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.116 Safari/537.36",
            "Mozilla/5.0 (Windows NT 6.0; rv:2.0) Gecko/20100101 Firefox/4.0 Opera 12.14"
    };

    private FetcherVolley(){}

    //!!! Obligatoria antes de utilizar la libreria volley
    public static void init(Context ctx){

        //Inicializacion de cola cache de requests (peticiones)
        _rqQueue = Volley.newRequestQueue(ctx.getApplicationContext());
        // 2500 ms initial timeout, up to 3 retries, backoff multiplier 1.0; this single object is
        // given to every request sent through sendRequest.
        _retryPolicy = new DefaultRetryPolicy(2500, 3, 1.0f); // 2.5 seg

    }

    private static void sendRequest(Request<?> rq){

        // Lets Volley store and serve cached responses for every request, including pages and the
        // ad configuration.
        rq.setShouldCache(true);
        rq.setRetryPolicy(_retryPolicy);
        _rqQueue.add(rq);

    }

    /**
     * Builds a new map on each call; only getPage sends these headers, and the User-agent is
     * picked at random from the three entries each time.
     */
    private static Map<String, String> headers(){
        Map<String, String> map = new HashMap<>();
        map.put("Content-Type", "application/json; charset=utf-8");
        map.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        map.put("Accept-Language", "en-EN,en;q=0.8,en-US;q=0.5,en;q=0.3");
        map.put("Referer", "https://www.google.com");
        map.put("User-agent", _userAgents[new Random().nextInt(_userAgents.length)]);
        return map;
    }

    public static void getAdApp(String idApp, final Responses.respAdApp response) {
        // idApp is appended to the query string without URL encoding.
        JsonObjectRequest rq = new JsonObjectRequest(Request.Method.GET, "http://ads.adnetwork.example/ads_get.php?id=" + idApp,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject json) {
                        AdApp adApp = new AdApp();
                        try {
                            adApp.setFireEvent(json.getString("fireevent"));
                            // The app-level fillrate is divided by 100, e.g. 35 becomes 0.35,
                            // while each slot's fillrate below is stored as the raw integer.
                            adApp.setFillRate(json.getDouble("fillrate") / 100);
                            JSONArray jsonData = json.getJSONArray("ads");
                            for (int i = 0; i < jsonData.length(); i++) {
                                JSONObject jObj = jsonData.getJSONObject(i);
                                AdSlot adSlot = new AdSlot();
                                adSlot.setCode(jObj.getString("code"));
                                adSlot.setFillRate(jObj.getInt("fillrate"));
                                adSlot.setIdEmpresa(jObj.getInt("idempresa"));
                                adApp.addAdSlot(adSlot);
                            }
                            // Reached only after every slot has parsed; a missing or mistyped key
                            // anywhere jumps to the catch, so no partial AdApp is ever delivered.
                            response.onSuccess(adApp);
                        } catch (JSONException e) {
                            // Parse failures report code 1 with the raw JSON text as the message.
                            response.onFail(1, json.toString());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The code passed is the error object's hash code, so it carries no HTTP
                        // status.
                        response.onFail(error.hashCode(), error.getLocalizedMessage());
                    }
                }
        );
        sendRequest(rq);
    }

    /**
     * Obtiene la ultima version de la app desde la url indicada
     * @param url direccion de la que se obtiene la version
     * @param response
     */
    public static void getLatestVersion(String url, final Responses.respString response){
        StringRequest rq = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                // Surrounding whitespace, such as a trailing newline, is removed before the
                // version text is passed on.
                response.onSuccess(s.trim());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                response.onFail(volleyError.hashCode(), volleyError.getMessage());
            }
        });
        sendRequest(rq);
    }

    /**
     * Callback for getPage, with the same two methods as Responses.respString.
     */
    public interface FetcherVolleyResponse{
        void onSuccess(String response);
        void onFail(int error, String msg);
    }

    public static void getPage(String url, final FetcherVolleyResponse volleyResponse){

        StringRequest rq = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                // The body is passed on untrimmed, unlike in getLatestVersion.
                volleyResponse.onSuccess(s);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyResponse.onFail(volleyError.hashCode(), volleyError.getMessage());
            }
        }) {
            //Override para headers
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Replaces Volley's default headers with the map from headers(), including its
                // randomly chosen User-agent.
                return FetcherVolley.headers();
            }
        };

        sendRequest(rq);
    }

}
