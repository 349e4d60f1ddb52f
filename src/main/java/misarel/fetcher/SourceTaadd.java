/*
 * Scrapes one comic site into the app's model objects: a fixed category list, book listings, book
 * details with chapters, a chapter's page list and one page's image url. Each network method hands
 * a url to FetcherVolley.getPage and parses the returned HTML with Jsoup inside the callback.
 * Results and failures reach the caller only through the Responses callback passed in, and no
 * state is shared between calls. Any exception while parsing, such as a missing element, is caught
 * and reported through onFail.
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

public class SourceTaadd {
    /**
     * Null-safe text read. Jsoup's first() returns null when a selector matches nothing, so
     * wrapping it here yields "" instead of a NullPointerException and keeps the rest of the parse
     * going.
     */
    private static String itemText(Element item) {
        return item == null ? "" : item.text();
    }

    /**
     * Builds the category list with no network request and calls onSuccess before returning. The
     * 32 entries are added in the order written, which is the order the caller receives.
     * Multi-word categories carry their spaces percent-encoded in the url. The capitalisation of
     * each url path is kept exactly as written.
     */
    public static void getCategorias(Responses.respCategories response) {
        Categorias output = new Categorias();
        {
            Categoria item = new Categoria();
            item.setTitle("Adult");
            item.setUrl("http://www.taadd.com/category/Adult.html");
            output.add(item);
        }
        {
            Categoria item = new Categoria();
            item.setTitle("Doujinshi");
            item.setUrl("http://www.taadd.com/category/Doujinshi.html");
            output.add(item);
        }
        {
            Categoria item = new Categoria();
            item.setTitle("Ecchi");
            item.setUrl("http://www.taadd.com/category/ecchi.html");
            output.add(item);
        }
        {
            Categoria item = new Categoria();
            item.setTitle("Comedy");
            item.setUrl("http://www.taadd.com/category/comedy.html");
            output.add(item);
        }
        {
            Categoria item = new Categoria();
            item.setTitle("Romance");
            item.setUrl("http://www.taadd.com/category/romance.html");
            output.add(item);
        }
        {
            Categoria item = new Categoria();
            item.setTitle("Shounen");
            item.setUrl("http://www.taadd.com/category/shounen.html");
            output.add(item);
        }
        {
            Categoria item = new Categoria();
            item.setTitle("Drama");
            item.setUrl("http://www.taadd.com/category/drama.html");
            output.add(item);
        }
        {
            Categoria item = new Categoria();
            item.setTitle("Action");
            item.setUrl("http://www.taadd.com/category/action.html");
            output.add(item);
        }
        {
            Categoria item = new Categoria();
            item.setTitle("Shoujo");
            item.setUrl("http://www.taadd.com/category/shoujo.html");
            output.add(item);
        }
        {
            Categoria item = new Categoria();
            item.setTitle("School Life");
            item.setUrl(
                    "http://www.taadd.com/category/school%20life.html");
            output.add(item);
        }
        {
            Categoria item = new Categoria();
            item.setTitle("Fantasy");
            item.setUrl("http://www.taadd.com/category/fantasy.html");
            output.add(item);
        }
        {
            Categoria item = new Categoria();
            item.setTitle("Supernatural");
            item.setUrl("http://www.taadd.com/category/supernatural.html");
            output.add(item);
        }
        {
            Categoria item = new Categoria();
            item.setTitle("Sports");
            item.setUrl("http://www.taadd.com/category/sports.html");
            output.add(item);
        }
        {
            Categoria item = new Categoria();
            item.setTitle("Adventure");
            item.setUrl("http://www.taadd.com/category/adventure.html");
            output.add(item);
        }
        {
            Categoria item = new Categoria();
            item.setTitle("Slice Of Life");
            item.setUrl(
                    "http://www.taadd.com/category/slice%20of%20life.html");
            output.add(item);
        }
        {
            Categoria item = new Categoria();
            item.setTitle("Mystery");
            item.setUrl("http://www.taadd.com/category/mystery.html");
            output.add(item);
        }
        {
            Categoria item = new Categoria();
            item.setTitle("Sci-Fi");
            item.setUrl("http://www.taadd.com/category/sci-fi.html");
            output.add(item);
        }
        {
            Categoria item = new Categoria();
            item.setTitle("Shoujo-Ai");
            item.setUrl("http://www.taadd.com/category/shoujo-ai.html");
            output.add(item);
        }
        {
            Categoria item = new Categoria();
            item.setTitle("Psychological");
            item.setUrl(
                    "http://www.taadd.com/category/psychological.html");
            output.add(item);
        }
        {
            Categoria item = new Categoria();
            item.setTitle("Shounen-Ai");
            item.setUrl("http://www.taadd.com/category/shounen-ai.html");
            output.add(item);
        }
        {
            Categoria item = new Categoria();
            item.setTitle("Historical");
            item.setUrl("http://www.taadd.com/category/historical.html");
            output.add(item);
        }
        {
            Categoria item = new Categoria();
            item.setTitle("Horror");
            item.setUrl("http://www.taadd.com/category/horror.html");
            output.add(item);
        }
        {
            Categoria item = new Categoria();
            item.setTitle("Tragedy");
            item.setUrl("http://www.taadd.com/category/tragedy.html");
            output.add(item);
        }
        {
            Categoria item = new Categoria();
            item.setTitle("Yaoi");
            item.setUrl("http://www.taadd.com/category/Yaoi.html");
            output.add(item);
        }
        {
            Categoria item = new Categoria();
            item.setTitle("Martial Arts");
            item.setUrl(
                    "http://www.taadd.com/category/martial%20arts.html");
            output.add(item);
        }
        {
            Categoria item = new Categoria();
            item.setTitle("Harem");
            item.setUrl("http://www.taadd.com/category/harem.html");
            output.add(item);
        }
        {
            Categoria item = new Categoria();
            item.setTitle("Gender Bender");
            item.setUrl(
                    "http://www.taadd.com/category/gender%20bender.html");
            output.add(item);
        }
        {
            Categoria item = new Categoria();
            item.setTitle("One Shot");
            item.setUrl(
                    "http://www.taadd.com/category/one%20shot.html");
            output.add(item);
        }
        {
            Categoria item = new Categoria();
            item.setTitle("Josei");
            item.setUrl("http://www.taadd.com/category/josei.html");
            output.add(item);
        }
        {
            Categoria item = new Categoria();
            item.setTitle("Anime");
            item.setUrl("http://www.taadd.com/category/anime.html");
            output.add(item);
        }
        {
            Categoria item = new Categoria();
            item.setTitle("Smut");
            item.setUrl("http://www.taadd.com/category/Smut.html");
            output.add(item);
        }
        {
            Categoria item = new Categoria();
            item.setTitle("Mecha");
            item.setUrl("http://www.taadd.com/category/mecha.html");
            output.add(item);
        }
        // The only exit of this method. onFail is never called here because nothing in the list is
        // fetched or parsed.
        response.onSuccess(output);
    }

    /**
     * Fetches the site's update listing and returns just the first five entries as books. Failures
     * from the fetch and from parsing both arrive at response.onFail.
     */
    public static void getHotBooks(final Responses.respBooks response) {
        final String url = "http://www.taadd.com/list/New-Update/";
        FetcherVolley.getPage(url,
                new FetcherVolley.FetcherVolleyResponse() {
                    @Override
                    public void onSuccess(String data) {
                        try {
                            Document doc = Jsoup.parse(data);
                            Element body = doc.body();
                            body.setBaseUri(url);
                            Books output = new Books();
                            // li:not([class]) keeps only list items with no class attribute at
                            // all, so styled items in the same list are skipped.
                            Elements listitems = body.select("div.main div.clistChr>ul>li:not([class])");
                            // The count is fixed at five. If the page yields fewer matches,
                            // listitems.get throws IndexOutOfBoundsException, the catch below
                            // reports it, and no partial list is sent.
                            for (int i = 0; i < 5; i++) {
                                Element item = listitems.get(i);
                                Book book = new Book();
                                // Title, cover image and book link all come from the cover anchor
                                // and its image. The src and href values are taken as written in
                                // the page, not resolved to absolute urls.
                                book.setTitle(
                                        item.select("div.cover a img").first().attr("alt"));
                                book.setUrlImg(
                                        item.select("div.cover a img").first().attr("src"));
                                book.setUrlBook(
                                        item.select("div.cover a").first().attr("href"));
                                output.addBook(book);
                            }
                            response.onSuccess(output);
                        } catch (Exception e) {
                            // For parse failures the code passed on is the exception's hashCode,
                            // so it changes from one exception to the next and is not an HTTP
                            // status. Fetch failures in onFail below pass FetcherVolley's code
                            // through unchanged.
                            response.onFail(e.hashCode(), e.getMessage());
                        }
                    }

                    @Override
                    public void onFail(int code, String msg) {
                        response.onFail(code, msg);
                    }
                });
    }

    /**
     * Parses one listing page into books plus the pager links that sit under it, so the caller can
     * request another page by passing a page url back into this method.
     */
    public static void getBooks(final String url,
                                final Responses.respBooks response) {
        FetcherVolley.getPage(url, new FetcherVolley.FetcherVolleyResponse() {
            @Override
            public void onSuccess(String data) {
                try {
                    Document doc = Jsoup.parse(data);
                    Element body = doc.body();
                    body.setBaseUri(url);
                    Books output = new Books();
                    Elements listitems = body.select(
                            "div.main div.clistChr ul li div.cover>a>img");
                    for (Element item : listitems) {
                        Book book = new Book();
                        book.setTitle(item.attr("alt"));
                        book.setUrlImg(item.attr("src"));
                        book.setUrlBook(item.parent().attr("href"));
                        output.addBook(book);
                    }
                    {
                        // Pages are added only when a pager span exists. A listing with a single
                        // page therefore returns books with no pages rather than failing.
                        if (!body.select("div.main span.pagetor").isEmpty()) {
                            listitems = body.select("div.main span.pagetor")
                                    .first()
                                    .select("a,em");
                            if (!listitems.isEmpty()) {
                                for (Element item : listitems) {
                                    Page page = new Page();
                                    page.setTitle(item.text());
                                    // Linked entries keep their raw href. An em entry has no link
                                    // and gets an empty url. For example, a pager of "1", em "2",
                                    // "3" gives pages ("1", href), ("2", ""), ("3", href).
                                    if (item.tagName().equals("a")) {
                                        page.setUrlPage(item.attr("href"));
                                    } else {
                                        page.setUrlPage("");
                                    }
                                    output.addPage(page);
                                }
                            }
                        }
                    }
                    response.onSuccess(output);
                } catch (Exception e) {
                    response.onFail(e.hashCode(), e.getMessage());
                }
            }

            @Override
            public void onFail(int code, String msg) {
                response.onFail(code, msg);
            }
        });
    }

    /**
     * Loads a book page and fills BookDetails with cover, title, categories, author, status,
     * summary and the chapter list. All of it is sent in one onSuccess, or not at all if any step
     * throws.
     */
    public static void getBookDetails(final String url,
                                      final Responses.respBookDetails response) {
        // The request url carries an extra query parameter. The base uri and the stored book url
        // below use the plain url, so abs: links resolve against it and the caller keeps the url
        // it passed in.
        FetcherVolley.getPage(url + "?waring=1",
                new FetcherVolley.FetcherVolleyResponse() {
                    @Override
                    public void onSuccess(String data) {
                        try {
                            Document doc = Jsoup.parse(data);
                            Element body = doc.body();
                            body.setBaseUri(url);
                            BookDetails book = new BookDetails();
                            {
                                book.setUrlBook(url);
                                // Cover comes from the image in the first cell of the top table
                                // row. A page without that cell makes first() return null, and the
                                // whole request goes to onFail.
                                book.setUrlImg(
                                        body.select("div.cmtList>table>tbody>tr>td:eq(0) img")
                                                .first()
                                                .attr("src"));
                                // info is the second cell of the first table row. If it is missing,
                                // the next line's info.select throws NullPointerException and the
                                // request fails.
                                Element info = body.select("div.cmtList>table>tbody>tr>td:eq(1)").first();
                                // Every occurrence of " Manga" is removed from the heading, so
                                // "Foo Manga" becomes "Foo". A missing heading gives "" through
                                // itemText rather than failing.
                                book.setTitle(itemText(info.select("table>tbody>tr>td>h1").first()).replace(" Manga", ""));
                                // Categories are the red links in the second row of the info
                                // table. Their hrefs are resolved with abs: against the book url.
                                Elements listitems = info.select("table>tbody>tr:eq(1)>td>a.red");
                                for (Element item : listitems) {
                                    Categoria categoria = new Categoria();
                                    categoria.setTitle(item.text());
                                    categoria.setUrl(item.attr("abs:href"));
                                    book.addCategoria(categoria);
                                }
                                // Scans every cell of the info table and matches on label text. A
                                // cell whose text holds more than one label sets each matching
                                // field. If several cells match the same label, the last one
                                // processed wins.
                                listitems = info.select("table>tbody>tr>td");
                                for (Element item : listitems) {
                                    String text = item.text();
                                    if (text.contains("Author:")) {
                                        // If the Author cell has no link, the author and its url
                                        // are both "".
                                        Element item2 = item.select("a").first();
                                        book.setAutor(itemText(item2));
                                        book.setUrlAutor(item2 == null ? "" : item2.attr("abs:href"));
                                    }
                                    // Status is the text of the first link in the cell, or "" when
                                    // the cell has no link.
                                    if (text.contains("Status:")) {
                                        book.setStatus(itemText(item
                                                .select("a")
                                                .first()));
                                    }
                                    // The whole cell text is kept with each "Summary" removed but
                                    // nothing trimmed. For example, "Summary A tale" becomes " A
                                    // tale".
                                    if (text.contains("Summary")) {
                                        book.setDescripcion(itemText(item)
                                                .replace("Summary", ""));
                                    }
                                }
                            }
                            {
                                // Chapter links are the anchors inside cells that have a width
                                // attribute. Chapters are added in the order they appear on the
                                // page.
                                Elements listitems = body.select("div.chapter_list td[width] a");
                                int len = listitems.size();
                                for (int i = 0; i < len; i++) {
                                    Element item = listitems.get(i);
                                    Chapter cap = new Chapter();
                                    cap.setTitle(item.text());
                                    cap.setUrl(item.attr("abs:href"));
                                    // Climbs from the link to its cell and then to its row, and
                                    // reads the link text in the row's second cell. If that cell
                                    // or link is absent, first() is null and the resulting
                                    // exception fails the entire details request, not just this
                                    // chapter.
                                    cap.setAdded(item
                                            .parent()
                                            .parent()
                                            .select("td:eq(1) a")
                                            .first()
                                            .text());
                                    book.addChapter(cap);
                                }
                            }
                            response.onSuccess(book);
                        } catch (Exception e) {
                            response.onFail(e.hashCode(), e.getMessage());
                        }
                    }

                    @Override
                    public void onFail(int code, String msg) {
                        response.onFail(code, msg);
                    }
                });
    }

    /**
     * Reads the page selector of a chapter viewer and collects each option's value as a page
     * reference, in option order.
     */
    public static void getPics(final String url,
                               final Responses.respPics response) {
        FetcherVolley.getPage(url, new FetcherVolley.FetcherVolleyResponse() {
            @Override
            public void onSuccess(String data) {
                try {
                    Document doc = Jsoup.parse(data);
                    Element body = doc.body();
                    body.setBaseUri(url);
                    Pics pics = new Pics();
                    // A page without an element with id "page" makes first() null and the request
                    // fails. An element with no options gives an empty Pics through onSuccess.
                    Elements listitems = body.select("#page")
                            .first()
                            .select("option");
                    for (Element item : listitems) {
                        // Values are stored as written in the option, not resolved with abs:, so
                        // the caller receives whatever form the page uses.
                        pics.add(item.attr("value"));
                    }
                    response.onSuccess(pics);
                } catch (Exception e) {
                    response.onFail(e.hashCode(), e.getMessage());
                }
            }

            @Override
            public void onFail(int code, String msg) {
                response.onFail(code, msg);
            }
        });
    }

    /**
     * Fetches one viewer page and returns the src of its comic image, the step that follows
     * getPics for each page reference.
     */
    public static void getPic(final String url,
                              final Responses.respString response) {
        FetcherVolley.getPage(url, new FetcherVolley.FetcherVolleyResponse() {
            @Override
            public void onSuccess(String data) {
                try {
                    Document doc = Jsoup.parse(data);
                    Element body = doc.body();
                    body.setBaseUri(url);
                    String output = body
                            .select("#comicpic")
                            .first()
                            .attr("src");
                    response.onSuccess(output);
                } catch (Exception e) {
                    response.onFail(e.hashCode(), e.getMessage());
                }
            }

            @Override
            public void onFail(int code, String msg) {
                response.onFail(code, msg);
            }
        });
    }

    /**
     * Parses a search result page with the same book selector and field mapping as getBooks. Pager
     * links are not collected, so the result holds books only.
     */
    public static void searchBooks(final String url,
                                   final Responses.respBooks response) {
        FetcherVolley.getPage(url, new FetcherVolley.FetcherVolleyResponse() {
            @Override
            public void onSuccess(String data) {
                try {
                    Document doc = Jsoup.parse(data);
                    Element body = doc.body();
                    body.setBaseUri(url);
                    Books output = new Books();
                    Elements listitems = body.select(
                            "div.main div.clistChr ul li div.cover>a>img");
                    for (Element item : listitems) {
                        Book book = new Book();
                        book.setTitle(item.attr("alt"));
                        book.setUrlImg(item.attr("src"));
                        // As in getBooks, the book link is the href of the image's parent anchor,
                        // read unresolved.
                        book.setUrlBook(item.parent().attr("href"));
                        output.addBook(book);
                    }
                    response.onSuccess(output);
                } catch (Exception e) {
                    // Same error path as the other fetchers: parse exceptions are reported with
                    // their hashCode as the code and their message, which may be null.
                    response.onFail(e.hashCode(), e.getMessage());
                }
            }

            @Override
            public void onFail(int code, String msg) {
                response.onFail(code, msg);
            }
        });
    }
}
