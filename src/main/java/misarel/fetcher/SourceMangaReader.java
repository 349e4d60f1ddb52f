/*
 * Scrapes one manga site into the app's model objects. Each public static method asks
 * FetcherVolley for a page and parses the returned HTML with jsoup. It then fills Categorias,
 * Books, BookDetails, Pics or a single string and hands it to the caller's Responses callback.
 * Results arrive only through onSuccess or onFail, never as return values. A fetch failure is
 * forwarded unchanged, and any exception while parsing becomes an onFail call. Reading a chapter
 * takes two steps: getPics yields the chapter's page URLs, and getPic turns one page URL into its
 * image source.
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
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Recuperar Categorias
 * Ultimos mangas subidos
 * mangas populares
 * ver detalles de un manga
 * ver capitulos
 * ver imagenes de un capitulo
 */

public class SourceMangaReader {
	/**
	 * Base of every fixed URL built here, and the prefix that getPics joins to the relative option
	 * values.
	 */
	private static final String _host = "http://www.mangareader.net";

    /**
     * Reads the genre links from the sidebar of the popular listing. Each link becomes a Categoria
     * whose title is the link text and whose URL is the link resolved against the page address.
     */
    public static void getCategorias(final Responses.respCategories response) {
        FetcherVolley.getPage(_host + "/popular", new FetcherVolley.FetcherVolleyResponse() {
            @Override
            public void onSuccess(String pagina) {
                // Everything from parsing to the success callback sits in the try. A missing
                // element, or an exception thrown by the callback itself, therefore ends in
                // onFail. The error number passed is the exception's hash code and the text is its
                // message.
                try {
                    Element body= Jsoup.parse(pagina).body();
                    // Setting the base URI is what lets attr("abs:href") turn relative hrefs into
                    // full URLs; without it jsoup gives an empty string for relative links.
                    body.setBaseUri(_host + "/popular");

                    Categorias categorias= new Categorias();
                    Categoria cat;

                    Elements elements = body.select(".listeyan>ul>li>a");
                    for (Element element : elements) {
                        cat = new Categoria();
                        cat.setTitle(element.text());
                        cat.setUrl(element.attr("abs:href"));
                        categorias.add(cat);
                    }

                    // An empty selection still succeeds, delivering an empty Categorias.
                    response.onSuccess(categorias);
                }catch (Exception e){ response.onFail(e.hashCode(), e.getMessage());	}

            }

            @Override
            public void onFail(int err, String msj) {
                // Fetch errors pass through with FetcherVolley's own code and message.
                response.onFail(err, msj);
            }
        });

    }

    /**
     * Builds a short list from the first five links of the latest-updates page. Each entry gets a
     * title, a book URL and a cover looked up separately.
     */
    public static void getHotBooks(final Responses.respBooks response) {
        FetcherVolley.getPage(_host + "/latest", new FetcherVolley.FetcherVolleyResponse() {
            @Override
            public void onSuccess(String pagina) {
                try {
                    Element body= Jsoup.parse(pagina).body();
                    body.setBaseUri(_host + "/latest");

                    Books books= new Books();
                    Elements elements = body.select("a.chapter");
                    // Takes exactly five links. With fewer than five on the page, elements.get
                    // throws and the whole call ends in onFail with no partial list.
                    for (int i = 0; i < 5; i++) {
                        Element element = elements.get(i);
                        final Book book= new Book();
                        // The cover needs a second page fetch per book. Its result is written into
                        // this same Book object, which is final so the anonymous callback can
                        // capture it. A failed lookup leaves the image URL unset without affecting
                        // the list.
                        getThumbFromBook(element.attr("abs:href"), new Responses.respString() {
                            @Override
                            public void onSuccess(String urlImg) {
                                book.setUrlImg(urlImg);
                            }
                            @Override
                            public void onFail(int err, String msj) {}
                        });
                        // Throws when the link has no strong child, so one malformed link fails
                        // the whole list.
                        book.setTitle(element.select("strong").first().text());
                        book.setUrlBook(element.attr("abs:href"));
                        books.addBook(book);
                    }

                    // This call does not wait for the cover lookups started in the loop.
                    response.onSuccess(books);
                }catch (Exception e){ response.onFail(e.hashCode(), e.getMessage());	}

            }

            @Override
            public void onFail(int err, String msj) {
                response.onFail(err, msj);
            }
        });
    }

