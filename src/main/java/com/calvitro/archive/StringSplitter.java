/*
 * Breaks a string into tokens one call at a time. setValue strips leading delimiter characters and
 * resets the cursor. Each nextToken call then cuts the text before the next delimiter out of rest
 * and keeps it in head. When no delimiter remains, the remainder becomes the last token, rest
 * turns null, and later calls return null.
 */
package com.calvitro.archive;

/**
 * Splits a string into tokens separated by a delimiter, skipping leading delimiter characters.
 */
public class StringSplitter {
    protected String value = null;
    protected String delimiter = " ";
    protected String head = null;
    protected String rest = null;

    public StringSplitter() {

    }

    public StringSplitter(String value) {
        setValue(value);
    }

    /**
     * Rewinds to the stored value so tokenizing can start over; the value was already trimmed by
     * setValue.
     */
    public void resetRest() {
        rest = value;
    }

    /**
     * With delimiter " " and value "a  b", the first call gives "a" and leaves rest "b", the
     * second gives "b" with rest null, and the third gives null.
     */
    public String nextToken() {

        if (value == null) return null;
        if (rest == null) return null;

        int n = rest.indexOf(delimiter);

        if (n < 0) {
            head = rest;
            rest = null;
        } else {
            head = rest.substring(0, n);
            rest = rest.substring(n + 1);

            // Drops the run of delimiters after the cut; an empty remainder becomes null, which
            // ends tokenizing.
            rest = trimLeading(rest);
        }

        if (head != null) {
            // An empty token comes back as null, the same value as end of input.
            if (head.length() == 0) head = null;
        }

        return head;

    }

    private void clearFields() {
        value = null;
        head = null;
        rest = null;
    }

    public String getHead() {
        return head;
    }

    public String getRest() {
        return rest;
    }

    public String getDelimiter() {
        return delimiter;
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        clearFields();

        this.value = value;

        // Null or empty input becomes null, so nextToken returns null at once.
        this.value = trimLeading(this.value);

        resetRest();

    }

    public String toString() {
        return value;
    }

    private String trimLeading(String v) {

        if (v == null || v.length() == 0) return null;

        int i = 0;
        for (i = 0; i <= v.length() - 1; i++) {
            char b = v.charAt(i);
            // Only the first character of delimiter is compared; if every character matches, i
            // reaches the length and the result is the empty string.
            if (b != delimiter.charAt(0)) {
                break;
            }
        }

        v = v.substring(i);

        return v;
    }
}
