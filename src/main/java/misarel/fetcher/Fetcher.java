/*
 * Declares a final class in the fetcher package with an empty body.
 */
package misarel.fetcher;

public final class Fetcher {
}