    /**
     * Package-private helper that fetches a book page and returns the src of its cover image. The
     * src is taken as written in the markup, not resolved against the base URI.
     */
    static void getThumbFromBook(final String url, final Responses.respString response) {
        FetcherVolley.getPage(url, new FetcherVolley.FetcherVolleyResponse() {
            @Override
            public void onSuccess(String pagina) {
                try{
                    Element body= Jsoup.parse(pagina).body();
                    body.setBaseUri(url);
                    // first() returns null when the cover element is missing, and the resulting
                    // exception routes to onFail.
                    String urlImg= body.select("#mangaimg>img").first().attr("src");

                    response.onSuccess(urlImg);
                }catch (Exception e){ response.onFail(e.hashCode(), e.getMessage());	}

            }

            @Override
            public void onFail(int err, String msj) {
                response.onFail(err, msj);
            }
        });
    }

    /**
     * Picks the parser by URL. Addresses containing the latest-updates path are parsed from
     * chapter links, with one cover lookup per book. All others are parsed from result blocks that
     * carry the cover inside a style attribute.
     */
    public static void getBooks(String url, Responses.respBooks responseBooks) {
        if (url.contains("mangareader.net/latest")) getBooksNoCovers(url, responseBooks);
        else getBooksSimpleCover(url, responseBooks);
    }

    /**
     * Parses a listing page of result blocks, then its page-number links.
     */
    private static void getBooksSimpleCover(final String url, final Responses.respBooks response) {
        FetcherVolley.getPage(url, new FetcherVolley.FetcherVolleyResponse() {
            @Override
            public void onSuccess(String pagina) {
                try {
                    Element body= Jsoup.parse(pagina).body();
                    body.setBaseUri(url);

                    Books books= new Books();
                    Book book;

                    Elements elements = body.select(".mangaresultinner");
                    for (Element element : elements) {
                        book = new Book();
                        book.setTitle(element.select("h3>a").text());
                        book.setUrlBook(element.select("h3>a").attr("abs:href"));

                        // The cover URL sits in the style attribute between the first and last
                        // single quote. For url('a.jpg') the first quote is at 4, so k1 is 5, the
                        // last is at 10, and substring(5, 10) gives a.jpg. With no quote, k1 is 0
                        // and k2 is -1, so the check fails and the image stays unset.
                        String style= element.select(".imgsearchresults").first().attr("style");
                        int k1= style.indexOf("'")+1;
                        int k2= style.lastIndexOf("'");
                        if (k1 > 1 && k2 > 1) book.setUrlImg(style.substring(k1, k2));

                        books.addBook(book);
                    }

                    // pagination
                    if (! body.select("#sp a").isEmpty()) {
                        Page page;
                        // Each pagination link becomes a Page with its visible text and absolute
                        // URL. When the page has none, the Books carries no pages.
                        Elements elements1 = body.select("#sp a");
                        for (Element element : elements1) {
                            page= new Page();
                            page.setTitle(element.text());
                            page.setUrlPage(element.attr("abs:href"));
                            books.addPage(page);
                        }
                    }

                    response.onSuccess(books);
                } catch (Exception  e) { response.onFail(e.hashCode(), e.getMessage());	}

            }

            @Override
            public void onFail(int err, String msj) {
                response.onFail(err, msj);
            }
        });
    }

