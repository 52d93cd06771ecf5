package com.calvitro.OoO0o0o0oO0000O0OOooOo.util;

import java.util.Enumeration;

/** 
 * This class is similar to class StringTokenizer with some modifications to handle fields
 * with delimiters embedded that are quoted in the input string.<br>
 * Depending on the way the delimiters are returned - boolean returnDelimiters (see constructor below)
 * the definition of a token as returned by nextToken() changes
 * <ol>
 * <li><b>If returnDelimiters is false </b> - a token is any field within delimiters; two adjacent
 * delimiters yield an empty token</li>
 * <li><b>If returnDelimiters is true </b> - a token is any field or a delimiter</li>
 * </ol>
 */
public class CsvTokenizer implements Enumeration
{
  private String input;

  private String delimiter;

  private boolean returnDelimiters=false;

  private java.util.StringTokenizer tokenizer;

  private int quoteIndex=0;

  /**
   * Starts empty, so a leading delimiter is not the second of an adjacent pair.
   */
  private String lastToken="";

  private int tokensReturned=0;

  private int tokenCount=0;

  private int remainingTokens=0;

  private int delimiterLength=0;

  /**
   * Constructs a CsvTokenizer with the given delimiter and with no special processing for delimiter tokens
   *
   * @param pInput
   *            --the input string to be tokenized
   * @param pDelimeter
   *            --the delimiter to be used
   */
  public CsvTokenizer(String pInput,String pDelimeter)
  {
    input=pInput;
    delimiter=pDelimeter;
    delimiterLength=delimiter.length();
    // The underlying tokenizer always returns delimiters as tokens. Each character of the
    // delimiter string acts as a delimiter there, while this class compares tokens with the whole
    // string.
    tokenizer=new java.util.StringTokenizer(pInput,pDelimeter,true);
  }

  /**
   * Constructs a CsvTokenizer with the given delimiter
   *
   * @param pInput
   *            --the input string to be tokenized
   * @param pDelimeters
   *            --the delimiter to be used
   * @param pReturnDelimiters
   *            --when true - the delimiters themselves are also returned when present in input
   */
  public CsvTokenizer(String pInput,String pDelimeters,boolean pReturnDelimiters)
  {
    input=pInput;
    delimiter=pDelimeters;
    returnDelimiters=pReturnDelimiters;
    delimiterLength=delimiter.length();
    tokenizer=new java.util.StringTokenizer(pInput,pDelimeters,true);
  }

  /** 
   * Returns the next token from this tokenizer. Quoted fields may contain embedded delimiters;
   * surrounding quotes are removed and doubled quotes are collapsed.
   * 
   * @return the next token
   */
  public String nextToken() 
  {
    String thisToken=tokenizer.nextToken();
    if((lastToken.equals(delimiter)) && (thisToken.equals(delimiter)))
    {
      lastToken=thisToken;
      ++tokensReturned;
      return "";
    }
    // A lone quote arises when a quote directly precedes a delimiter. For ",a" the tokens are ",
    // then ",", then a", and they are joined back into ",a". This path returns without trimming or
    // collapsing doubled quotes. If no later token ends in a quote, the underlying tokenizer
    // throws NoSuchElementException.
    if(thisToken.trim().startsWith("\"") && thisToken.length()==1)
    {
      String nextString="";
      nextString=tokenizer.nextToken();
      StringBuffer sb=new StringBuffer();
      while (!(nextString.trim().endsWith("\"")))
      {
        sb.append(thisToken);                
        thisToken=nextString;
        nextString=tokenizer.nextToken();               
      }      
      sb.append(thisToken);
      sb.append(nextString);
      thisToken=sb.toString();          
      lastToken=thisToken;
      ++tokensReturned;
      return thisToken.substring(1,(thisToken.length()-1));
    }
    // A trailing doubled quote is escaped text, not the field's closing quote, so joining
    // continues.
    if(thisToken.trim().startsWith("\"") && (!(thisToken.trim().endsWith("\"")) || thisToken.trim().endsWith("\"\"")) && tokenizer.hasMoreTokens())
    {
      String nextString="";
      nextString=tokenizer.nextToken();
      StringBuffer sb=new StringBuffer();
      while( (!(nextString.trim().endsWith("\""))) || (nextString.trim().endsWith("\"\"")) ) 
      {
        sb.append(thisToken);                
        thisToken=nextString;
        if(tokenizer.hasMoreTokens())
        {
          nextString=tokenizer.nextToken();
        }
        else
        {
          nextString="";
          break;
        }
      }      
      sb.append(thisToken);
      sb.append(nextString);
      thisToken=sb.toString();          
    }
    lastToken=thisToken;
    if(thisToken.length()>0)
    {
      thisToken=thisToken.trim();
      if( (thisToken.charAt(0)==34) && (thisToken.charAt(thisToken.length()-1)==34) )
      {
        thisToken=thisToken.substring(1,(thisToken.length()-1));
      }
      String outToken="";
      int prevIndex=0;
      int index=thisToken.indexOf("\"\"");
      if(index!=-1)
      {
        String inToken=thisToken;
        // collapse each doubled quote into a single quote
        while(index!=-1)
        {
          outToken=inToken.substring(0,index+1);
          outToken=outToken+inToken.substring(index+2);
          prevIndex=index;
          inToken=outToken;
          // The search resumes after the kept quote, so four quotes collapse to two.
          index=inToken.indexOf("\"\"",prevIndex+1);
        }
        thisToken=outToken;
      }     
    }
    // Skipped delimiters are not counted, and only the token actually returned increments
    // tokensReturned.
    if(!returnDelimiters && thisToken.equals(delimiter)) 
    {
      thisToken=nextToken();      
    }
    else
    {
      ++tokensReturned;
    }
    return thisToken;
  }

