package publicsuffix;

import com.google.common.annotations.GwtCompatible;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.thirdparty.publicsuffix.PublicSuffixType;

import java.util.List;

/**
 * Parses a document to extract a list of public suffixes
 */
@GwtCompatible
public final class PublicSuffixParser {

    /**
     * Joiner over the label stack; its separator string is used as given.
     */
    public static final Joiner LABEL_JOINER = Joiner.on("");

    public static ImmutableMap<String, PublicSuffixType> parse(CharSequence src) {
        ImmutableMap.Builder<String, PublicSuffixType> result = ImmutableMap.builder();
        int c = src.length();
        // parseLabels returns how many characters it consumed, so each pass starts at the next
        // top-level section; the stack starts empty for each section.
        for (int i = 0; i < c; i += parseLabels(Lists.newLinkedList(), src, i, result)) {
            ;
        }
        return result.buildOrThrow();
    }

    /**
     * Labels are stored reversed, so each one is reversed again before it is joined with its
     * parent labels.
     */
    public static CharSequence reverse(CharSequence src) {
        StringBuilder result = new StringBuilder(src);
        return result.reverse();
    }

    /**
     * Recursive descent over one label and its children. The stack holds the labels from the
     * current one out to the root, with the innermost first. The method always pops what it pushes
     * and returns the number of characters it consumed, including the terminating delimiter.
     */
    public static int parseLabels(List<CharSequence> stack,
                                  CharSequence src, int o,
                                  ImmutableMap.Builder<String, PublicSuffixType> result) {
        int c = src.length();
        int index = o;
        // If the input ends without a delimiter, type keeps the last character read. It is zero
        // only when the label is empty at the end of the input.
        char type = 0;
        while (index < c) {
            // Read until the next delimiter (&, ?, !, : or ,)
            type = src.charAt(index);
            if (type == '&'
                    || type == '?'
                    || type == '!'
                    || type == ':'
                    || type == ',') {
                break;
            }
            index++;
        }
        // The delimiter might have been an '&', ?', '!', ':' or ',' so we
        // want to push the current label onto the stack (backwards).
        stack.add(0, reverse(src.subSequence(o, index)));
        if (type == '!' || type == '?' || type == ':' || type == ',') {
            String value = LABEL_JOINER.join(stack);
            // An empty joined value is skipped, so an empty label produces no map entry.
            if (value.length() > 0) {
                PublicSuffixType pst = type == '!' || type == '?' ? PublicSuffixType.REGISTRY : PublicSuffixType.PRIVATE;
                result.put(value, pst);
            }
        }
        // '?' and ',' types terminate the section
        index++;
        if (!(type == '?' || type == ',')) {
            while (index < c) {
                // Now iterate over the sub-levels
                int read = parseLabels(stack, src, index, result);
                index += read;
                // A '?' or ',' here marks the end of the section.
                if (src.charAt(index) == '?' || src.charAt(index) == ',') {
                    index++; // consume the token
                    break;
                }
            }
        }
        stack.remove(0); // Drop the most recently visited label
        return index - o; // Step over the processed labels
    }

}
