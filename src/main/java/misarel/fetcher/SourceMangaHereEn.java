/*
 * Scrapes an English manga website into the app's model objects. Every method except the category
 * builder hands a URL to FetcherVolley.getPage, parses the returned HTML with Jsoup, and reports
 * through the matching Responses callback. Inside each HTML handler, every parse step sits in a
 * try block, so a missing element (a null from first(), or an out-of-range index) ends as onFail
 * with the exception's hash code and message instead of a partial result. Fetch failures are
 * passed through unchanged with the code and text getPage supplied. The methods form a browse
 * chain: category or directory URLs feed getBooks, book URLs feed getBookDetails, chapter URLs
 * feed getPics, and each page value from getPics can be given to getPic for the image address.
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
 * Stateless holder of static methods; no fields are shared between calls, so calls may be made in
 * any order.
 */
public class SourceMangaHereEn {
    /**
     * Builds a fixed, alphabetical list of 31 categories without any network access and delivers
     * it through onSuccess before returning; each URL is a site path that can be passed to
     * getBooks.
     */
    public static void getCategorias(Responses.respCategories response) {
        Categorias categories = new Categorias();

        Categoria c = new Categoria();
        c.setTitle("Action");
        c.setUrl("http://www.mangahere.co/action/");
        categories.add(c);

        c = new Categoria();
        c.setTitle("Adventure");
        c.setUrl("http://www.mangahere.co/adventure/");
        categories.add(c);

        c = new Categoria();
        c.setTitle("Comedy");
        c.setUrl("http://www.mangahere.co/comedy/");
        categories.add(c);

        c = new Categoria();
        c.setTitle("Doujinshi");
        c.setUrl("http://www.mangahere.co/doujinshi/");
        categories.add(c);

        c = new Categoria();
        c.setTitle("Drama");
        c.setUrl("http://www.mangahere.co/drama/");
        categories.add(c);

        c = new Categoria();
        c.setTitle("Ecchi");
        c.setUrl("http://www.mangahere.co/ecchi/");
        categories.add(c);

        c = new Categoria();
        c.setTitle("Fanatsy");
        c.setUrl("http://www.mangahere.co/fantasy/");
        categories.add(c);

        c = new Categoria();
        c.setTitle("Gender Bender");
        c.setUrl("http://www.mangahere.co/gender_bender/");
        categories.add(c);

        c = new Categoria();
        c.setTitle("Harem");
        c.setUrl("http://www.mangahere.co/harem/");
        categories.add(c);

        c = new Categoria();
        c.setTitle("Historical");
        c.setUrl("http://www.mangahere.co/historical/");
        categories.add(c);

        c = new Categoria();
        c.setTitle("Horror");
        c.setUrl("http://www.mangahere.co/horror/");
        categories.add(c);

        c = new Categoria();
        c.setTitle("Josei");
        c.setUrl("http://www.mangahere.co/josei/");
        categories.add(c);

        c = new Categoria();
        c.setTitle("Marial Arts");
        c.setUrl("http://www.mangahere.co/martial_arts/");
        categories.add(c);

        c = new Categoria();
        c.setTitle("Mecha");
        c.setUrl("http://www.mangahere.co/mecha/");
        categories.add(c);

        c = new Categoria();
        c.setTitle("Mystery");
        c.setUrl("http://www.mangahere.co/mystery/");
        categories.add(c);

        c = new Categoria();
        c.setTitle("One Shot");
        c.setUrl("http://www.mangahere.co/one_shot/");
        categories.add(c);

        c = new Categoria();
        c.setTitle("Psychological");
        c.setUrl("http://www.mangahere.co/psychological/");
        categories.add(c);

        c = new Categoria();
        c.setTitle("Romance");
        c.setUrl("http://www.mangahere.co/romance/");
        categories.add(c);

        c = new Categoria();
        c.setTitle("School Lofe");
        c.setUrl("http://www.mangahere.co/school_life/");
        categories.add(c);

        c = new Categoria();
        c.setTitle("Sci-fi");
        c.setUrl("http://www.mangahere.co/sci-fi/");
        categories.add(c);

        c = new Categoria();
        c.setTitle("Seinen");
        c.setUrl("http://www.mangahere.co/seinen/");
        categories.add(c);

        c = new Categoria();
        c.setTitle("Shoujo");
        c.setUrl("http://www.mangahere.co/shoujo/");
        categories.add(c);

        c = new Categoria();
        c.setTitle("Shoujo Ai");
        c.setUrl("http://www.mangahere.co/shoujo_ai/");
        categories.add(c);

        c = new Categoria();
        c.setTitle("Shounen");
        c.setUrl("http://www.mangahere.co/shounen/");
        categories.add(c);

        c = new Categoria();
        c.setTitle("Shounen Ai");
        c.setUrl("http://www.mangahere.co/shounen_ai/");
        categories.add(c);

        c = new Categoria();
        c.setTitle("Slice of Life");
        c.setUrl("http://www.mangahere.co/slice_of_life/");
        categories.add(c);

        c = new Categoria();
        c.setTitle("Sports");
        c.setUrl("http://www.mangahere.co/sports/");
        categories.add(c);

        c = new Categoria();
        c.setTitle("Supernatural");
        c.setUrl("http://www.mangahere.co/supernatural/");
        categories.add(c);

        c = new Categoria();
        c.setTitle("Tragedy");
        c.setUrl("http://www.mangahere.co/tragedy/");
        categories.add(c);

        c = new Categoria();
        c.setTitle("Yaoi");
        c.setUrl("http://www.mangahere.co/yaoi/");
        categories.add(c);

        c = new Categoria();
        c.setTitle("Yuri");
        c.setUrl("http://www.mangahere.co/yuri/");
        categories.add(c);

        // The only outcome; this method never calls onFail.
        response.onSuccess(categories);
    }

