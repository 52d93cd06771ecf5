package com.calvitro.autorun.model;

import java.util.Enumeration;
import java.util.StringTokenizer;

public class LineTokenizer implements Enumeration {
  private String line;
  private String delimiter;
  private boolean returnDelims = false;
  private StringTokenizer tokenizer;
  private int closeQuote = 0;
  private String lastToken = "";
  private int currentPosition = 0;
  private int cachedCount = 0;
  private int tokenTotal = 0;  // the token total which is modified by quotes
  private int delimLength = 0;

  public LineTokenizer(String line, String delimiter) {
    this.line = line;
    this.delimiter = delimiter;
    delimLength = delimiter.length();
    tokenizer = new StringTokenizer(line, delimiter, true);
  }
  public LineTokenizer(String line, String delimiter, boolean returnDelims) {
    this.line = line;
    this.delimiter = delimiter;
    this.returnDelims = returnDelims;
    delimLength = delimiter.length();
    tokenizer = new StringTokenizer(line, delimiter, true);
  }
  public String nextToken() {
    /*
     * make sure that the delimiters don't have quotes on them.
     * remove quotes if they exist.
     */
    String token = tokenizer.nextToken();
    // need to handle the case of ""
    if (lastToken.equals(delimiter) && 
        (token.equals(delimiter))) {
      // Two delimiters in a row stand for an empty field. Since lastToken stays the delimiter, a
      // third delimiter yields another empty field.
      lastToken = token;
      currentPosition++;
      return "";
    } if (token.trim().startsWith("\"") && token.length() == 1) {
      // have quotes around a delimiter
      // concatenate tokens until we find the token that ends with a
      // quote
      String addTok = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : "";
      // A token that is just a quote means the quoted text starts with a delimiter. This branch
      // returns directly, skipping trimming and doubled-quote collapsing.
      while (!addTok.trim().endsWith("\"") && tokenizer.hasMoreTokens()) {
	token += addTok;
	addTok = tokenizer.nextToken();
      }
      token += addTok;
      lastToken = token;
      currentPosition++;
      // an unmatched quote returns everything after it
      if (!addTok.trim().endsWith("\""))
	return token.substring(1);
      // now return what is between the quotes
      return token.substring(1, token.length() - 1);
    } else if (token.trim().startsWith("\"") && 
	((!token.trim().endsWith("\"")) ||
	  token.trim().endsWith("\"\"")) &&
	       tokenizer.hasMoreTokens()) {
      // A field that opens with a quote absorbs following tokens, delimiters included, until one
      // ends in a single quote, so "a,b" arrives as "a , b" and joins back into one field.
      String addTok = tokenizer.nextToken();
      while ((!addTok.trim().endsWith("\"")) ||
	       addTok.trim().endsWith("\"\"")){
	token += addTok;
	if (tokenizer.hasMoreTokens()) {
	  addTok = tokenizer.nextToken();
	} else {
	  // An unclosed quote takes the rest of the line.
	  addTok = "";
	  break;
	}
      }
      token += addTok;
    }

    lastToken = token;

    if (token.length() > 0) {
      token = token.trim();

      if (token.length() > 0 && token.charAt(0) == '\"' && token.charAt(token.length()-1) == '\"')
	token = token.substring(1, token.length()-1);

      /*
       * now check to see if there are quotes "" inside the token and
       * if so then we need to just remove one of the quotes.
       */
      String newTok="";
      String oldTok = token;
      int lastPos = 0;
      int fndquotes = token.indexOf("\"\"");
      if (fndquotes != -1) {
	// now remove one of the quotes
	while (fndquotes != -1) {
	  newTok = oldTok.substring(0, fndquotes+1);
	  newTok += oldTok.substring(fndquotes+2);
	  oldTok = newTok;
	  lastPos = fndquotes;
	  // Searching from lastPos+1 keeps a kept quote from pairing again, so four quotes in a row
	  // become two.
	  fndquotes = oldTok.indexOf("\"\"", lastPos+1);
	}
	token = newTok;
      }
    }

    // Only the recursive call advances currentPosition, so a skipped delimiter is not counted as a
    // token.
    if (!returnDelims && token.equals(delimiter)) {
      // skip the delimiter and return the following token
      token = nextToken();
    } else {
      currentPosition++;
    }
    
    return token;
  }

  public boolean hasMoreTokens() {
    // Zero doubles as "not counted yet", so a line with no tokens is recounted on every call.
    if (cachedCount == 0)
      cachedCount = countTokens();

    return currentPosition < cachedCount;
  }

  public boolean hasMoreElements() { return (hasMoreTokens());}

