/*
 * Scrapes a second manga site with the same callback contract as the other source class. Each
 * method fetches a page through FetcherVolley, parses it with jsoup, and delivers Categorias,
 * Books, BookDetails, Pics or a string to the matching Responses callback. getBooks sends a
 * listing URL, or the sentinel top-view, to one of three listing parsers. Chapters are read in two
 * steps: getPics collects the page links from the reader's page menu, and getPic resolves one page
 * to its image source. Any parsing exception becomes an onFail call carrying the exception's hash
 * code and message.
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

public class SourceMangago {

    /**
     * Collects genre links from the genre panel of the all-genres page. Each becomes a Categoria
     * with the link text and an absolute URL.
     */
    public static void getCategorias(final Responses.respCategories response) {
        FetcherVolley.getPage("http://www.mangago.me/genre/all/", new FetcherVolley.FetcherVolleyResponse() {
            @Override
            public void onSuccess(String pagina) {
                try {
                    Element body= Jsoup.parse(pagina).body();
                    // The base URI must match the fetched address so that abs:href resolves
                    // relative genre links against it.
                    body.setBaseUri("http://www.mangago.me/genre/all/");

                    Categorias categorias= new Categorias();
                    Categoria cat;

                    Elements elements = body.select("#genre_panel ul li a");
                    for (Element element : elements) {
                        cat = new Categoria();
                        cat.setTitle(element.text());
                        cat.setUrl(element.attr("abs:href"));
                        categorias.add(cat);
                    }

                    response.onSuccess(categorias);
                }catch (Exception e){ response.onFail(e.hashCode(), e.getMessage());	}

            }

            @Override
            public void onFail(int err, String msj) {
                response.onFail(err, msj);
            }
        });

    }

    /**
     * Returns the first five books of the first latest-updates page, taking title, link and cover
     * straight from each entry's anchor.
     */
    public static void getHotBooks(final Responses.respBooks response) {
        FetcherVolley.getPage("http://www.mangago.me/list/latest/all/1/", new FetcherVolley.FetcherVolleyResponse() {
            @Override
            public void onSuccess(String pagina) {
                try {
                    Element body= Jsoup.parse(pagina).body();
                    body.setBaseUri("http://www.mangago.me/list/latest/all/1/");

                    Books books= new Books();
                    Book book;

                    Elements elements = body.select("#search_list>li>div>div>a");
                    // Fewer than five matches make elements.get throw, so the caller gets onFail
                    // and no partial list.
                    for (int i = 0; i < 5; i++) {
                        Element element = elements.get(i);
                        book= new Book();
                        book.setTitle(element.attr("title"));
                        // The raw href is stored, not abs:href, so the value is whatever the
                        // markup contains.
                        book.setUrlBook(element.attr("href"));
                        // Each anchor must hold an img; otherwise first() is null and the list
                        // fails.
                        book.setUrlImg(element.select("img").first().attr("src"));
                        books.addBook(book);
                    }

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
     * Routes a listing request. The literal string top-view loads the home page ranking. URLs for
     * completed lists or genres use the grid layout, and anything else uses the search-list
     * layout.
     */
    public static void getBooks(String url, Responses.respBooks responseBooks) {
        if (url.equals("top-view")) getTopViewed(responseBooks);
        else if (url.contains("/list/completed/")) getBooksGrid(url, responseBooks);
        else if (url.contains("/genre/")) getBooksGrid(url, responseBooks);
        else getBooksList(url, responseBooks);
    }

    /**
     * Parses a list-layout page: each result anchor supplies title, raw href and cover, followed
     * by the pagination links.
     */
    public static void getBooksList(final String url, final Responses.respBooks response) {
        FetcherVolley.getPage(url, new FetcherVolley.FetcherVolleyResponse() {
            @Override
            public void onSuccess(String pagina) {
                try {
                    Element body= Jsoup.parse(pagina).body();
                    body.setBaseUri(url);

                    Books books= new Books();
                    Book book;

                    Elements elements = body.select("#search_list>li>div>div>a");
                    for (Element element : elements) {
                        book = new Book();
                        book.setTitle(element.attr("title"));
                        book.setUrlBook(element.attr("href"));
                        book.setUrlImg(element.select("img").first().attr("src"));
                        books.addBook(book);
                    }

                    // pagination
                    if (! body.select(".pagination ol>li>a").isEmpty()) {
                        Page page;
                        Elements elements1 = body.select(".pagination ol>li>a");
                        for (Element element : elements1) {
                            page= new Page();
                            // Each pagination anchor must contain a span, whose trimmed text
                            // becomes the page title. A missing span leaves first() null and fails
                            // the whole listing.
                            page.setTitle(element.select("span").first().text().trim());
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
     * Parses a grid-layout page. Unlike the list layout, book links here are resolved to absolute
     * URLs.
     */
    public static void getBooksGrid(final String url, final Responses.respBooks response) {
        FetcherVolley.getPage(url, new FetcherVolley.FetcherVolleyResponse() {
            @Override
            public void onSuccess(String pagina) {
                try {
                    Element body= Jsoup.parse(pagina).body();
                    body.setBaseUri(url);

                    Books mangas= new Books();
                    Book book;

                    // Only anchors inside the left part of each grid item are taken, and each must
                    // wrap an img for its cover.
                    Elements elements = body.select("ul.pic_list li .left a");
                    for (Element element : elements) {
                        book= new Book();
                        book.setTitle(element.attr("title"));
                        book.setUrlBook(element.attr("abs:href"));
                        book.setUrlImg(element.select("img").first().attr("src"));
                        mangas.addBook(book);
                    }

                    // pagination
                    if (! body.select(".pagination ol>li>a").isEmpty()) {
                        Page page;
                        Elements elements1 = body.select(".pagination ol>li>a");
                        for (Element element : elements1) {
                            page= new Page();
                            page.setTitle(element.select("span").first().text().trim());
                            page.setUrlPage(element.attr("abs:href"));
                            mangas.addPage(page);
                        }
                    }

                    response.onSuccess(mangas);
                } catch (Exception  e) { response.onFail(e.hashCode(), e.getMessage());	}

            }

            @Override
            public void onFail(int err, String msj) {
                response.onFail(err, msj);
            }
        });
    }

    /**
     * Reads the top-viewed ranking from the site's home page. It takes no URL and returns no
     * pagination.
     */
    public static void getTopViewed(final Responses.respBooks response) {
        FetcherVolley.getPage("http://www.mangago.me/", new FetcherVolley.FetcherVolleyResponse() {
            @Override
            public void onSuccess(String pagina) {
                try {
                    Element body= Jsoup.parse(pagina).body();
                    body.setBaseUri("http://www.mangago.me/");

                    Books books= new Books();
                    Book book;

                    Elements elements = body.select("#toplist_panel>ul>li>div>div.left>a");
                    for (Element element : elements) {
                        book = new Book();
                        book.setTitle(element.attr("title"));
                        // The raw href is kept, as in the list layout, so the base URI set above
                        // only matters for abs: lookups.
                        book.setUrlBook(element.attr("href"));
                        book.setUrlImg(element.select("img").first().attr("src"));
                        books.addBook(book);
                    }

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
     * Builds BookDetails from the information block: cover alt and src, the summary, a three-row
     * property table and the chapter table.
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

                    details.setTitle(body.select("#information .cover img").first().attr("alt"));
                    details.setUrlImg(body.select("#information .cover img").first().attr("src"));
                    // If any of these three lookups finds nothing, first() returns null and the
                    // call ends in onFail.
                    details.setDescripcion(body.select("#information .manga_summary").first().text());

                    // Informacion secundaria
                    Elements trs = body.select("#information .manga_right>table tr");
                    // Property rows are read by position: row 0 gives status, row 1 the author
                    // name and link, and row 2 the genre links. A table with fewer than three rows
                    // makes trs.get throw.
                    details.setStatus(trs.get(0).select("td>span").first().text());
                    details.setAutor(trs.get(1).select("td a").first().text());
                    details.setUrlAutor(trs.get(1).select("td a").first().attr("abs:href"));

                    Categoria categoria;
                    Elements elements2 = trs.get(2).select("td a");
                    for (Element element : elements2) {
                        categoria= new Categoria();
                        categoria.setTitle(element.text());
                        categoria.setUrl(element.attr("abs:href"));
                        details.addCategoria(categoria);
                    }

                    Chapter capi;
                    // capitulos
                    Elements elements = body.select("#chapter_table tr");
                    for (Element element : elements) {
                        capi= new Chapter();
                        capi.setTitle(element.select("td:eq(0) a>b").first().text());
                        capi.setUrl(element.select("td:eq(0) a").first().attr("abs:href"));
                        capi.setAdded(element.select("td:eq(1)").first().text());
                        details.addChapter(capi);
                    }

                    response.onSuccess(details);
                }catch (Exception e){ response.onFail(e.hashCode(), e.getMessage());	}

            }

            @Override
            public void onFail(int err, String msj) {
                response.onFail(err, msj);
            }
        });
    }

    /**
     * Returns page URLs taken from the reader's page dropdown, resolved to absolute form. Each one
     * is later passed to getPic.
     */
    public static void getPics(final String url, final Responses.respPics response) {
        FetcherVolley.getPage(url, new FetcherVolley.FetcherVolleyResponse() {
            @Override
            public void onSuccess(String pagina) {
                try{
                    Element body= Jsoup.parse(pagina).body();
                    body.setBaseUri(url);

                    Pics pics= new Pics();
                    // A missing dropdown leaves first() null, so the call fails instead of
                    // returning an empty Pics.
                    Elements elements = body.select(".dropdown-menu.page").first().select("li a");
                    for (Element element : elements) {
                        pics.add(element.attr("abs:href"));
                    }
                    response.onSuccess(pics);
                }catch (Exception ex){ response.onFail(ex.hashCode(), ex.getMessage());	}
            }

            @Override
            public void onFail(int err, String msj) {
                response.onFail(err, msj);
            }
        });
    }

    /**
     * Returns the src of the image inside the picture container, as written in the markup and not
     * resolved.
     */
    public static void getPic(final String url, final Responses.respString response) {
        FetcherVolley.getPage(url, new FetcherVolley.FetcherVolleyResponse() {
            @Override
            public void onSuccess(String pagina) {
                try {
                    Element body= Jsoup.parse(pagina).body();
                    body.setBaseUri(url);

                    String urlPic= body.select("#pic_container>img").first().attr("src");
                    response.onSuccess(urlPic);
                }catch (Exception ex){ response.onFail(ex.hashCode(), ex.getMessage());	}

            }

            @Override
            public void onFail(int err, String msj) {
                response.onFail(err, msj);
            }
        });
    }

    /**
     * Same parsing as getBooksList, applied to search result pages, including raw hrefs and the
     * span-titled pagination links.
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

                    Elements elements = body.select("#search_list>li>div>div>a");
                    for (Element element : elements) {
                        book= new Book();
                        book.setTitle(element.attr("title"));
                        book.setUrlBook(element.attr("href"));
                        book.setUrlImg(element.select("img").first().attr("src"));
                        books.addBook(book);
                    }

                    // pagination
                    if (! body.select(".pagination ol>li>a").isEmpty()) {
                        Page pag;
                        Elements elements1 = body.select(".pagination ol>li>a");
                        for (Element element : elements1) {
                            pag= new Page();
                            pag.setTitle(element.select("span").first().text().trim());
                            pag.setUrlPage(element.attr("abs:href"));
                            books.addPage(pag);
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
