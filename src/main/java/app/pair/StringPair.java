/*
 * Mutable holder of two strings, first and second, with public fields, plain getters and setters,
 * and no validation or defaults.
 */
package app.pair;

/**
 *   String类型一对  first -> second
 */
public class StringPair {
    public String first;
    public String second;

    public String getSecond() {
        return second;
    }

    public String getFirst() {
        return first;
    }

    public void setSecond(String second) {
        this.second = second;
    }

    public void setFirst(String first) {
        this.first = first;
    }
}
