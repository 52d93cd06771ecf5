package com.calvitro.tokenizer;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class QuotedTokenEnumeratorTest {

    @Test
    public void splitsQuotedFieldsWithEmbeddedDelimitersAndQuotes() {
        QuotedTokenEnumerator qt = new QuotedTokenEnumerator("1,\"Smith, John\",,\"say \"\"hi\"\" now\",x", ",");
        assertEquals(5, qt.countTokens());
        assertEquals(Arrays.asList("1", "Smith, John", "", "say \"hi\" now", "x"), tokens(qt));
    }

    @Test(timeout = 5000)
    public void blankFieldsTrailingDelimiterAndUnpairedQuotesStillGiveFields() {
        assertEquals(Arrays.asList("a", "", "b"), tokens(new QuotedTokenEnumerator("a, ,b", ",")));
        assertEquals(Arrays.asList("x", "a"), tokens(new QuotedTokenEnumerator("x,\"a\",", ",")));
        assertEquals(Arrays.asList("a\"", "b"), tokens(new QuotedTokenEnumerator("a\",b", ",")));
        assertEquals(Arrays.asList("\"a,b"), tokens(new QuotedTokenEnumerator("\"a,b", ",")));
        assertEquals(Arrays.asList("a", ""), tokens(new QuotedTokenEnumerator("a,\"", ",")));
    }

    @Test
    public void leadingDelimitersAreEmptyFirstFields() {
        assertEquals(Arrays.asList("", "a"), tokens(new QuotedTokenEnumerator(",a", ",")));
        assertEquals(Arrays.asList("", "", "a"), tokens(new QuotedTokenEnumerator(",,a", ",")));
    }

    private static List tokens(QuotedTokenEnumerator qt) {
        List tokens = new ArrayList();
        while (qt.hasMoreElements()) {
            tokens.add(qt.nextToken());
        }
        return tokens;
    }
}
