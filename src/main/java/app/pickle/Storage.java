/*
 * Key-to-string store behind PickleCache; put, remove and clear report success as booleans.
 */
package app.pickle;

public interface Storage {
    boolean clear();
    boolean remove(String str);
    boolean put(String str, String str2);
    boolean contains(String str);
    long count();
    String get(String str);
}