    /**
     * Same per-link parsing as getHotBooks, but over every chapter link on the page, with one
     * extra page fetch started per book for its cover.
     */
    private static void getBooksNoCovers(final String url, final Responses.respBooks response) {
        FetcherVolley.getPage(url, new FetcherVolley.FetcherVolleyResponse() {
            @Override
            public void onSuccess(String pagina) {
                try {
                    Element body= Jsoup.parse(pagina).body();
                    body.setBaseUri(url);

                    Books books= new Books();

                    Elements elements = body.select("a.chapter");
                    for (Element element : elements) {
                        final Book book= new Book();

                        getThumbFromBook(element.attr("abs:href"), new Responses.respString() {
                            @Override
                            public void onSuccess(String urlImg) {
                                book.setUrlImg(urlImg);
                            }
                            @Override
                            public void onFail(int err, String msj) {}
                        });
                        book.setTitle(element.select("strong").first().text());
                        book.setUrlBook(element.attr("abs:href"));
                        books.addBook(book);
                    }

                    response.onSuccess(books);
                } catch (Exception  e) { response.onFail(e.hashCode(), e.getMessage());	}

            }

            @Override
            public void onFail(int err, String msj) {
                response.onFail(err, msj);
            }
        });
    }

    /**
     * Builds a full BookDetails: description, cover, title, status, author, genres, and a chapter
     * list. Two header rows in that list separate the latest chapters from the complete listing.
     */
    public static void getBookDetails(final String url, final Responses.respBookDetails response) {
        FetcherVolley.getPage(url, new FetcherVolley.FetcherVolleyResponse() {
            @Override
            public void onSuccess(String pagina) {
                try {
                    Element body= Jsoup.parse(pagina).body();
                    body.setBaseUri(url);
                    BookDetails details= new BookDetails();
                    // The requested URL is stored as the book URL, not one read from the page.
                    details.setUrlBook(url);
                    Element ele;

                    ele= body.select("#readmangasum p").first();
                    // A missing summary is shown as N/A rather than failing the call.
                    if (ele == null) details.setDescripcion("N/A");
                    else details.setDescripcion(ele.text().trim());

                    ele= body.select("#mangaimg>img").first();
                    // Unlike the summary, a missing cover image leaves ele null here and the call
                    // fails.
                    details.setUrlImg(ele.attr("src"));
                    // The title is the image's alt text with " Manga" removed wherever it occurs,
                    // so "Foo Manga" becomes "Foo".
                    details.setTitle(ele.attr("alt").replace(" Manga", ""));

                    ele= body.select("#mangaproperties").first();
                    // jsoup's :eq is zero-based among siblings, so these read the second cell of
                    // the fourth and fifth table rows. An absent row just yields an empty string.
                    details.setStatus(ele.select("table>tbody tr:eq(3) td:eq(1)").text());
                    details.setAutor(ele.select("table>tbody tr:eq(4) td:eq(1)").text());
                    // The author URL is always empty for this source.
                    details.setUrlAutor("");

                    Categoria categoria;
                    // Genres are the links in the second cell of the eighth row, resolved to
                    // absolute URLs.
                    Elements elements1 = ele.select("table>tbody tr:eq(7) td:eq(1) a");
                    for (Element element : elements1) {
                        categoria= new Categoria();
                        categoria.setTitle(element.text());
                        categoria.setUrl(element.attr("abs:href"));
                        details.addCategoria(categoria);
                    }

                    // A Chapter with only a title acts as a section header in the chapter list and
                    // carries no URL.
                    Chapter chp= new Chapter();
                    chp.setTitle("- LATEST CHAPTERS:");
                    details.addChapter(chp);

                    Elements elements = body.select("#latestchapters ul li a");
                    for (Element element : elements) {
                        chp= new Chapter();
                        chp.setTitle(element.text());
                        chp.setUrl(element.attr("abs:href"));
                        // The recent-chapter list shows no date, so added is set empty.
                        chp.setAdded("");
                        details.addChapter(chp);
                    }

                    chp= new Chapter();
                    chp.setTitle("- ALL THE CHAPTERS:");
                    details.addChapter(chp);

                    // The selector skips the header row of the table. Each remaining row needs a
                    // link in its first cell and a second cell; otherwise first() returns null and
                    // the whole details call fails.
                    Elements elements2 = body.select("#listing tbody tr:not(.table_head)");
                    for (Element element : elements2) {
                        chp= new Chapter();
                        chp.setTitle(element.select("td:eq(0) a").first().text());
                        chp.setUrl(element.select("td:eq(0) a").first().attr("abs:href"));
                        chp.setAdded(element.select("td:eq(1)").first().text());
                        details.addChapter(chp);
                    }

                    response.onSuccess(details);
                } catch (Exception  e) { response.onFail(e.hashCode(), e.getMessage());	}

            }

            @Override
            public void onFail(int err, String msj) {
                response.onFail(err, msj);
            }
        });
    }

