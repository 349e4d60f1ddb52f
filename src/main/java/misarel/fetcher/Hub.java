/*
 * Routes each request to the data source currently selected in the Globals singleton, so
 * activities use one set of static methods whatever site is chosen. Every method reads the source
 * at call time and switches on the Sources constants. It then forwards its arguments and callback
 * unchanged to the matching Source class, which reports the result through that callback. The hub
 * itself keeps no state and returns nothing.
 */
package misarel.fetcher;

import misarel.clases.Globals;
import misarel.clases.Globals.Sources;

/**
 * Administra la comunicacion entre Fetcher y las fuentes
 * Se hace un intento por utilizar la misma interfaz a traves de todas las fuentes
 */
public class Hub {

    /**
     * The selected source is read again on every call, so a change to it in Globals applies from
     * the next request on.
     */
    public static void getCategorias(final Responses.respCategories responseCategorias){

        // If the source matches none of the five cases, no Source class is called and the callback
        // never gets onSuccess or onFail, so a caller waiting on it receives no answer at all.
        switch (Globals.getInstance().getSource()){
            case Sources.MANGAFOX:
                SourceMangaFox.getCategorias(responseCategorias);
                break;
            case Sources.MANGAHERE_EN:
                SourceMangaHereEn.getCategorias(responseCategorias);
                break;
            case Sources.MANGAGO:
                SourceMangago.getCategorias(responseCategorias);
                break;
            case Sources.MANGAREADER:
                SourceMangaReader.getCategorias(responseCategorias);
                break;
            case Sources.TAADD:
                SourceTaadd.getCategorias(responseCategorias);
            // TAADD has no break and falls into default, which only breaks, so it ends the same
            // way as the other cases.
            default:
                break;
        }
    }

    /**
     * Same dispatch as getCategorias, with only the callback as input; the list arrives through
     * respBooks.onSuccess.
     */
    public static void getHotBooks(final Responses.respBooks responseBooks){
        switch (Globals.getInstance().getSource()){
            case Sources.MANGAFOX:
                SourceMangaFox.getHotBooks(responseBooks);
                break;
            case Sources.MANGAHERE_EN:
                SourceMangaHereEn.getHotBooks(responseBooks);
                break;
            case Sources.MANGAGO:
                SourceMangago.getHotBooks(responseBooks);
                break;
            case Sources.MANGAREADER:
                SourceMangaReader.getHotBooks(responseBooks);
                break;
            case Sources.TAADD:
                SourceTaadd.getHotBooks(responseBooks);
            default:
                break;
        }
    }

    /**
     * urlCat is passed on unchanged, so it must already be in the form the currently selected
     * Source class expects.
     */
    public static void getBooks(String urlCat, final Responses.respBooks responseBooks){

        switch (Globals.getInstance().getSource()){
            case Sources.MANGAFOX:
                SourceMangaFox.getBooks(urlCat, responseBooks);
                break;
            case Sources.MANGAHERE_EN:
                SourceMangaHereEn.getBooks(urlCat, responseBooks);
                break;
            case Sources.MANGAGO:
                SourceMangago.getBooks(urlCat, responseBooks);
                break;
            case Sources.MANGAREADER:
                SourceMangaReader.getBooks(urlCat, responseBooks);
                break;
            case Sources.TAADD:
                SourceTaadd.getBooks(urlCat, responseBooks);
            default:
                break;
        }
    }

    /**
     * bookUrl is forwarded as given; the details come back through respBookDetails from whichever
     * source is selected at this moment.
     */
    public static void getBookDetails(final String bookUrl, final Responses.respBookDetails responseBookDetails){
        switch (Globals.getInstance().getSource()){
            case Sources.MANGAFOX:
                SourceMangaFox.getBookDetails(bookUrl, responseBookDetails);
                break;
            case Sources.MANGAHERE_EN:
                SourceMangaHereEn.getBookDetails(bookUrl, responseBookDetails);
                break;
            case Sources.MANGAGO:
                SourceMangago.getBookDetails(bookUrl, responseBookDetails);
                break;
            case Sources.MANGAREADER:
                SourceMangaReader.getBookDetails(bookUrl, responseBookDetails);
                break;
            case Sources.TAADD:
                SourceTaadd.getBookDetails(bookUrl, responseBookDetails);
            default:
                break;
        }
    }

    /**
     * Chapter pictures come back through respPics; chapterUrl is forwarded without any change.
     */
    public static void getPics(String chapterUrl, final Responses.respPics psoPics){
        switch (Globals.getInstance().getSource()){
            case Sources.MANGAFOX:
                SourceMangaFox.getPics(chapterUrl, psoPics);
                break;
            case Sources.MANGAHERE_EN:
                SourceMangaHereEn.getPics(chapterUrl, psoPics);
                break;
            case Sources.MANGAGO:
                SourceMangago.getPics(chapterUrl, psoPics);
                break;
            case Sources.MANGAREADER:
                SourceMangaReader.getPics(chapterUrl, psoPics);
                break;
            case Sources.TAADD:
                SourceTaadd.getPics(chapterUrl, psoPics);
            default:
                break;
        }
    }

    /**
     * The string delivered to psoPic.onSuccess is whatever the selected source produces for
     * urlImg.
     */
    public static void getPic(String urlImg, final Responses.respString psoPic){
        switch (Globals.getInstance().getSource()){
            case Sources.MANGAFOX:
                SourceMangaFox.getPic(urlImg, psoPic);
                break;
            case Sources.MANGAHERE_EN:
                SourceMangaHereEn.getPic(urlImg, psoPic);
                break;
            case Sources.MANGAGO:
                SourceMangago.getPic(urlImg, psoPic);
                break;
            case Sources.MANGAREADER:
                SourceMangaReader.getPic(urlImg, psoPic);
                break;
            case Sources.TAADD:
                SourceTaadd.getPic(urlImg, psoPic);
            default:
                break;
        }
    }

    /**
     * The hub does no escaping of bookName; it hands the raw search text to the selected source.
     */
    public static void searchBooks(final String bookName, final Responses.respBooks responseBooks){
        switch (Globals.getInstance().getSource()){
            case Sources.MANGAFOX:
                SourceMangaFox.searchBooks(bookName, responseBooks);
                break;
            case Sources.MANGAHERE_EN:
                SourceMangaHereEn.searchBooks(bookName, responseBooks);
                break;
            case Sources.MANGAGO:
                SourceMangago.searchBooks(bookName, responseBooks);
                break;
            case Sources.MANGAREADER:
                SourceMangaReader.searchBooks(bookName, responseBooks);
                break;
            case Sources.TAADD:
                SourceTaadd.searchBooks(bookName, responseBooks);
            default:
                break;
        }
    }

}
