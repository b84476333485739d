package net.norvilor.encoding;

import com.google.common.annotations.GwtCompatible;
import com.google.common.net.PercentEscaper;

@GwtCompatible
public final class PercentEncoders {

    /**
     * Characters that the unreserved encoder leaves unescaped, besides letters and digits.
     */
    public static final String SAFE_CHARS = "-_.*";

    /**
     * Characters of an RFC 3986 {@code pchar} that are left unescaped, besides letters and digits.
     * The path and query encoders add to these.
     *
     * <pre>
     *   pchar         = unreserved / pct-encoded / sub-delims / ":" / "@"
     *   unreserved    = ALPHA / DIGIT / "-" / "." / "_" / "~"
     *   pct-encoded   = "%" HEXDIG HEXDIG
     *   sub-delims    = "!" / "$" / "&" / "'" / "(" / ")" / "*" / "+" / "," / ";" / "="
     * </pre>
     */
    public static final String PCHAR_CHARS = "-._~!$'()*,;&=@:";


    /**
     * Leaves letters, digits and "-_.*" unescaped; "~" is not in this set, unlike RFC 3986
     * unreserved.
     */
    public static final PercentEscaper UNRESERVED_ENCODER;

    public static final PercentEscaper PATH_ENCODER;

    public static final PercentEscaper QUERY_ENCODER;


    static {
        // The boolean is true only for the unreserved encoder and false for both pchar-based
        // encoders; its meaning is not shown here.
        UNRESERVED_ENCODER = new PercentEscaper(SAFE_CHARS, true);
        // Path encoder keeps every pchar plus "+" unescaped; "+" is already in the sub-delims, so
        // the appended one repeats it.
        PATH_ENCODER = new PercentEscaper(PCHAR_CHARS + "+", false);
        // Query encoder is the path set plus "/" and "?", matching the RFC 3986 query rule.
        QUERY_ENCODER = new PercentEscaper(PCHAR_CHARS + "+/?", false);
    }


    public static PercentEscaper getUnreservedEncoder() {
        return UNRESERVED_ENCODER;
    }

    /**
     * Encoder that also leaves "/" and "?" unescaped, as RFC 3986 allows in a query:
     * 
     * <pre>
     * query       = *( pchar / "/" / "?" )
     * </pre>
     */
    public static PercentEscaper getQueryEncoder() {
        return QUERY_ENCODER;
    }


    /**
     * Encoder for RFC 3986 {@code pchar} characters:
     * 
     * <pre>
     *   pchar         = unreserved / pct-encoded / sub-delims / ":" / "@"
     *   unreserved    = ALPHA / DIGIT / "-" / "." / "_" / "~"
     *   pct-encoded   = "%" HEXDIG HEXDIG
     *   sub-delims    = "!" / "$" / "&" / "'" / "(" / ")" / "*" / "+" / "," / ";" / "="
     * </pre>
     */
    public static PercentEscaper getPathEncoder() {
        return PATH_ENCODER;
    }
}
