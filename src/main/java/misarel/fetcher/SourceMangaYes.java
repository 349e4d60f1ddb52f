/*
 * Declares an empty class with no members in this package.
 */
package misarel.fetcher;

public class SourceMangaYes {
}
