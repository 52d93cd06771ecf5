package com.calvitro.csvtokens;

import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * <code>DelimitedTokenizer</code> is used to break a string into multiple tokens.
 * Each token is separated by a delimiter.
 * Unlike the StringTokenizer, however, the default operation is that the delimiter is not
 * returned as a token, unless explicitly stated.
 * This class is useful when used on comma-seperated value strings.
 *
 */
public class DelimitedTokenizer implements Enumeration
{
    private String input;
    private String delimiter;
    private boolean returnDelimiters = false;
	private StringTokenizer tokenizer;
	private int quotePos = 0;
	private String lastToken = "";
    private int tokensReturned = 0;
    private int tokenCount = 0;
    private int adjustedCount = 0;
    private int delimiterLength = 0;

    /**
     * Constructor takes two parameters.
     *
     * @param input an input string to parse.
     * @param delimiter a string delimiter used to separate tokens.
     */
	public DelimitedTokenizer(String input, String delimiter)
	{
        this.input = input;
		this.delimiter = delimiter;
		this.delimiterLength = delimiter.length();
		this.tokenizer = new StringTokenizer(input, delimiter, true);
		// Starting from the delimiter makes a delimiter at the very start of the input yield an
		// empty first field.
		this.lastToken = delimiter;
	}

    /**
     * Constructor takes three parameters.
     *
     * @param input an input string to parse.
     * @param delimiter a string delimiter used to separate tokens.
     * @param returnDelimiters set to true indicates that the delimiter will be part of the deliminated results.
     */
	public DelimitedTokenizer(String input, String delimiter, boolean returnDelimiters)
	{
        this.input = input;
		this.delimiter = delimiter;
        this.returnDelimiters = returnDelimiters;
        this.delimiterLength = delimiter.length();
		tokenizer = new StringTokenizer(input, delimiter, true);
		// With delimiters returned, a leading delimiter comes back as itself instead of as an
		// empty field.
		if (!returnDelimiters)
			this.lastToken = delimiter;
	}

    /**
     * Returns the next token from this string tokenizer.
     *
     * @return the next token from this string tokenizer.
     */
	public String nextToken()
	{
		String token = tokenizer.nextToken();

		// Deal with an empty token between two delimiters
		if ((lastToken.equals(delimiter)) && (token.equals(delimiter)))
		{
			lastToken = token;
            tokensReturned++;
			return "";
		}
        // A lone quote means a quoted value began right before a delimiter, as in ",a". Pieces are
        // joined until one ends in a quote, and then the outer quotes are dropped. If no closing
        // piece exists, StringTokenizer throws NoSuchElementException.
        if (token.trim().startsWith("\"") && token.length()==1 )
        {
            String temp = tokenizer.nextToken();
            while (!temp.trim().endsWith("\"") )
            {
                token += temp;
                temp = tokenizer.nextToken();
            }
            token += temp;
			lastToken = token;
            tokensReturned++;
			return token.substring(1,token.length()-1);
        }

        // join a quoted value that was split at delimiters
        if ((token.trim().startsWith("\""))
              && ((!token.trim().endsWith("\"")) || (token.trim().endsWith("\"\"")))
              && (tokenizer.hasMoreTokens()) )
        {
            // A quoted value that was split at delimiters is rebuilt here. A piece ending in "" is
            // an escaped quote, not the closing one. At the end of the input, the value is kept
            // unclosed.
            String temp = tokenizer.nextToken();
            while ((!temp.trim().endsWith("\"")) || (temp.trim().endsWith("\"\"")))
            {
				token += temp;
                if (!tokenizer.hasMoreTokens())
				{
					temp = "";
					break;
				}
				temp = tokenizer.nextToken();
            }
            token += temp;
        }

		// This is set before trimming and unquoting, so the empty-field check sees the raw
		// delimiter on the next call.
		lastToken = token;  // Used to be able to handle empty tokens

		// handle double quotes inside quoted values
		if (token.length() > 0)
		{
			token = token.trim();
			if ((token.charAt(0) == '"') && (token.charAt(token.length()-1) == '"'))
				token = token.substring(1, token.length()-1);

			String tempToken = "";
			String nextOne = token;
            int prevPosition = 0;
			int position = token.indexOf("\"\"");
			if (position != -1)
			{
				while (position != -1)
				{
					tempToken = nextOne.substring(0, position+1);
					tempToken = tempToken + nextOne.substring(position+2);
                    prevPosition = position;
					nextOne = tempToken;
					// Resume one past the kept quote so it is not paired again; for example,
					// a""""b becomes a""b.
					position = nextOne.indexOf("\"\"",prevPosition+1);
				}
				token = tempToken;
			}
		}

		// if the delimiter isn't to be returned, continue on to the next token
		if ((this.returnDelimiters == false) && (token.equals(delimiter)))
			token = nextToken();
        else
            tokensReturned++;

		return token;
	}

    /**
     * @return Whether or not there are more tokens.
     */
	public boolean hasMoreTokens()
	{
        // A count of zero is not cached, so it is recomputed on every call.
        if (tokenCount == 0)
            tokenCount = countTokens();
        return (tokensReturned < tokenCount);
	}

