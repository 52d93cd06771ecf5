package com.calvitro.app.config;

import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * Tokenizes CSV data that contains values which may be enclosed by double
 * quotes and contain delimiters, and double quotes embedded in other double
 * quotes.
 * <p>The constructors below can be used to specify the CSV data, the
 * delimiter, and whether to return the delimiters or not. Double quotes are
 * consumed.
 * </p>
 * <p>
 * The methods have the same descriptions as those in the <b>StringTokenizer</b>
 * class, with the exception of <b>countTokens</b> and <b>nextToken</b>, which are
 * described below.
 * </p>
 */
public class CsvTokenizer implements Enumeration {

  /* the underlying string */
  private String input;

  /* the delimiter specified */
  private String delimiter;

  /* whether to return the delimiters or not */
  private boolean returnDelimiters = false;

  /* reference to the StringTokenizer class */
  private StringTokenizer tokenizer;

  /* to keep track of the last position of the double quote sign */
  private int quoteEnd = 0;

  /* to keep track of the last token string */
  private String lastToken = "";

  /* to keep track of the number of tokens actually processed */
  private int consumed = 0;

  /* to keep track of the number of tokens in the string */
  private int totalTokens = 0;

  /* to keep track of the total number of tokens */
  private int tokenCount = 0;

  /* used to compute the length of the delimiter */
  private int delimiterLength = 0;

  /**
   * This constructor uses the specified delimiter string.
   *
   * @param input     the input CSV string
   * @param delimiter the delimiter
   */
  public CsvTokenizer(String input, String delimiter) {
    this.input      = input;
    this.delimiter  = delimiter;
    delimiterLength = delimiter.length();

    // Delimiters always come back from the underlying tokenizer so quoted values can be rebuilt
    // with them and runs of delimiters can be seen.
    tokenizer = new StringTokenizer(input, delimiter, true);
  }

  /**
   * @param input             the input CSV string
   * @param delimiter         the delimiter specified
   * @param returnDelimiters  if true, return the delimiter in the CSV string
   */
  public CsvTokenizer(String input, String delimiter,
                      boolean returnDelimiters) {
    this.input = input;
    this.delimiter = delimiter;
    this.returnDelimiters = returnDelimiters;
    delimiterLength = delimiter.length();

    tokenizer = new StringTokenizer(input, delimiter, true);
  }

