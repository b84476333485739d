/*
 * Transforms a payload string using its entry key, in both directions.
 */
package app.pickle;

public interface Codec {
    String encode(String str, String str2) throws Exception;
    String decode(String str, String str2) throws Exception;
}