  public Object nextElement() { return (nextToken());}

  public int countTokens() {
    // The StringTokenizer always returns delimiters, so this raw count includes them. It only
    // counts tokens not yet read.
    tokenTotal = tokenizer.countTokens();
    int startCount = tokenTotal;

    int delimPositions[] = new int[tokenTotal];
    if (tokenTotal > 0)
      delimPositions[0] = 0;

    int cur_position = 0;
    int substrStart = 0;
    for (int i=1; i<delimPositions.length; i++) {
      cur_position = line.indexOf(delimiter, cur_position+1);
      if (cur_position != -1) {
	// now check if the preceding substring is equal to the delimiter

	while (line.substring(cur_position-delimLength, cur_position).equals(delimiter)) {
	  // find the next delim position
	  substrStart = line.indexOf(delimiter, cur_position+1);
	  if (substrStart == -1)
	    break;
	  cur_position = substrStart;
	}

	delimPositions[i] = cur_position;
      } else {
	// can break out and return the token total.
	break;
      }

      // A delimiter inside a quoted span does not split a field, so the raw count shrinks.
      if (isDelimiterPosition(cur_position)) {
	if (returnDelims)
	  tokenTotal -= 2; 
	else
	  tokenTotal --;
      }
    }

    if (returnDelims) {
      return tokenTotal;
    }

    /*
     * now subtract the delimiters from the tokenTotal, except a quoted
     * delimiter that is followed by another delimiter
     */
    int curpos = 0;
    if (!returnDelims || tokenTotal == startCount) {
      curpos = line.indexOf(delimiter, curpos+1);
      while (curpos != -1) {
	if (line.charAt(curpos-1) == '"' && 
	    curpos + 1 < line.length() &&
	    line.charAt(curpos + 1) == '"') {
	  // now check to see if the next position is not also a delimiter
	  if ((curpos+1+delimLength) > line.length()) {
	    // no room for a delimiter after
	    tokenTotal --;
	  } else {
	    String next = line.substring(curpos+1, curpos+1+delimLength);
	    if (!next.equals(delimiter)) {
	      tokenTotal --;
	    }
	  }
	} else
	  tokenTotal--;
	
	// need to move current position past multiple delimiters
	while ((curpos+1) < line.length() && 
	       line.substring(curpos+1, curpos + 1 + delimLength).equals(delimiter)) {
	  // A run of delimiters costs one subtraction. For example, "a,,b" has 4 raw tokens minus 1,
	  // giving 3 fields (a, empty, b).
	  curpos += delimLength;
	}

	curpos = line.indexOf(delimiter, curpos+1);
      }
    }

    return tokenTotal;
  }

  private boolean isDelimiterPosition(int startPos) {

    // check if we have the first quote

    int quotePos = line.indexOf("\"", 0);

    // With no quote in the line, quotePos is -1 and this test never returns.
    if (startPos < quotePos)
      return false;

    if (!returnDelims && 
	line.charAt(startPos-1) == '"' && 
	startPos + 1 < line.length() &&
	line.charAt(startPos + 1) == '"') {
      // now check to see if the next position is also a delimiter
      if ((startPos+1+delimLength) > line.length()) {
	// no delimiter after, continue;
      } else {
	String next = line.substring(startPos+1, startPos+1+delimLength);
	if (next.equals(delimiter)) {
	  // need to decrement the tokenTotal by 2
	  tokenTotal -= 2;
	  return false;
	}
      }
    }

    // Quotes pair in order: first with second, third with fourth.
    while (quotePos != -1) {
      // now get the other quote
      closeQuote = line.indexOf("\"", quotePos+1);
      // an unmatched quote closes nothing
      if (closeQuote == -1)
	break;
      // now check if the startPos is in between the quote marks
      if (startPos > quotePos && startPos < closeQuote) 
	return true;

      // now move both of the quote pos ahead
      quotePos = line.indexOf("\"", closeQuote+1);
    }

    return false;
  }

  public static void main(String[] args) {
    String inpstr = "";
    LineTokenizer ltok = new LineTokenizer(inpstr, ",");
    int nttoks = ltok.countTokens();
    System.out.println("no of tokens = "+nttoks);
    int ntcount = 0;
    while (ltok.hasMoreTokens()) {
      System.out.println("token"+ntcount+++" = "+ltok.nextToken());
    }

    ltok = new LineTokenizer(inpstr, ",", true);
    nttoks = ltok.countTokens();
    System.out.println("no of tokens = "+nttoks);
    ntcount = 0;
    while (ltok.hasMoreTokens()) {
      System.out.println("token"+ntcount+++" = "+ltok.nextToken());
    }
  }
}
