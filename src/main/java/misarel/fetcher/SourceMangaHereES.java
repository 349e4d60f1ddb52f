/*
 * Declares an empty class; it holds no fields or methods yet.
 */
package misarel.fetcher;

public class SourceMangaHereES {
}
