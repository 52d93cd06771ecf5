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
        List tokens = new ArrayList();
        while (qt.hasMoreElements()) {
            tokens.add(qt.nextToken());
        }
        assertEquals(Arrays.asList("1", "Smith, John", "", "say \"hi\" now", "x"), tokens);
    }
}