  /**
   * The nextToken method is the the same as used in the <b>StringTokenizer</b>
   * class, with several additional features.
   * Consecutive delimiters yield empty tokens. If <b>returnDelimiters</b> is
   * false, a single delimiter is skipped instead of being returned.
   * <p>nextToken also returns delimiters in a token enclosed by double quotes,
   * and double quotes embedded in other double quotes.</p>
   *
   * @return          next token in the string
   */
  public String nextToken() {
    String nextToken;

    /* get next token */
    nextToken = tokenizer.nextToken();

    /* test for empty tokens */
    if (lastToken.equals(delimiter) && nextToken.equals(delimiter)) {
      // The second of two delimiters in a row yields an empty token, and lastToken stays the
      // delimiter so each further one in the run does too.
      lastToken = nextToken;
      consumed++;
      return "";
    }

    /* token that is enclosed by double quotes */
    if (nextToken.trim().startsWith("\"") && nextToken.length() == 1) {
      // A token that is just a double quote opens a value starting with a delimiter. An unclosed
      // quote here ends in NoSuchElementException from the underlying tokenizer.
      String hasMoreTokens = tokenizer.nextToken();

      String goodIdea = hasMoreTokens.trim();

      while (!goodIdea.endsWith("\"")) {
        nextToken = nextToken + hasMoreTokens;
        hasMoreTokens = tokenizer.nextToken();
        goodIdea = hasMoreTokens.trim();
      }
      nextToken = nextToken + hasMoreTokens;
      lastToken = nextToken;
      consumed++;

      // Returns straight away, so this value is neither trimmed nor has doubled quotes collapsed.
      return nextToken.substring(1, nextToken.length()-1);
    } else if (nextToken.trim().startsWith("\"") &&
        (!nextToken.trim().endsWith("\"") ||
            nextToken.trim().endsWith("\"\"")) &&
        tokenizer.hasMoreTokens()) {

      // Reached when a token opens a quote but does not close it, or ends in a doubled quote,
      // which is an escaped quote rather than a closing one. Tokens, delimiters included, are
      // joined until one ends in a single quote: "\"a", ",", "b\"" become "\"a,b\"".
      String hasMoreTokens = tokenizer.nextToken();
      String goodIdea = hasMoreTokens.trim();

      while (!goodIdea.endsWith("\"") || goodIdea.endsWith("\"\"")) {
        nextToken += hasMoreTokens;
        // At end of input the value is kept unclosed, and clearing hasMoreTokens keeps the append
        // below from adding the last piece twice.
        if (!tokenizer.hasMoreTokens()) {
          hasMoreTokens = "";
          break;
        }
        hasMoreTokens = tokenizer.nextToken();
        goodIdea = hasMoreTokens.trim();
      }
      nextToken += hasMoreTokens;
    }
    // Kept before unquoting so the check for consecutive delimiters sees the raw token.
    lastToken = nextToken;

    /* remove the enclosing double quotes and collapse doubled double quotes */
    if (nextToken.length() > 0) {
      nextToken = nextToken.trim(); // remove spaces around token

      if (nextToken.length() > 0 &&
          nextToken.charAt(0) == '"' &&
          nextToken.charAt(nextToken.length()-1) == '"')
          nextToken = nextToken.substring(1, nextToken.length()-1);

      int pos = nextToken.indexOf("\"\"");
      int oldPos = 0;
      String oldTemp   = nextToken;
      String tempToken = nextToken;

      // Collapses each doubled quote to one. The search resumes one past the kept quote so it is
      // not paired again: "a\"\"b\"\"c" becomes "a\"b\"c", and four quotes become two.
      while (pos != -1) {
        tempToken = oldTemp.substring(0, pos+1);
        tempToken += oldTemp.substring(pos+2);
        oldTemp = tempToken;
        oldPos  = pos;
        pos = oldTemp.indexOf("\"\"", oldPos+1);
      }
      nextToken = tempToken;
    } // end of non-zero length token check

    // A lone delimiter is skipped by reading the next token and is not counted in consumed, since
    // countTokens leaves delimiters out in this mode.
    if (!returnDelimiters && nextToken.equals(delimiter))
      nextToken = nextToken();
    else
      consumed++;

    return nextToken;
  }

  /**
   * Returns true if there are more tokens, else returns false.
   *
   * @return  true if tokens remain
   */
  public boolean hasMoreTokens() {
    // Counted on the first call, with zero taken as not yet computed, so empty input is recounted
    // on every call. The underlying count covers only unread tokens, so the total is complete only
    // if this runs before nextToken.
    if (totalTokens == 0)
      totalTokens = countTokens();

    return (consumed < totalTokens);
  }

  /**
   * @return  true if tokens remain
   */
  public boolean hasMoreElements() { return hasMoreTokens(); }

  /**
   * @return  the next token
   */
  public Object nextElement()      { return nextToken();     }

