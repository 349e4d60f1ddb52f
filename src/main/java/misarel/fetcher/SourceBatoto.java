/*
 * Declares a public class in the fetcher package with an empty body.
 */
package misarel.fetcher;

public class SourceBatoto {
}
