package app.dns;

/**
 * Gives the URL of the DNS config.
 */
public interface UrlProvider {

    String get();
}
