/*
 * Splits one delimited line into fields, treating double-quoted text as one field even when it
 * holds the delimiter, and turning doubled quotes inside a field into single ones. An inner
 * StringTokenizer always yields the delimiters as tokens, so nextToken can spot empty fields and
 * rejoin the pieces of a quoted field. countTokens works out the field count from positions in the
 * raw string, and hasMoreTokens caches that count and compares it with the number of tokens
 * already handed out. The enumeration methods forward to these, so every caller shares one cursor.
 */
package com.calvitro.OoOo00o0o0o0000Ooo0o0o.config;

import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * Splits a delimited line into tokens, honouring double-quoted fields
 * and doubled quotes ("") inside them.
 */
public class CsvTokenizer implements Enumeration {
    private String source;
    private String delimiter;
    /**
     * Decides only whether callers are given delimiter tokens; the inner tokenizer returns them
     * either way.
     */
    private boolean returnDelims = false;
    private StringTokenizer tokenizer;
    private int quoteEnd = 0;
    /**
     * Previous raw token, kept so two delimiters in a row can be read as an empty field; it starts
     * as "" so a first delimiter is not taken for one.
     */
    private String lastToken = "";
    private int tokenIndex = 0;
    /**
     * Zero means the count has not been computed yet, so a line that counts to zero is recounted
     * on every check.
     */
    private int cachedCount = 0;
    private int tokenCount = 0;
    private int delimiterLength = 0;

    public CsvTokenizer(String input, String delim) {
        this.source = input;
        this.delimiter = delim;
        this.delimiterLength = this.delimiter.length();
        this.tokenizer = new StringTokenizer(input, delim, true);
    }

    public CsvTokenizer(String input, String delim, boolean returnDelims) {
        this.source = input;
        this.delimiter = delim;
        this.returnDelims = returnDelims;
        this.delimiterLength = this.delimiter.length();
        this.tokenizer = new StringTokenizer(input, delim, true);
    }

    public String nextToken() {
        String part;
        String token = this.tokenizer.nextToken();
        // two delimiters in a row mean an empty field
        if (this.lastToken.equals(this.delimiter) && token.equals(this.delimiter)) {
            this.lastToken = token;
            ++this.tokenIndex;
            return "";
        }
        // A lone quote is what the inner tokenizer yields when a quoted field begins with the
        // delimiter, as in ",x". The loop rejoins the pieces into ",x" and strips the outer
        // quotes, giving ",x" without them.
        if (token.trim().startsWith("\"") && token.length() == 1) {
            part = this.tokenizer.nextToken();
            // If no later piece ends in a quote, the inner nextToken throws
            // NoSuchElementException.
            while (!part.trim().endsWith("\"")) {
                token = String.valueOf(token) + part;
                part = this.tokenizer.nextToken();
            }
            token = String.valueOf(token) + part;
            this.lastToken = token;
            ++this.tokenIndex;
            return token.substring(1, token.length() - 1);
        }
        // Rejoins a quoted field split at an inner delimiter: "a,b" arrives as "a then , then b",
        // and pieces are appended until one ends in a single quote.
        if (token.trim().startsWith("\"") && (!token.trim().endsWith("\"") || token.trim().endsWith("\"\"")) && this.tokenizer.hasMoreTokens()) {
            part = this.tokenizer.nextToken();
            while (!part.trim().endsWith("\"") || part.trim().endsWith("\"\"")) {
                token = String.valueOf(token) + part;
                if (this.tokenizer.hasMoreTokens()) {
                    part = this.tokenizer.nextToken();
                    continue;
                }
                // The input ran out before a closing quote, so the field keeps what was gathered.
                part = "";
                break;
            }
            token = String.valueOf(token) + part;
        }
        // Stores the raw token, delimiter included, before trimming, so the empty-field test still
        // sees a bare delimiter.
        this.lastToken = token;
        if (token.length() > 0) {
            token = token.trim();
            if (token.length() > 0 && token.charAt(0) == '\"' && token.charAt(token.length() - 1) == '\"') {
                token = token.substring(1, token.length() - 1);
            }
            // collapse doubled quotes into single ones
            part = "";
            int prevIndex = 0;
            int quoteIndex = token.indexOf("\"\"");
            if (quoteIndex != -1) {
                String current = token;
                while (quoteIndex != -1) {
                    // Each pass keeps the first quote of a pair and drops the second, then
                    // searches again just past it. For say ""hi"" the pair at 4 gives say "hi""
                    // and the pair at 7 gives say "hi".
                    part = current.substring(0, quoteIndex + 1);
                    part = String.valueOf(part) + current.substring(quoteIndex + 2);
                    prevIndex = quoteIndex;
                    current = part;
                    quoteIndex = current.indexOf("\"\"", prevIndex + 1);
                }
                token = part;
            }
        }
        // When delimiters are hidden, a delimiter token is skipped by recursing. tokenIndex is
        // only raised by the call that returns a field.
        if (!this.returnDelims && token.equals(this.delimiter)) {
            token = this.nextToken();
        } else {
            ++this.tokenIndex;
        }
        return token;
    }