  /**
   * @return  the number of tokens in the string
   */
  public int countTokens() {

    tokenCount = tokenizer.countTokens();
    int totalTokens = tokenCount;
    int delimiters[] = new int[tokenCount];

    /* the first token has as a delimiter position a 0 */
    if (delimiters.length > 0)
      delimiters[0] = 0;
    int currentDelimiter = 0;
    int nextDelimiter    = 0;

    for (int i=1; i < delimiters.length; i++) {

      /* the position of the current token */
      currentDelimiter = input.indexOf(delimiter, currentDelimiter+1);

      if (currentDelimiter == -1)
        break;

      // This is the text just before the delimiter; if it is also the delimiter, the loop moves to
      // the end of the run.
      String nextCheck = input.substring(
          currentDelimiter-delimiterLength, currentDelimiter);

      while (nextCheck.equals(delimiter)) {
        nextDelimiter = input.indexOf(delimiter,
                                      currentDelimiter+1);
        if (nextDelimiter == -1)
          break;

        nextCheck = input.substring(nextDelimiter-delimiterLength,
                                    nextDelimiter);
        currentDelimiter = nextDelimiter;
      }

      delimiters[i] = currentDelimiter;

      // A delimiter between quotes was counted as its own token and also split the quoted value in
      // two. With delimiters returned, both extra tokens go, so "\"a,b\"" drops from 3 to 1.
      // Otherwise one goes here and the delimiter token is subtracted in the pass below.
      if (isInsideQuotes(currentDelimiter)) {
        if (returnDelimiters)
          tokenCount -= 2;
        else
          tokenCount--;
      }
    }
    // With delimiters returned, the count ends here.
    if (returnDelimiters)
      return tokenCount;

    /* if returnDelimiters is true and the count changed,
    * we should skip further checks.
    */
    if (returnDelimiters && tokenCount != totalTokens)
      return tokenCount;

    /*
    * decrement the token count for each delimiter, except one
    * between double quotes that is followed by another delimiter
    */
    currentDelimiter = 0;
    currentDelimiter = input.indexOf(delimiter, currentDelimiter+1);

    while (currentDelimiter != -1) {
      // Bounds are tested before the character and substring after the delimiter are read, so a
      // delimiter at the end of the input does not index past it.
      if (input.charAt(currentDelimiter-1) != '\"' ||
          currentDelimiter+1+delimiterLength > input.length() ||
          input.charAt(currentDelimiter+1) != '\"' ||
          !input.substring(currentDelimiter+1,
                           currentDelimiter+1+delimiterLength).equals(delimiter))
        tokenCount--;

      // Skips the rest of a run of consecutive delimiters so the run is subtracted once. This
      // matches nextToken, which skips the first delimiter and returns an empty token for each
      // further one. For "a,,b" the underlying count of 4 becomes 3: "a", "", "b".
      while (currentDelimiter+1 < input.length() &&
	     input.substring(currentDelimiter+1,
                             currentDelimiter+1+delimiterLength).equals(delimiter)) {
        currentDelimiter += delimiterLength;
      }

      currentDelimiter = input.indexOf(delimiter, currentDelimiter+1);
    }

    return tokenCount;
  }

  /**
   * This method checks if a position in the CSV input string is enclosed
   * by two double quote signs.
   *
   * @param   pos   the position of a delimiter
   * @return  true if pos is inside double quotes, false if otherwise
   */
  private boolean isInsideQuotes(int pos) {
    int firstDoubleQuote = input.indexOf("\"", 0);

    /* a delimiter before a double quote sign is not inside double quotes */
    if (pos < firstDoubleQuote)
      return false;

    /* if returnDelimiters is false, and double quotes on both sides
    * of a delimiter, i.e. :", ": then decrement the total tokens count by 2
    */
    if (!returnDelimiters &&
       input.charAt(pos-1) == '\"' &&
       pos+1+delimiterLength <= input.length() &&
       input.charAt(pos+1) == '\"' &&
       input.substring(pos+1, pos+1+delimiterLength).equals(delimiter)) {

      /* decrement the token count by two in this case. */
      tokenCount -= 2;

      // The token count is corrected here for a delimiter with quotes on both sides, so false is
      // returned to keep the caller from subtracting again.
      return false;
    }

    // Quotes are taken in pairs, open then close, and a position strictly between a pair is
    // inside. Once a quote has no partner, nothing after it counts as inside.
    while (firstDoubleQuote != -1) {

      /* get the position of the next double quote */
      quoteEnd = input.indexOf("\"", firstDoubleQuote+1);
      if (quoteEnd == -1)
        break;

      if (pos > firstDoubleQuote && pos < quoteEnd)
        return true;
      else
        /* scan the next pair of quotes */
        firstDoubleQuote = input.indexOf("\"", quoteEnd+1);
    }
    return false;
  }

  /**
   * Only for testing purposes.
   */
  public static void main(String args[]) {
    CsvTokenizer tokenizer = null;

    // With empty input both counts are zero and neither loop prints a token.
    String input = "";

    tokenizer = new CsvTokenizer(input, ",");
    int noOfTokens = tokenizer.countTokens();

    System.out.println("no of tokens = " + noOfTokens);

    int token = 0;
    while (tokenizer.hasMoreTokens()) {
      System.out.println("token" + (token++) + " = " + tokenizer.nextToken());
    }

    tokenizer = new CsvTokenizer(input, ",", true);
    noOfTokens = tokenizer.countTokens();

    System.out.println("no of tokens = " + noOfTokens);

    token = 0;
    while (tokenizer.hasMoreTokens()) {
      System.out.println("token" + (token++) + " = " + tokenizer.nextToken());
    }
  }
}
