/*
 * Defines callback interfaces, one per result type, each pairing an onSuccess for that result with
 * the same onFail(int, String). Fetchers and Source classes call them to hand results back to
 * activities asynchronously.
 */
package misarel.fetcher;

import com.calrotor.ads.AdApp;

import misarel.clases.BookDetails;
import misarel.clases.Books;
import misarel.clases.Categorias;
import misarel.clases.Pics;

/**
 * Interfaces de respuesta utilizadas como "suscriptor" entre el activity y
 * las diferentes fuentes, que utilizan fetchers para obtener datos
 * Cada respuesta implementa onSuccess/onFail
 */
public class Responses {

    /**
     * Used by FetcherVolley.getAdApp; onFail gets 1 for a JSON parse error, otherwise the Volley
     * error's hash code.
     */
    public interface respAdApp {
        public void onSuccess(final AdApp adApp);
        public void onFail(int error, String msg);
    }

    /**
     * Carries plain text as well as image addresses: FetcherVolley.getLatestVersion passes the
     * trimmed version through it, and Hub.getPic forwards it to the sources.
     */
    public interface respString {
        public void onSuccess(final String urlImg);
        public void onFail(int error, String msg);
    }

    public interface respCategories {
        public void onSuccess(final Categorias categorias);
        public void onFail(int error, String msg);
    }

    public interface respBooks {
        public void onSuccess(final Books libros);
        public void onFail(int error, String msg);
    }

    public interface respBookDetails {
        public void onSuccess(final BookDetails bookDetails);
        public void onFail(int error, String msg);
    }

    public interface respPics {
        public void onSuccess(final Pics pics);
        public void onFail(int error, String msg);
    }

}