    public boolean hasMoreTokens() {
        if (this.cachedCount == 0) {
            // Counted once and reused. Later calls to nextToken do not change the cached count.
            this.cachedCount = this.countTokens();
        }
        return this.tokenIndex < this.cachedCount;
    }

    public boolean hasMoreElements() {
        return this.hasMoreTokens();
    }

    public Object nextElement() {
        return this.nextToken();
    }

    /**
     * Starts from the inner tokenizer's count and takes away pieces that a quoted field merges.
     * For a,"b,c",d with delimiters returned, the 7 raw tokens become 5: a, comma, "b,c", comma,
     * d.
     */
    public int countTokens() {
        int pos;
        this.tokenCount = this.tokenizer.countTokens();
        int originalCount = this.tokenCount;
        int[] positions = new int[this.tokenCount];
        if (positions.length > 0) {
            positions[0] = 0;
        }
        int index = 0;
        int nextIndex = 0;
        for (int i = 1; i < positions.length; ++i) {
            index = this.source.indexOf(this.delimiter, index + 1);
            if (index == -1) break;
            // A run of adjacent delimiters is stepped over to its last one, so each run is checked
            // once.
            while (this.source.substring(index - this.delimiterLength, index).equals(this.delimiter)) {
                if ((nextIndex = this.source.indexOf(this.delimiter, index + 1)) == -1) break;
                index = nextIndex;
            }
            positions[i] = index;
            if (!this.isInsideQuotes(index)) continue;
            if (this.returnDelims) {
                // A delimiter inside quotes merges itself and the next piece into the quoted
                // token, which removes two tokens.
                this.tokenCount -= 2;
                continue;
            }
            --this.tokenCount;
        }
        if (this.returnDelims) {
            return this.tokenCount;
        }
        if (!this.returnDelims || this.tokenCount == originalCount) {
            // delimiters are not returned as tokens, so drop them from the count
            pos = 0;
            // Without delimiters, one is taken off for each delimiter found. For a,"b,c",d the
            // first pass leaves 6, and the delimiters at 1, 4 and 7 bring it to 3: a, b,c, d.
            for (pos = this.source.indexOf(this.delimiter, pos + 1); pos != -1; pos = this.source.indexOf(this.delimiter, pos + 1)) {
                if (this.source.charAt(pos - 1) != '\"' || pos + 1 >= this.source.length() || this.source.charAt(pos + 1) != '\"' || pos + 1 + this.delimiterLength > this.source.length() || !this.source.substring(pos + 1, pos + 1 + this.delimiterLength).equals(this.delimiter)) {
                    --this.tokenCount;
                }
                while (pos + 1 < this.source.length() && this.source.substring(pos + 1, pos + 1 + this.delimiterLength).equals(this.delimiter)) {
                    pos += this.delimiterLength;
                }
            }
        }
        return this.tokenCount;
    }

    /**
     * Pairs quotes left to right, each opening quote with the next quote, and reports whether pos
     * falls strictly between a pair.
     */
    private boolean isInsideQuotes(int pos) {
        int firstQuote = this.source.indexOf("\"", 0);
        if (pos < firstQuote) {
            return false;
        }
        // Besides giving its answer, this branch takes two off the shared tokenCount when a
        // delimiter sits in a quote-delimiter-quote pattern and delimiters are hidden.
        if (!(this.returnDelims || this.source.charAt(pos - 1) != '\"' || pos + 1 >= this.source.length() || this.source.charAt(pos + 1) != '\"' || pos + 1 + this.delimiterLength > this.source.length() || !this.source.substring(pos + 1, pos + 1 + this.delimiterLength).equals(this.delimiter))) {
            this.tokenCount -= 2;
            return false;
        }
        while (firstQuote != -1) {
            this.quoteEnd = this.source.indexOf("\"", firstQuote + 1);
            if (this.quoteEnd == -1) {
                break;
            }
            if (pos > firstQuote && pos < this.quoteEnd) {
                return true;
            }
            firstQuote = this.source.indexOf("\"", this.quoteEnd + 1);
        }
        return false;
    }

    /**
     * Counts and prints the tokens of one input, first with delimiters hidden and then with them
     * returned.
     */
    public static void main(String[] args) {
        String input = "";
        CsvTokenizer csv = new CsvTokenizer(input, ",");
        int count = csv.countTokens();
        System.out.println("no of tokens = " + count);
        int i = 0;
        while (csv.hasMoreTokens()) {
            System.out.println("token" + i++ + " = " + csv.nextToken());
        }
        csv = new CsvTokenizer(input, ",", true);
        count = csv.countTokens();
        System.out.println("no of tokens = " + count);
        i = 0;
        while (csv.hasMoreTokens()) {
            System.out.println("token" + i++ + " = " + csv.nextToken());
        }
    }
}
