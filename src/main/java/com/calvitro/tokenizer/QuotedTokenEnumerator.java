/*
 * Splits a string on a delimiter the way a CSV-style reader would. Values in double quotes may
 * contain the delimiter, a doubled quote inside a value stands for one quote, and adjacent
 * delimiters give empty strings. A StringTokenizer that always returns delimiters supplies raw
 * pieces, which nextToken glues back together across quoted delimiters, strips of quotes, and
 * filters so delimiters are dropped unless asked for. countTokens works out the number of logical
 * tokens by scanning the source for delimiters and quotes, and hasMoreTokens caches that count and
 * stops once tokenIndex reaches it.
 */
package com.calvitro.tokenizer;

import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * Also serves as a raw Enumeration: hasMoreElements and nextElement forward to the token methods.
 */
public class QuotedTokenEnumerator implements Enumeration
{
    private String source = null;
    private String delimiter = null;
    private boolean returnDelimiters = false;
    private StringTokenizer tokenizer = null;

    public QuotedTokenEnumerator(String source, String delimiter)
    {
        this.source = source;
        this.delimiter = delimiter;
        this.delimiterLength = delimiter.length();
        // Delimiters are always returned by the tokenizer so nextToken can see where empty fields
        // and quoted delimiters fall.
        this.tokenizer = new StringTokenizer(source, delimiter, true);
        // Acting as if a delimiter came before the start makes a leading delimiter yield an empty
        // first token, e.g. ",a" gives "" then "a".
        this.previousToken = delimiter;
    }

    public QuotedTokenEnumerator(String source, String delimiter, boolean returnDelimiters)
    {
        this.source = source;
        this.delimiter = delimiter;
        this.returnDelimiters = returnDelimiters;
        this.delimiterLength = delimiter.length();
        this.tokenizer = new StringTokenizer(source, delimiter, true);
        // When delimiters are returned, previousToken stays empty, so a leading delimiter comes
        // back as itself instead of as an empty string.
        if(!returnDelimiters)
            this.previousToken = delimiter;
    }

    public String nextToken() 
    {

        String token = this.tokenizer.nextToken(); 

        // Two delimiter pieces in a row mean an empty field, so "a,,b" yields "a", "", "b" when
        // delimiters are not returned.
        if( this.previousToken.equals(this.delimiter) && token.equals(this.delimiter) )
        {
            this.previousToken = token;
            this.tokenIndex++;
            return "";
        }
        // A piece of length one is exactly a quote, e.g. the source `",a"` splits into `"`, `,`
        // and `a"`, which are joined and returned as `,a`.
        if(token.trim().startsWith("\"") && token.length() == 1)
        {
            //a lone quote: the quoted value begins with a delimiter,
            //so collect tokens up to the closing quote
            String cToken = this.tokenizer.hasMoreTokens() ? this.tokenizer.nextToken() : "";
            while(!cToken.trim().endsWith("\"") && this.tokenizer.hasMoreTokens())
            {
                //keep concatenating tokens, delimiters included
                token += cToken;
                cToken = this.tokenizer.nextToken();
            }
            token += cToken;
            // This branch returns early, so the trimming and doubled-quote collapsing below are
            // not applied to it.
            this.previousToken = token;
            this.tokenIndex++;
            //an unmatched quote keeps everything after it
            if(!cToken.trim().endsWith("\""))
                return token.substring(1);
            //strip the quotes off
            return token.substring(1, token.length()-1);
        }
        else if(token.trim().startsWith("\"") && ((!token.trim().endsWith("\"")) || token.trim().endsWith("\"\"")) )
        {
            //this maybe a quoted string with delimiters so iterate until you find the end of it
            if(this.tokenizer.hasMoreTokens())
            {
                // The token opened a quote it did not close, or ends in an escaped "", so the
                // value runs on: `"a,b"` arrives as `"a`, `,`, `b"` and is joined back before the
                // quotes come off below.
                String cToken = this.tokenizer.nextToken();

                // A piece ending in "" is an escaped quote rather than the closing one, so gluing
                // continues.
                while((!(cToken.trim().endsWith("\""))) || (cToken.trim().endsWith("\"\"")))
                {
                    //keep concatenating tokens, delimiters included
                    token += cToken;
                    if(!this.tokenizer.hasMoreTokens())
                    {
                        // With no closing quote, the rest of the source becomes part of this
                        // token.
                        cToken = "";
                        break;
                    }
                    cToken = this.tokenizer.nextToken();
                }
                token += cToken;
            }
        }

        // The raw piece is remembered, so a delimiter piece lets the next call detect an empty
        // field.
        this.previousToken = token;
        if(token.length() > 0)
        {
            token = token.trim();
            // Quotes come off only when both ends carry one after trimming.
            if(token.length() > 0 && token.charAt(0) == '"' && token.charAt(token.length()-1) == '"')
                token = token.substring(1, token.length()-1);

            //look for double quotes - "" and replace with one
            String newToken = "";
            int lastIndex = 0;
            int doubleQuotIndex = token.indexOf("\"\"");
            
            if(doubleQuotIndex != -1)
            {
                String theTok = token;
                while(!(doubleQuotIndex == -1))
                {
                    // Each "" is cut to one quote, and the next search starts past the kept quote
                    // so it is not paired again; e.g. a""b becomes a"b.
                    newToken = theTok.substring(0, doubleQuotIndex+1 );
                    newToken = newToken + theTok.substring(doubleQuotIndex+2);
                    lastIndex = doubleQuotIndex;  
                    theTok = newToken;
                    doubleQuotIndex  = theTok.indexOf("\"\"", lastIndex+1);
                } // end while
                token = newToken;
            } // end if
        } // end if

        // A delimiter the caller did not ask for is skipped by fetching the next token; tokenIndex
        // is not bumped here because the recursive call counts the token it returns.
        if(((!this.returnDelimiters) && token.equals(this.delimiter)))
        {
            token = this.nextToken();
        }
        else
            this.tokenIndex++;

        return token;
    }