    /**
     * Lists a handful of books from a fixed directory URL, reusing the same list markup that
     * getBooks parses.
     */
    public static void getHotBooks(final Responses.respBooks response) {
        final String url = "http://www.mangahere.co/directory/?last_chapter_time.za";
        FetcherVolley.getPage(url, new FetcherVolley.FetcherVolleyResponse() {
            @Override
            public void onSuccess(String html) {
                try {
                    Element resp = Jsoup.parse(html).body();
                    // Setting the base URI lets Jsoup resolve relative links; this method reads
                    // plain attributes only, so it does not depend on it.
                    resp.setBaseUri(url);

                    Books books = new Books();

                    // Only the first five entries of the directory are used
                    Elements list = resp.select("div.directory_list>ul>li");
                    // Fixed bound of five: if the page holds fewer items, list.get throws
                    // IndexOutOfBoundsException, and the catch below turns that into onFail rather
                    // than returning a shorter list.
                    for (int c = 0; c < 5; c++) {
                        Element item = list.get(c);

                        Book book = new Book();
                        book.setTitle(item.select("a.manga_img").first().attr("title"));
                        book.setUrlImg(item.select("a.manga_img img").first().attr("src"));
                        book.setUrlBook(item.select("div.manga_text>div.title a").first().attr("href"));

                        books.addBook(book);
                    }

                    response.onSuccess(books);
                }
                catch (Exception e) {
                    // The failure code here is the exception's hash code, not an HTTP status, so
                    // callers cannot tell parse errors apart by code.
                    response.onFail(e.hashCode(), e.getMessage());
                }
            }

            // Network or fetch errors skip parsing and reach the caller with getPage's own code
            // and text.
            @Override
            public void onFail(int code, String text) {
                response.onFail(code, text);
            }
        });
    }

