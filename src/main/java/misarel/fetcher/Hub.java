package misarel.fetcher;

import misarel.clases.Globals;

/**
 * Administra la comunicacion entre Fetcher y las fuentes
 * Se hace un intento por utilizar la misma interfaz a traves de todas las fuentes
 */
public class Hub {

    public static void getCategorias(final Responses.respCategories responseCategorias){

        switch (Globals.getInstance().getSource()){
            case 2:
                SourceMangaFox.getCategorias(responseCategorias);
                break;
            case 3:
                SourceMangaHereEn.getCategorias(responseCategorias);
                break;
            case 6:
                SourceMangago.getCategorias(responseCategorias);
                break;
            case 7:
                SourceMangaReader.getCategorias(responseCategorias);
                break;
            case 8:
                SourceTaadd.getCategorias(responseCategorias);
            default:
                break;
        }
    }

    public static void getHotBooks(final Responses.respBooks responseBooks){
        switch (Globals.getInstance().getSource()){
            case 2:
                SourceMangaFox.getHotBooks(responseBooks);
                break;
            case 3:
                SourceMangaHereEn.getHotBooks(responseBooks);
                break;
            case 6:
                SourceMangago.getHotBooks(responseBooks);
                break;
            case 7:
                SourceMangaReader.getHotBooks(responseBooks);
                break;
            case 8:
                SourceTaadd.getHotBooks(responseBooks);
            default:
                break;
        }
    }

    public static void getBooks(String urlCat, final Responses.respBooks responseBooks){

        switch (Globals.getInstance().getSource()){
            case 2:
                SourceMangaFox.getBooks(urlCat, responseBooks);
                break;
            case 3:
                SourceMangaHereEn.getBooks(urlCat, responseBooks);
                break;
            case 6:
                SourceMangago.getBooks(urlCat, responseBooks);
                break;
            case 7:
                SourceMangaReader.getBooks(urlCat, responseBooks);
                break;
            case 8:
                SourceTaadd.getBooks(urlCat, responseBooks);
            default:
                break;
        }
    }

    public static void getBookDetails(final String bookUrl, final Responses.respBookDetails responseBookDetails){
        switch (Globals.getInstance().getSource()){
            case 2:
                SourceMangaFox.getBookDetails(bookUrl, responseBookDetails);
                break;
            case 3:
                SourceMangaHereEn.getBookDetails(bookUrl, responseBookDetails);
                break;
            case 6:
                SourceMangago.getBookDetails(bookUrl, responseBookDetails);
                break;
            case 7:
                SourceMangaReader.getBookDetails(bookUrl, responseBookDetails);
                break;
            case 8:
                SourceTaadd.getBookDetails(bookUrl, responseBookDetails);
            default:
                break;
        }
    }

    public static void getPics(String chapterUrl, final Responses.respPics psoPics){
        switch (Globals.getInstance().getSource()){
            case 2:
                SourceMangaFox.getPics(chapterUrl, psoPics);
                break;
            case 3:
                SourceMangaHereEn.getPics(chapterUrl, psoPics);
                break;
            case 6:
                SourceMangago.getPics(chapterUrl, psoPics);
                break;
            case 7:
                SourceMangaReader.getPics(chapterUrl, psoPics);
                break;
            case 8:
                SourceTaadd.getPics(chapterUrl, psoPics);
            default:
                break;
        }
    }

    public static void getPic(String urlImg, final Responses.respString psoPic){
        switch (Globals.getInstance().getSource()){
            case 2:
                SourceMangaFox.getPic(urlImg, psoPic);
                break;
            case 3:
                SourceMangaHereEn.getPic(urlImg, psoPic);
                break;
            case 6:
                SourceMangago.getPic(urlImg, psoPic);
                break;
            case 7:
                SourceMangaReader.getPic(urlImg, psoPic);
                break;
            case 8:
                SourceTaadd.getPic(urlImg, psoPic);
            default:
                break;
        }
    }

    public static void searchBooks(final String bookName, final Responses.respBooks responseBooks){
        switch (Globals.getInstance().getSource()){
            case 2:
                SourceMangaFox.searchBooks(bookName, responseBooks);
                break;
            case 3:
                SourceMangaHereEn.searchBooks(bookName, responseBooks);
                break;
            case 6:
                SourceMangago.searchBooks(bookName, responseBooks);
                break;
            case 7:
                SourceMangaReader.searchBooks(bookName, responseBooks);
                break;
            case 8:
                SourceTaadd.searchBooks(bookName, responseBooks);
            default:
                break;
        }
    }

}
