package com.calvitro.licensing.core;

/**
 * Simple string tokenizer class.
 * This class is similar to StringTokenizer but does not implement the Enumeration interface and 
 * it clears and trims leading delimiters if setValue() is called.
 */
public class TokenReader {
    /** Token string */
    protected String value = null;
    /** Delimiter string */
    protected String delimiter = " ";
    /** Next available token */
    protected String token = null;
    /** Remaining string */
    protected String remainder = null;

    /**
     * Constructor for creating an empty tokenizer
     */
    public TokenReader() {
    }

    /**
     * Constructor for tokenizing supplied string
     * @param value string to tokenize
     */
    public TokenReader(String value) {
        setValue(value);
    }

    /**
     * Reset remainder string to the previously supplied value string
     */
    public void resetRemainder() {
        remainder = value;
    }

    /**
     * Return next token string.
     * Advances the remainder string past the returned token
     * @return String
     */
    public String nextToken() {
        if (value == null) return null;

        if (remainder == null) return null;

        int i = remainder.indexOf(delimiter);
        if (i < 0) {
            token = remainder;
            remainder = null;
        }
        else {
            token = remainder.substring(0, i);
            remainder = trimLeadingDelimiters(remainder.substring(i+1));
        }
        if ((token == null) || (token.length() == 0)) token = null;

        return token;
    }

    /**
     * Clear string state and re-initialize
     */
    private void clearState() {
        value = null;
        token = null;
        remainder = null;
    }

    /**
     * Return the last available token. See also nextToken()
     * @return String
     */
    public String getToken() {
        return token;
    }

    /**
     * Return the current remainder string
     * @return String
     */
    public String getRemainder() {
        return remainder;
    }

    /**
     * Return the current delimiting string
     * @return String
     */
    public String getDelimiter() {
        return delimiter;
    }

    /**
     * Set the delimiting string
     * @param delimiter String
     */
    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    /**
     * Return the original string value
     * @return String
     */
    public String getValue() {
        return value;
    }

    /**
     * Set the initial string value
     * This clears existing values and re-trims leading delimiters
     * @param value String
     */
    public void setValue(String value) {
        clearState();
        this.value = trimLeadingDelimiters(value);
        resetRemainder();
    }

    /**
     * Return a string representation of the object
     * @return String
     */
    public String toString() {
        return value;
    }

    /**
     * Trim delimiters from the beginning of the supplied string
     * @param value - string
     * @return String
     */
    private String trimLeadingDelimiters(String value) {
        if ((value != null) && (value.length() != 0)) {
            int i = 0;
            while (i <= (value.length()-1)) {
                char c = value.charAt(i);
                if (c != delimiter.charAt(0)) break;
                i++;
            }
            value = value.substring(i);
            return value;
        }
        else {
            return null;
        }
    }
}