	/**
	 * Returns the same value as the hasMoreTokens
	 * method. It exists so that this class can
	 * implement the Enumeration interface.
     * @return Whether or not there are more tokens.
	 */
	public boolean hasMoreElements()
	{
		return hasMoreTokens();
	}

    /**
     * This method does the same as the nextToken method.
     * @return the next token.
     */
	public Object nextElement()
	{
		return nextToken();
	}

    /**
     * @return calculates the number of times that this tokenizer's nextToken method
	 * can be called before it generates an exception looking at quotes etc.
     */
	public int countTokens()
	{
		// First pass - count the raw tokens
        adjustedCount = tokenizer.countTokens();
		// The raw count includes every delimiter, because the tokenizer returns them.
		// StringTokenizer counts only the tokens not yet consumed, so this must run before any
		// nextToken call.
		int position;
        int nextOne;
        int adjustCount = adjustedCount;

        int[] commaPositions = new int[adjustedCount];
        if (commaPositions.length > 0)
            commaPositions[0] = 0;
        position = 0;
        // record the delimiter positions, adjusting the count for delimiters enclosed in pairs of double quotes (")
        for (int count = 1; count < commaPositions.length; count++)
        {
            position = input.indexOf(this.delimiter, position+1);
            if (position==-1) break;
            // Skip over a run of adjacent delimiters so that only the last one of the run is
            // recorded.
            while (input.substring(position-this.delimiterLength, position).equals(this.delimiter))
            {
                nextOne = input.indexOf(this.delimiter, position+1);
                if (nextOne==-1) break;
                position = nextOne;
            }
            commaPositions[count] = position;
            // A delimiter inside a quoted value does not split it. With delimiters returned, both
            // the delimiter token and the extra piece are removed from the count; otherwise only
            // the piece is.
            if (insideQuotes(position))
            {
                if (this.returnDelimiters)
                    adjustedCount -= 2;
                else
                    adjustedCount--;
            }
        }

        // if delimiters are returned (as separate tokens), just return the adjusted count
        if (this.returnDelimiters)
            return adjustedCount;
        if ( (this.returnDelimiters==true) && (adjustedCount!=adjustCount) )
            return adjustedCount;

        // (2) subtract the delimiters themselves, since they are not returned
            position = 0;
            // delimiters that open the input each stand for an empty field
            while (input.startsWith(this.delimiter, position))
                position += this.delimiterLength;
    		position = input.indexOf(this.delimiter, position);
	    	// Each run of adjacent delimiters removes one from the count. The first delimiter of a
	    	// run is dropped by nextToken, and the rest come back as empty strings. Leading
	    	// delimiters are skipped above, since each one yields an empty field.
	    	while (position != -1)
		    {
			    // subtract one unless the delimiter is enclosed in double quotes
    			if ( (input.charAt(position-1) != '"') ||
		    		    (position+1+this.delimiterLength > input.length()) ||
	    				(input.charAt(position+1) != '"') ||
                        (!input.substring(position+1, position+1+this.delimiterLength).equals(this.delimiter)) )
                        adjustedCount--;
                while ((position+1 < input.length()) && (input.substring(position+1, position+1+this.delimiterLength).equals(this.delimiter)))
                    position += this.delimiterLength;
				position = input.indexOf(this.delimiter, position+1);
            }

        return adjustedCount;
	}

	private boolean insideQuotes(int position)
	{
		int i = position;
		int quotes = input.indexOf("\"",0);
		if (i < quotes)
		{
			return false;
		}

        // correct adjusted count, in case of pair of double quotes around delimiter
        if ((returnDelimiters != true) &&
		   (input.charAt(position-1) == '"') &&
		   (position+1+this.delimiterLength <= input.length()) &&
		   (input.charAt(position+1) == '"') &&
           (input.substring(position+1, position+1+this.delimiterLength).equals(this.delimiter)) )
        {
            adjustedCount -= 2;
			return false;
        }

		// Quotes are taken in pairs, opening then closing. For "a""b,c" the pairs are 0-2 and 3-7,
		// so the comma at 5 counts as inside. An escaped "" closes one pair and opens the next.
		while (quotes != -1)
		{
			quotePos = input.indexOf("\"", quotes+1);
			if ((i > quotes) && (i < quotePos))
				return true;
			// an unmatched opening quote ends the search
			if (quotePos == -1)
				break;

			quotes = input.indexOf("\"", quotePos+1);
		}
		return false;
	}

    /**
     * A test scenario.
     */
	public static void main(String[] args)
	{
        String input = "";
		DelimitedTokenizer dt = new DelimitedTokenizer(input, ",");
        int count = dt.countTokens();
        System.out.println("no of tokens = " + count);
		int i = 0;
		while (dt.hasMoreTokens())
			System.out.println("token" + i++ + " = " + dt.nextToken());

        dt = new DelimitedTokenizer(input, ",", true);
        count = dt.countTokens();
        System.out.println("no of tokens = " + count);
		i = 0;
		while (dt.hasMoreTokens())
			System.out.println("token" + i++ + " = " + dt.nextToken());

	}
}