  /** 
   * Tests if there are more tokens available from this tokenizer's string.
   * 
   * @return true if fewer tokens have been returned than were counted; false otherwise.
   */
  public boolean hasMoreTokens()
  {
    // The count comes from the underlying tokenizer's remaining tokens, so it must first be taken
    // before any nextToken call. A count of 0 is recomputed on every call.
    if(tokenCount==0)
    {
      tokenCount=countTokens();
    }
    return (tokensReturned<tokenCount);
  }

  /** 
   * Same as hasMoreTokens().
   * 
   * @return true if fewer tokens have been returned than were counted; false otherwise.
   */
  public boolean hasMoreElements()
  {
    return hasMoreTokens();
  }

  /** 
   * Returns the next token from this tokenizer as a String object
   * 
   * @return the next token
   */
  public Object nextElement()
  {
    return nextToken();
  }

  /** 
   * compute number of tokens within input string that can be parsed properly for embedded special characters
   * 
   * @return the number of delimited tokens in the string of this tokenizer 
   */
  public int countTokens()
  {
    // The raw count includes every delimiter, and each quoted delimiter also split its field.
    // Worked example, without returned delimiters, for "a,b",c: 5 raw tokens, minus 1 for the
    // quoted comma, minus 2 for both commas, gives 2.
    remainingTokens=tokenizer.countTokens();
    int tokens=remainingTokens;
    int delimIndex[]=new int[Math.max(remainingTokens,1)];
    delimIndex[0]=0;
    int tempindex=0;
    // Index 0 is left as 0. The array has at least one slot, so empty input still has a valid
    // delimIndex[0].
    for(int index=1;index<delimIndex.length;index++)
    {
      tempindex=input.indexOf(delimiter,tempindex+1);
      if(tempindex==-1)
      {
        break;
      }
      else
      {
        // skip over runs of consecutive delimiters
        while(input.substring(tempindex-delimiterLength,tempindex).equals(delimiter))
        {
          int tempInd1=input.indexOf(delimiter,tempindex+1);
          if(tempInd1==-1)
          {
            break;
          }
          tempindex=tempInd1;
        }
      }
      delimIndex[index]=tempindex;
      if(isInsideQuotes(delimIndex[index])==true)
      {
        if(returnDelimiters)
        {
          // A quoted delimiter costs two tokens: its own delimiter token and the piece it split
          // off, which nextToken rejoins.
          remainingTokens-=2;
        }
        else
        {
          remainingTokens-=1;
        }
      }
    }
    if(returnDelimiters)
    {
      return remainingTokens;
    }    
    // A run of k adjacent delimiters removes only one token here. The other k-1 delimiter tokens
    // stand for the empty fields nextToken returns. For a,,b this gives 4 - 1 = 3.
    if(!returnDelimiters || remainingTokens==tokens)
    {
      int index1=0;
      int tempIndex1=0;
      while(tempIndex1!=-1)
      {
        index1=tempIndex1;
        tempIndex1=input.indexOf(delimiter,index1+1);
        if(tempIndex1!=-1)
        {
          if( !((input.charAt(tempIndex1-1)==34) && 
              ((tempIndex1+1+delimiterLength)<=input.length()) && 
              (input.charAt(tempIndex1+1)==34) && 
              input.substring(tempIndex1+1,tempIndex1+1+delimiterLength).equals(delimiter)))
          {
            remainingTokens=remainingTokens-1;
          }
          while((tempIndex1+1<input.length()) && (input.substring(tempIndex1+1,tempIndex1+1+delimiterLength).equals(delimiter)))
          {
            tempIndex1+=delimiterLength;
          }
        }
      }
    }
    return remainingTokens;
  }

  /**
   * Quotes are paired in order from the start of input, and the delimiter is inside only when it
   * lies strictly between a pair. This may also lower remainingTokens, so it belongs to
   * countTokens.
   */
  private boolean isInsideQuotes(int index)
  {
    boolean inqutes=false;
    int startIndex=0;
    int qIndex=input.indexOf("\"",startIndex);
    if(index<qIndex)
    {
      return inqutes;
    }
    if(!returnDelimiters)
    {
      if((input.charAt(index-1)==34) && ((index+1+delimiterLength)<=input.length()) && (input.charAt(index+1)==34) &&
         input.substring(index+1,index+1+delimiterLength).equals(delimiter))
      {
        remainingTokens-=2;
        return inqutes;
      }
    }
    while(qIndex!=-1)
    {
      startIndex=qIndex+1;
      quoteIndex=input.indexOf("\"",startIndex);
      if((index>qIndex) && (index<quoteIndex))
      {
        inqutes=true;
        break;
      }
      else
      {
        if(quoteIndex==-1)
        {
          break;
        }
        startIndex=quoteIndex+1;
        qIndex=input.indexOf("\"",startIndex);
        continue;
      }
    }
    return inqutes;
  }

  public static void main(String[] args)
  {
    String input = "";
    int noOfTokens = 0;
    CsvTokenizer tokens = new CsvTokenizer(input, ",");
    noOfTokens = tokens.countTokens();
    System.out.println("no of tokens = "+ noOfTokens);
    int index = 0;
    while(tokens.hasMoreTokens())
    {
      System.out.println("token"+(index++)+" = "+tokens.nextToken());
    }
    tokens = new CsvTokenizer(input, ",",true);//true - means returnDelimiters
    noOfTokens = tokens.countTokens();
    System.out.println("no of tokens = "+ noOfTokens);
    index = 0;
    while(tokens.hasMoreTokens())
    {
      System.out.println("token"+(index++)+" = "+tokens.nextToken());
    }
  }
}
