/*
 * Holds three mutable strings, each starting empty rather than null.
 */
package app.model;

public class StringTriple {

    public String first = "";
    public String second = "";
    public String third = "";
}