    public boolean hasMoreTokens()
    {
        // A tokenCount of 0 is read as not yet computed, so a source with no tokens is recounted
        // on each call.
        if(this.tokenCount == 0)
            this.tokenCount = this.countTokens();
        
        return this.tokenIndex < this.tokenCount && this.tokenizer.hasMoreTokens();
    }

    public boolean hasMoreElements()
    {
        return this.hasMoreTokens();
    }

    public Object nextElement()
    {
        return this.nextToken();
    }

    // Counts the logical tokens, leaving out delimiters that lie inside quoted values
    public int countTokens()
    {
       // StringTokenizer counts the pieces still to be read, delimiters included, e.g. 4 for
       // "a,,b".
       int count = this.tokenizer.countTokens();
       this.rawTokenCount = count;
       int initialRawCount = count;
       int tokenIndexes[] = new int[count];

       if(count > 0)
           tokenIndexes[0] = 0;
       int delIndex = 0; int nextDelIndex = 0;

       for(int i=1; i<tokenIndexes.length; i++)
       {
           // The search starts at index 1, so a delimiter at the very start is not visited by this
           // loop.
           delIndex = source.indexOf(this.delimiter, delIndex + 1);
           if(delIndex == -1)
               break;
           // A delimiter directly after another is passed over, so a run of delimiters is visited
           // once.
           while(source.substring(delIndex - this.delimiterLength, delIndex).equals(this.delimiter))
           {
               nextDelIndex = source.indexOf(this.delimiter, delIndex + 1);
               if( nextDelIndex == -1 )
                   break;
               delIndex = nextDelIndex;
           }
           tokenIndexes[i] = delIndex;

           // A delimiter inside quotes is glued into its value, so it takes away its own piece
           // and, when delimiters are returned, the extra piece it split off.
           if( this.isInsideQuotes(delIndex) )
               if( this.returnDelimiters )
                   this.rawTokenCount -= 2;
               else
                   this.rawTokenCount--;
       }

            if(this.returnDelimiters)
                return this.rawTokenCount;

            // For `"a,b",c` the five pieces drop to four after the quoted comma and to two after
            // the pass below, giving `a,b` and `c`.
            int startIndex = 0;
            int delIndex2 = 0;
            if(!this.returnDelimiters || this.rawTokenCount == initialRawCount)
            {
                //delimiters that open the line each stand for an empty field
                while(source.startsWith(this.delimiter, startIndex))
                    startIndex += this.delimiterLength;
                // Leading delimiters were skipped, so any delimiter found here lies past
                // startIndex and charAt(delIndex2-1) stays in range.
                delIndex2 = source.indexOf(this.delimiter, startIndex);

                boolean quoteFound = false;
                while( delIndex2 != -1)
                {
                    // The count is kept only when a quote precedes the delimiter and the text one
                    // past it both starts with a quote and matches the delimiter.
                    if( source.charAt(delIndex2-1) == '"' )
                        if( delIndex2+1 < source.length() && source.charAt(delIndex2+1) == '"' )
                        {
                            if(((delIndex2+1+this.delimiterLength) <= source.length()) &&
                                 source.substring(delIndex2+1, delIndex2+1+this.delimiterLength).equals(this.delimiter))
                            {
                                 quoteFound = true;
                            }
                        }

                    if(!quoteFound)
                        this.rawTokenCount--;

                    // The rest of a delimiter run is stepped over without lowering the count,
                    // since each extra delimiter yields an empty string in nextToken.
                    while( (delIndex2+1 < source.length()) &&  (source.substring(delIndex2+1, delIndex2+1+this.delimiterLength).equals(this.delimiter)))
                    {
                        delIndex2 += this.delimiterLength;
                    }
                    quoteFound = false;

                    delIndex2 = source.indexOf(this.delimiter, delIndex2+1);
                }
            }

        return this.rawTokenCount;
    }