    /**
     * Parses one directory or category listing page into books plus the pagination links found in
     * its footer.
     */
    public static void getBooks(final String url, final Responses.respBooks response) {
        FetcherVolley.getPage(url, new FetcherVolley.FetcherVolleyResponse() {
            @Override
            public void onSuccess(String html) {
                try {
                    Element resp = Jsoup.parse(html).body();
                    resp.setBaseUri(url);

                    Books books = new Books();

                    Elements list = resp.select("div.directory_list>ul>li");
                    for (Element item : list) {
                        Book book = new Book();
                        book.setTitle(item.select("a.manga_img").first().attr("title"));
                        book.setUrlImg(item.select("a.manga_img img").first().attr("src"));
                        book.setUrlBook(item.select("div.manga_text>div.title a").first().attr("href"));

                        books.addBook(book);
                    }

                    // The footer anchors become Page entries in document order; with no footer the
                    // Books result carries no pages at all.
                    if (!resp.select("div.directory_list div.directory_footer div.next-page a").isEmpty()) {
                        list = resp.select("div.directory_list div.directory_footer div.next-page a");
                        for (Element ele : list) {
                            Page p = new Page();
                            p.setTitle(ele.text());
                            String urlPage = ele.attr("abs:href");
                            // The resolved URL is checked, so a script pseudo-link keeps its title
                            // but has setUrlPage never called, leaving the page URL at whatever
                            // default Page holds.
                            if (!urlPage.contains("javascript"))
                                p.setUrlPage(urlPage);
                            books.addPage(p);
                        }
                    }

                    response.onSuccess(books);
                }
                catch (Exception e) {
                    response.onFail(e.hashCode(), e.getMessage());
                }
            }

            @Override
            public void onFail(int code, String text) {
                response.onFail(code, text);
            }
        });
    }

    /**
     * Parses a book page into title, description, cover, status, author, genres and chapter list;
     * a licensed-notice block short-circuits the parse.
     */
    public static void getBookDetails(final String url, final Responses.respBookDetails response) {
        FetcherVolley.getPage(url, new FetcherVolley.FetcherVolleyResponse() {
            @Override
            public void onSuccess(String html) {
                try {
                    Element resp = Jsoup.parse(html).body();
                    resp.setBaseUri(url);

                    BookDetails book = new BookDetails();

                    // Any div.mt10 directly under div.detail_list marks the book as unavailable;
                    // the call then fails with code -1 and nothing else is read.
                    if (resp.select("div.detail_list>div.mt10").size() > 0) {
                        response.onFail(-1, "This books has been licensed in your country and it is not available in this source");
                        return;
                    }
                    else {
                        // The title is required: if the heading is absent, first() returns null
                        // and the call ends in onFail.
                        book.setTitle(resp.select("div.box_w h1.title").first().text());

                        // The description alone has a fallback of "N/A"; the trailing "Show less"
                        // toggle text is removed after trimming, so whitespace before it can
                        // remain.
                        Element des = resp.select("ul.detail_topText li p#show").first();
                        if (des == null)
                            book.setDescripcion("N/A");
                        else
                            book.setDescripcion(des.text().trim().replace("Show less", ""));

                        book.setUrlBook(url);
                        // The cover, status, author and genre lookups below are all scoped to this
                        // block, so a page without it fails at the next line.
                        Element itemimg = resp.select("div.manga_detail_top").first();
                        book.setUrlImg(itemimg.select("img.img").first().attr("src"));

                        Elements items;

                        // Jsoup's :eq is zero-based, so li:eq(6) is the seventh list item;
                        // "Status:Ongoing" becomes "Ongoing", and any space after the colon is
                        // kept.
                        book.setStatus(itemimg.select("ul.detail_topText li:eq(6)").first().text().replace("Status:", ""));

                        // The fifth item holds the author; the author URL is the first link's raw
                        // href, or empty when the item has no link.
                        Element author = itemimg.select("ul.detail_topText li:eq(4)").first();
                        if (author == null) {
                            book.setAutor("Unkown");
                            book.setUrlAutor("");
                        }
                        else {
                            book.setAutor(author.text().replace("Author(s):", ""));
                            if (author.select("a").isEmpty())
                                book.setUrlAutor("");
                            else
                                book.setUrlAutor(author.select("a").first().attr("href"));
                        }

                        // Every space is stripped before splitting, so "Genre(s): Slice of Life,
                        // Drama" yields "SliceofLife" and "Drama"; an empty genre text yields one
                        // category with an empty title, because splitting "" returns a single
                        // empty string.
                        String[] cat = itemimg.select("ul.detail_topText li:eq(3)").first().text().replace("Genre(s):", "").replace(" ", "").split(",");
                        for (String s : cat) {
                            Categoria c = new Categoria();
                            c.setTitle(s);
                            c.setUrl("");
                            book.addCategoria(c);
                        }

                        // Only the first list under the detail section is read; each row needs a
                        // span.left link and a span.right date, and one row missing either fails
                        // the whole call.
                        items = resp.select("div.manga_detail div.detail_list ul").first().select("li");
                        for (Element item : items) {
                            Chapter c = new Chapter();
                            c.setTitle(item.select("span.left a").first().text());
                            c.setUrl(item.select("span.left a").first().attr("href"));
                            c.setAdded(item.select("span.right").first().text());

                            book.addChapter(c);
                        }

                        response.onSuccess(book);
                        return;
                    }
                }
                catch (Exception e) {
                    response.onFail(e.hashCode(), e.getMessage());
                }
            }

            @Override
            public void onFail(int code, String text) {
                response.onFail(code, text);
            }
        });
    }

