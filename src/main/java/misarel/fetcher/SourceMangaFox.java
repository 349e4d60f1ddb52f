/*
 * Scrapes a manga directory site into the app's model objects, with one static entry point per
 * kind of data. Only the category list is built in memory and returned at once; every other method
 * hands a URL to FetcherVolley.getPage and parses the returned HTML with Jsoup inside that
 * callback. Each parser sets the body's base URI to the requested URL so that "abs:href" lookups
 * turn relative links into absolute ones. Results and errors reach the caller only through its
 * Responses callback, never as return values, and any exception thrown while parsing, such as a
 * missing element, becomes onFail. Outputs line up with inputs: category and page URLs suit
 * getBooks, book URLs suit getBookDetails, chapter URLs suit getPics, and each URL from getPics
 * suits getPic.
 */
package misarel.fetcher;

import misarel.clases.Book;
import misarel.clases.BookDetails;
import misarel.clases.Books;
import misarel.clases.Categoria;
import misarel.clases.Categorias;
import misarel.clases.Chapter;
import misarel.clases.Page;
import misarel.clases.Pics;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SourceMangaFox {

    /**
     * Builds 30 genre entries from fixed titles and URLs, each pointing at page 1 of that genre's
     * directory listing, and calls onSuccess synchronously with no network access, so onFail is
     * never called here.
     */
    public static void getCategorias(final Responses.respCategories response){
        Categorias categorias = new Categorias();
        // A single variable is reused, but each block assigns a fresh Categoria before adding it,
        // so no entry in the list is shared or overwritten.
        Categoria categoria;

        categoria = new Categoria();
        categoria.setTitle("Action");
        categoria.setUrl("http://mangafox.me/directory/action/1.htm");
        categorias.add(categoria);

        categoria = new Categoria();
        categoria.setTitle("Adventure");
        categoria.setUrl("http://mangafox.me/directory/adventure/1.htm");
        categorias.add(categoria);

        categoria = new Categoria();
        categoria.setTitle("Comedy");
        categoria.setUrl("http://mangafox.me/directory/comedy/1.htm");
        categorias.add(categoria);

        categoria = new Categoria();
        categoria.setTitle("Drama");
        categoria.setUrl("http://mangafox.me/directory/drama/1.htm");
        categorias.add(categoria);


        categoria = new Categoria();
        categoria.setTitle("Fantasy");
        categoria.setUrl("http://mangafox.me/directory/fantasy/1.htm");
        categorias.add(categoria);

        categoria = new Categoria();
        categoria.setTitle("Gender Bender");
        categoria.setUrl("http://mangafox.me/directory/gender-bender/1.htm");
        categorias.add(categoria);

        categoria = new Categoria();
        categoria.setTitle("Harem");
        categoria.setUrl("http://mangafox.me/directory/harem/1.htm");
        categorias.add(categoria);

        categoria = new Categoria();
        categoria.setTitle("Historical");
        categoria.setUrl("http://mangafox.me/directory/historical/1.htm");
        categorias.add(categoria);

        categoria = new Categoria();
        categoria.setTitle("Horror");
        categoria.setUrl("http://mangafox.me/directory/horror/1.htm");
        categorias.add(categoria);

        categoria = new Categoria();
        categoria.setTitle("Josei");
        categoria.setUrl("http://mangafox.me/directory/josei/1.htm");
        categorias.add(categoria);

        categoria = new Categoria();
        categoria.setTitle("Martial Arts");
        categoria.setUrl("http://mangafox.me/directory/martial-arts/1.htm");
        categorias.add(categoria);

        categoria = new Categoria();
        categoria.setTitle("Mecha");
        categoria.setUrl("http://mangafox.me/directory/mecha/1.htm");
        categorias.add(categoria);

        categoria = new Categoria();
        categoria.setTitle("Mystery");
        categoria.setUrl("http://mangafox.me/directory/mystery/1.htm");
        categorias.add(categoria);

        categoria = new Categoria();
        categoria.setTitle("Psychological");
        categoria.setUrl("http://mangafox.me/directory/psychological/1.htm");
        categorias.add(categoria);

        categoria = new Categoria();
        categoria.setTitle("Romance");
        categoria.setUrl("http://mangafox.me/directory/romance/1.htm");
        categorias.add(categoria);

        categoria = new Categoria();
        categoria.setTitle("School Life");
        categoria.setUrl("http://mangafox.me/directory/school-life/1.htm");
        categorias.add(categoria);

        categoria = new Categoria();
        categoria.setTitle("Sci-fi");
        categoria.setUrl("http://mangafox.me/directory/sci-fi/1.htm");
        categorias.add(categoria);

        categoria = new Categoria();
        categoria.setTitle("Seinen");
        categoria.setUrl("http://mangafox.me/directory/seinen/1.htm");
        categorias.add(categoria);

        categoria = new Categoria();
        categoria.setTitle("Shoujo");
        categoria.setUrl("http://mangafox.me/directory/shoujo/1.htm");
        categorias.add(categoria);

        categoria = new Categoria();
        categoria.setTitle("Shoujo Ai");
        categoria.setUrl("http://mangafox.me/directory/shoujo-ai/1.htm");
        categorias.add(categoria);


        categoria = new Categoria();
        categoria.setTitle("Shounen");
        categoria.setUrl("http://mangafox.me/directory/shounen/1.htm");
        categorias.add(categoria);

        categoria = new Categoria();
        categoria.setTitle("Shounen Ai");
        categoria.setUrl("http://mangafox.me/directory/shounen-ai/1.htm");
        categorias.add(categoria);

        categoria = new Categoria();
        categoria.setTitle("Slice of Life");
        categoria.setUrl("http://mangafox.me/directory/slice-of-life/1.htm");
        categorias.add(categoria);

        categoria = new Categoria();
        categoria.setTitle("Smut");
        categoria.setUrl("http://mangafox.me/directory/smut/1.htm");
        categorias.add(categoria);

        categoria = new Categoria();
        categoria.setTitle("Sports");
        categoria.setUrl("http://mangafox.me/directory/sports/1.htm");
        categorias.add(categoria);

        categoria = new Categoria();
        categoria.setTitle("Supernatural");
        categoria.setUrl("http://mangafox.me/directory/supernatural/1.htm");
        categorias.add(categoria);

        categoria = new Categoria();
        categoria.setTitle("Tragedy");
        categoria.setUrl("http://mangafox.me/directory/tragedy/1.htm");
        categorias.add(categoria);

        categoria = new Categoria();
        categoria.setTitle("Webtoons");
        categoria.setUrl("http://mangafox.me/directory/webtoons/1.htm");
        categorias.add(categoria);

        categoria = new Categoria();
        categoria.setTitle("Yaoi");
        categoria.setUrl("http://mangafox.me/directory/yaoi/1.htm");
        categorias.add(categoria);

        categoria = new Categoria();
        categoria.setTitle("Yuri");
        categoria.setUrl("http://mangafox.me/directory/yuri/1.htm");
        categorias.add(categoria);

        response.onSuccess(categorias);
    }


    /**
     * Reads the directory sorted by latest and returns only its first five entries, with no page
     * links, for a short "hot" strip.
     */
    public static void getHotBooks(final Responses.respBooks response) {
        final String url = "http://mangafox.me/directory/?latest";

        FetcherVolley.getPage(url, new FetcherVolley.FetcherVolleyResponse() {

            @Override
            public void onSuccess(String html) {
                try{
                    Books books = new Books();

                    Document doc = Jsoup.parse(html);
                    Element body = doc.body();
                    // Lets later "abs:" attribute lookups resolve against the directory URL; this
                    // method itself reads plain "href" and "src".
                    body.setBaseUri(url);

                    // The same list selector that getBooks uses, so both rely on the same page
                    // layout.
                    Elements elementList = body.select("div#content.left div#mangalist ul.list li");
                    Book book;

                    // The count is fixed at five: if the list has fewer entries, get throws, the
                    // catch below reports onFail, and no partial list is delivered.
                    for (int i = 0 ; i < 5 ; i++) {
                        Element element = elementList.get(i);

                        book = new Book();
                        // first() on an empty selection returns null, so an entry without a title
                        // link throws and fails the whole request rather than skipping that entry.
                        book.setTitle(element.select("div.manga_text>a.title").first().text());
                        book.setUrlBook(element.select("div.manga_text>a.title").first().attr("href"));
                        book.setUrlImg(element.select("a.manga_img div img").first().attr("src"));

                        books.addBook(book);
                    }

                    response.onSuccess(books);
                }catch (Exception ex){
                    // The exception's hash code stands in as the error code, so the code carries
                    // no meaning beyond telling failures apart; the message may be null.
                    response.onFail(ex.hashCode(), ex.getMessage());
                }
            }

            @Override
            public void onFail(int code, String msg) {
                // Network failures pass straight through with the fetcher's own code and message.
                response.onFail(code, msg);
            }
        });
    }

    /**
     * Parses one listing page, such as a genre URL from getCategorias, into every book on it plus
     * the pagination links found in its nav bar.
     */
    public static void getBooks(final String url, final Responses.respBooks response){

        FetcherVolley.getPage(url, new FetcherVolley.FetcherVolleyResponse() {

            @Override
            public void onSuccess(String html) {
                try{
                    Books books = new Books();

                    Document doc = Jsoup.parse(html);
                    Element body = doc.body();
                    body.setBaseUri(url);

                    Elements elementList = body.select("div#content.left div#mangalist ul.list li");
                    Book book;

                    // Titles and book links are read as raw "href", so they stay relative if the
                    // page wrote them that way; only the page links below are made absolute.
                    for (Element element: elementList) {
                        book = new Book();
                        book.setTitle(element.select("div.manga_text>a.title").first().text());
                        book.setUrlBook(element.select("div.manga_text>a.title").first().attr("href"));
                        book.setUrlImg(element.select("a.manga_img div img").first().attr("src"));

                        books.addBook(book);
                    }

                    // Pagination is optional: a single-page listing yields books with no pages and
                    // still succeeds.
                    if (!body.select("div#mangalist div#nav ul li").isEmpty()) {

                        for (Element elementPage : body.select("div#mangalist div#nav ul li")) {
                            Page page = new Page();
                            // The item's visible text becomes the page title, for example "2" or a
                            // next-page arrow, exactly as shown on the site.
                            page.setTitle(elementPage.text());
                            if (!elementPage.select("a").isEmpty()) {
                                // An item with no anchor is still added with its title but no URL,
                                // so callers must allow a page without a link.
                                page.setUrlPage(elementPage.select("a").first().attr("abs:href"));
                            }

                            books.addPage(page);
                        }
                    }

                    response.onSuccess(books);
                }catch (Exception ex){
                    response.onFail(ex.hashCode(), ex.getMessage());
                }
            }

            @Override
            public void onFail(int code, String msg) {
                response.onFail(code, msg);
            }
        });
    }

    /**
     * Parses a book's page into its title, summary, cover, status, author, genre links and chapter
     * list.
     */
    public static void getBookDetails(final String url, final Responses.respBookDetails response){

        FetcherVolley.getPage(url, new FetcherVolley.FetcherVolleyResponse() {

            @Override
            public void onSuccess(String html) {
                try{
                    Document doc = Jsoup.parse(html);
                    Element body = doc.body();
                    // Needed for the author link, which is read with "abs:href" below.
                    body.setBaseUri(url);

                    BookDetails bookDetails = new BookDetails();

                    // CHECAR SI NO ES UN CONTENIDO BLOQUEADO POR EL MOMENTO A NIVEL DE PAIS
                    if (body.select("div.warning").size()<=0 || body.select("div.warning").text().contains("under-aged")) {
                        // Runs when the page has no warning box, or when the warning only concerns
                        // age; any other warning falls to the else branch and reports the book as
                        // unavailable.
                        bookDetails.setTitle(body.select("div#page div#title>h1").first().text().replace(" Manga", ""));

                        // A missing summary is the only optional field here; it becomes "N/A",
                        // while every other missing element throws and ends in onFail.
                        if (body.select("div#page div#title p.summary").isEmpty())
                            bookDetails.setDescripcion("N/A");
                        else
                            bookDetails.setDescripcion(body.select("div#page div#title p.summary").first().text());

                        bookDetails.setUrlImg(body.select("div#series_info div.cover img").first().attr("src"));
                        bookDetails.setUrlBook(url);
                        // Takes the span inside the info block whose text contains "Status";
                        // :contains matches case-insensitively and anywhere in the element's text.
                        bookDetails.setStatus(body.select("div#series_info div.data:contains(Status) span").first().text());

                        // Jsoup's :eq(n) counts siblings from zero, so this reads links in the
                        // third cell of each table row, and only the first link becomes the
                        // author.
                        bookDetails.setAutor(body.select("div#page #title table tr td:eq(2) a").first().text());
                        bookDetails.setUrlAutor(body.select("div#page #title table tr td:eq(2) a").first().attr("abs:href"));

                        // The fourth cell's links become genres; there may be zero or many, and
                        // each keeps its raw "href".
                        Elements elementos = body.select("div#page #title table tr td:eq(3) a");
                        for (Element element : elementos) {
                            Categoria categoria = new Categoria();
                            categoria.setTitle(element.text());
                            categoria.setUrl(element.attr("href"));
                            bookDetails.addCategoria(categoria);
                        }

                        Chapter chapter;
                        // Chapters are added in page order; no sorting is applied here.
                        for (Element elementChapter : body.select("ul.chlist li a.tips")) {
                            chapter = new Chapter();
                            chapter.setTitle(elementChapter.text());
                            chapter.setUrl(elementChapter.attr("href"));
                            // The date sits beside the link, not inside it, so the lookup climbs
                            // two levels to the list item; a chapter without a date span makes
                            // first() null and fails the whole request.
                            chapter.setAdded(elementChapter.parent().parent().select("span.date").first().text());

                            bookDetails.addChapter(chapter);
                        }

                        response.onSuccess(bookDetails);

                    }else{
                        // -1 marks this case apart from network and parse failures, whose codes
                        // come from the fetcher or an exception hash.
                        response.onFail(-1, "This books has been licensed in your country and it is not available in this source");
                    }

                }catch (Exception ex){
                    response.onFail(ex.hashCode(), ex.getMessage());
                }
            }

            @Override
            public void onFail(int code, String msg) {
                response.onFail(code, msg);
            }
        });
    }

    /**
     * Builds the URL of every page of one chapter from the size of its page selector, without
     * fetching those pages.
     */
    public static void getPics(final String url, final Responses.respPics response){

        FetcherVolley.getPage(url, new FetcherVolley.FetcherVolleyResponse() {

            @Override
            public void onSuccess(String html) {
                try {
                    Document doc = Jsoup.parse(html);
                    Element body = doc.body();
                    body.setBaseUri(url);

                    Pics pics = new Pics();

                    // The page count is the option count of the first "select.m" element minus
                    // one; with 21 options this gives 20 pages. A page with no such select throws
                    // and fails.
                    int pages = body.select("select.m").first().select("option").size() - 1;

                    String urlPics = url;

                    // A chapter URL ending in "/" gains "1.html", so all page URLs can be made by
                    // swapping that suffix.
                    if (!urlPics.contains("1.html")) {
                        urlPics += "1.html";
                    }

                    // Pages are numbered from 1: for i = 3, the trailing "1.html" becomes
                    // "3.html"; with zero or fewer pages the list stays empty and still succeeds.
                    for (int i = 1; i <= pages; i++) {
                        pics.add(urlPics.replace("1.html", i + ".html"));
                    }

                    response.onSuccess(pics);
                } catch (Exception ex) {
                    response.onFail(ex.hashCode(), ex.getMessage());
                }
            }

            @Override
            public void onFail(int code, String msg) {
                response.onFail(code, msg);
            }
        });
    }

    /**
     * Fetches one reader page and returns the image URL held in its main viewer, as the raw "src"
     * value.
     */
    public static void getPic(final String url, final Responses.respString response) {

        FetcherVolley.getPage(url, new FetcherVolley.FetcherVolleyResponse() {

            @Override
            public void onSuccess(String html) {
                try {
                    Document doc = Jsoup.parse(html);
                    Element body = doc.body();
                    body.setBaseUri(url);

                    // A page without this image makes first() null and ends in onFail with that
                    // exception.
                    String urlPic = body.select("div#viewer img#image").first().attr("src");

                    response.onSuccess(urlPic);

                } catch (Exception ex) {
                    response.onFail(ex.hashCode(), ex.getMessage());
                }
            }

            @Override
            public void onFail(int code, String msg) {
                response.onFail(code, msg);
            }
        });
    }

    /**
     * Parses a search results table into books and pagination, building each cover URL instead of
     * reading an image from the page.
     */
    public static void searchBooks(final String url, final Responses.respBooks response){

        FetcherVolley.getPage(url, new FetcherVolley.FetcherVolleyResponse() {

            @Override
            public void onSuccess(String html) {
                try{
                    Document doc = Jsoup.parse(html);
                    Element body = doc.body();
                    body.setBaseUri(url);

                    Books books = new Books();

                    // Takes the links in the first cell of each table row; each link is one
                    // result.
                    Elements lista = body.select("table#listing tr td:eq(0) a");

                    Book book;
                    for (Element element : lista) {
                        book = new Book();
                        book.setTitle(element.text());
                        // The cover address is a fixed cover-store prefix, the link's rel
                        // attribute and "/cover.jpg"; an empty rel still yields a URL, just not
                        // one for this book.
                        book.setUrlImg("http://l.mfcdn.net/store/manga/" + element.attr("rel") + "/cover.jpg");
                        book.setUrlBook(element.attr("href"));

                        books.addBook(book);
                    }

                    // Uses a broader nav selector than getBooks, not limited to the manga list
                    // block.
                    if (!body.select("div#nav ul li").isEmpty()) {

                        for (Element elementPage : body.select("div#nav ul li")) {
                            Page page = new Page();
                            page.setTitle(elementPage.text());
                            if (!elementPage.select("a").isEmpty()) {
                                // Same handling as in getBooks: items without an anchor are kept
                                // with only a title.
                                page.setUrlPage(elementPage.select("a").first().attr("abs:href"));
                            }

                            books.addPage(page);
                        }
                    }

                    // An empty results table still succeeds with an empty list.
                    response.onSuccess(books);
                }catch (Exception ex){
                    response.onFail(ex.hashCode(), ex.getMessage());
                }
            }

            @Override
            public void onFail(int code, String msg) {
                response.onFail(code, msg);
            }
        });
    }


}