    private boolean isInsideQuotes(int delimiterIndex)
    {
        // With no quote at all, quoteIndex is -1 and the pair scan below finds nothing, giving
        // false.
        int quoteIndex = source.indexOf("\"", 0);
        if(delimiterIndex < quoteIndex)
            return false;

        // For this pattern the count is lowered by two as a side effect of the check.
        if( (!this.returnDelimiters ) &&   source.charAt(delimiterIndex-1) == '"' && delimiterIndex+1 < source.length() && source.charAt(delimiterIndex+1) == '"')
            if(((delimiterIndex+1+this.delimiterLength) <= source.length()) && (source.substring(delimiterIndex+1, delimiterIndex+1+this.delimiterLength).equals(this.delimiter)))
            {
                this.rawTokenCount = this.rawTokenCount-2;
                return false;
            }
        
        while(quoteIndex != -1)
        {
            // Quotes pair in order, first with second, third with fourth; in `"a,b",c` the pair at
            // 0 and 4 holds the delimiter at 2 but not the one at 5.
            this.quoteEnd = source.indexOf("\"", quoteIndex +1);
            if(this.quoteEnd == -1)
                break;
            if((delimiterIndex > quoteIndex) && (delimiterIndex < this.quoteEnd  ))
            {
                return true;
            }
            quoteIndex = source.indexOf("\"", this.quoteEnd+1);
        }
        return false;
    }

    public static void main(String[] args)
    {
        // With an empty source countTokens gives 0 and neither loop prints a token.
        String test = "";

        QuotedTokenEnumerator qte = new QuotedTokenEnumerator(test, ",");
        int count = qte.countTokens();
        System.out.println("no of tokens = "+count);
        int i = 0;
        while(qte.hasMoreTokens())
            System.out.println("token" +i++ + " = " + qte.nextToken());

        // Repeats the run with delimiters returned as tokens.
        qte = new QuotedTokenEnumerator(test, ",", true);
        count = qte.countTokens();
        System.out.println("no of tokens = "+count);
        i = 0;
        while(qte.hasMoreTokens())
            System.out.println("token" +i++ + " = " + qte.nextToken());
    }


    /**
     * Set and read only by isInsideQuotes.
     */
    private int quoteEnd = 0;
    private String previousToken = "";
    /**
     * Logical tokens handed out so far, compared against tokenCount in hasMoreTokens.
     */
    private int tokenIndex = 0;
    private int tokenCount = 0;
    /**
     * Working count that countTokens resets from the tokenizer and that both it and isInsideQuotes
     * lower.
     */
    private int rawTokenCount = 0;
    private int delimiterLength = 0;
    
}