    /**
     * Collects the page-selector options of a chapter page; each option's value is stored in
     * document order and is what getPic expects as its URL.
     */
    public static void getPics(final String url, final Responses.respPics response) {
        FetcherVolley.getPage(url, new FetcherVolley.FetcherVolleyResponse() {
            @Override
            public void onSuccess(String html) {
                try {
                    Element resp = Jsoup.parse(html).body();
                    resp.setBaseUri(url);

                    Pics pics = new Pics();
                    // Values are taken exactly as written in the markup, not resolved against the
                    // base URI.
                    Elements items = resp.select("select.wid60").first().select("option");
                    for (Element item : items) {
                        pics.add(item.attr("value"));
                    }

                    response.onSuccess(pics);
                }
                catch (Exception e) {
                    response.onFail(e.hashCode(), e.getMessage());
                }
            }

            @Override
            public void onFail(int code, String text) {
                response.onFail(code, text);
            }
        });
    }

    /**
     * Fetches one reader page and returns the src of the image inside the viewer; this is the raw
     * attribute, so a relative src stays relative.
     */
    public static void getPic(final String url, final Responses.respString response) {
        FetcherVolley.getPage(url, new FetcherVolley.FetcherVolleyResponse() {
            @Override
            public void onSuccess(String html) {
                try {
                    Element resp = Jsoup.parse(html).body();
                    resp.setBaseUri(url);

                    // A page without #viewer img#image gives null from first(), which the catch
                    // reports as onFail.
                    response.onSuccess(resp.select("#viewer img#image").first().attr("src"));
                }
                catch (Exception e) {
                    response.onFail(e.hashCode(), e.getMessage());
                }
            }

            @Override
            public void onFail(int code, String text) {
                response.onFail(code, text);
            }
        });
    }

    /**
     * Parses a search results page; unlike getBooks, results carry only a title and link, so each
     * book's image URL is set to an empty string.
     */
    public static void searchBooks(final String url, final Responses.respBooks response) {
        FetcherVolley.getPage(url, new FetcherVolley.FetcherVolleyResponse() {
            @Override
            public void onSuccess(String html) {
                try {
                    Element resp = Jsoup.parse(html).body();
                    resp.setBaseUri(url);

                    Books books = new Books();
                    // The title comes from the link text rather than a title attribute, and the
                    // href is stored unresolved.
                    Elements items = resp.select("div.result_search a.manga_info");
                    for (Element item : items) {
                        Book b = new Book();
                        b.setTitle(item.text());
                        b.setUrlImg("");
                        b.setUrlBook(item.attr("href"));
                        books.addBook(b);
                    }

                    // Pagination here matches .next-page anchors anywhere in the page, not only
                    // inside the directory footer.
                    if (!resp.select(".next-page>a").isEmpty()) {
                        items = resp.select(".next-page>a");
                        for (Element item : items) {
                            Page p = new Page();
                            p.setTitle(item.text());
                            // The raw href is tested for "javascript:", and such links get an
                            // explicit empty URL instead of being left unset as in getBooks, so
                            // callers can treat an empty page URL as not navigable.
                            if (item.attr("href").contains("javascript:"))
                                p.setUrlPage("");
                            else
                                p.setUrlPage(item.attr("abs:href"));
                            books.addPage(p);
                        }
                    }

                    response.onSuccess(books);
                }
                catch (Exception e) {
                    response.onFail(e.hashCode(), e.getMessage());
                }
            }

            @Override
            public void onFail(int code, String text) {
                response.onFail(code, text);
            }
        });
    }
}