    /**
     * Returns the URLs of the chapter's pages, not image URLs, taken from the page-selection
     * dropdown. Each one is later resolved to an image with getPic.
     */
    public static void getPics(final String url, final Responses.respPics response) {
        FetcherVolley.getPage(url, new FetcherVolley.FetcherVolleyResponse() {
            @Override
            public void onSuccess(String pagina) {
                try {
                    Element body= Jsoup.parse(pagina).body();
                    body.setBaseUri(url);

                    Pics pics= new Pics();
                    Elements elements = body.select("select#pageMenu").first().select("option");
                    for (Element element : elements) {
                        // Option values are joined to the host by plain concatenation rather than
                        // resolved with abs:, so a value of /x/1 becomes the host followed by
                        // /x/1.
                        pics.add(_host + element.attr("value"));
                    }

                    response.onSuccess(pics);
                } catch (Exception  e) { response.onFail(e.hashCode(), e.getMessage());	}

            }

            @Override
            public void onFail(int err, String msj) {
                response.onFail(err, msj);
            }
        });
    }

    /**
     * Fetches one reader page and returns the src of its main image as written in the markup.
     */
    public static void getPic(final String url, final Responses.respString response) {
        FetcherVolley.getPage(url, new FetcherVolley.FetcherVolleyResponse() {
            @Override
            public void onSuccess(String pagina) {
                try {
                    Element body= Jsoup.parse(pagina).body();
                    body.setBaseUri(url);

                    String urlPic= body.select("#img").first().attr("src");

                    response.onSuccess(urlPic);
                } catch (Exception  e) { response.onFail(e.hashCode(), e.getMessage());	}

            }

            @Override
            public void onFail(int err, String msj) {
                response.onFail(err, msj);
            }
        });
    }

    /**
     * Parses search results exactly as getBooksSimpleCover does, including the cover taken from
     * the style attribute and the pagination links.
     */
    public static void searchBooks(final String url, final Responses.respBooks response) {
        FetcherVolley.getPage(url, new FetcherVolley.FetcherVolleyResponse() {
            @Override
            public void onSuccess(String pagina) {
                try {
                    Element body= Jsoup.parse(pagina).body();
                    body.setBaseUri(url);

                    Books books= new Books();
                    Book book;

                    Elements elements = body.select(".mangaresultinner");
                    for (Element element : elements) {
                        book = new Book();
                        book.setTitle(element.select("h3>a").text());
                        book.setUrlBook(element.select("h3>a").attr("abs:href"));

                        String style= element.select(".imgsearchresults").first().attr("style");
                        // Same quote-bounded slice as the listing parser: the text between the
                        // first and last single quote, kept only when both quotes lie past index
                        // 0.
                        int k1= style.indexOf("'")+1;
                        int k2= style.lastIndexOf("'");
                        if (k1 > 1 && k2 > 1) book.setUrlImg(style.substring(k1, k2));

                        books.addBook(book);
                    }

                    // pagination
                    if (! body.select("#sp a").isEmpty()) {
                        Page page;
                        Elements elements1 = body.select("#sp a");
                        for (Element element : elements1) {
                            page= new Page();
                            page.setTitle(element.text());
                            page.setUrlPage(element.attr("abs:href"));
                            books.addPage(page);
                        }
                    }

                    response.onSuccess(books);
                } catch (Exception  e) { response.onFail(e.hashCode(), e.getMessage());	}

            }

            @Override
            public void onFail(int err, String msj) {
                response.onFail(err, msj);
            }
        });
    }

}
