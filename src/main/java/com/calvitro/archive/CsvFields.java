package com.calvitro.archive;

import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * Tokenizes a text into fields separated
 * by a delimiter, e.g. a comma.
 * <br>Details: Line may start with a comma with first field empty and does
 *              not need to end with a comma.
 *              Fields with commas inside a word must be enclosed by
 *              double quotes.
 *              Two double quotes inside a quoted word stand for one.
 */
public class CsvFields implements Enumeration  {
 private String text;
 private String delimiter;
 private boolean returnDelimiters = false;
 private StringTokenizer tokenizer;
 private int lastQuoteIndex = 0 ;
 private String previousToken = "";
 private int returnedCount = 0;
 private int fieldCount = 0;
 private int tokenCount = 0;
 private int delimiterLength = 0;

 public CsvFields(String text,String delimiter){
  this.text = text;
  this.delimiter = delimiter;
  delimiterLength = delimiter.length();  
  // The tokenizer always returns delimiters as tokens, so quoted fields can be rebuilt. Each
  // character of the delimiter string acts as a separate delimiter.
  tokenizer = new StringTokenizer(text,delimiter,true);
 }
 public CsvFields(String text,String delimiter,boolean returnDelimiters){
  this.text = text;
  this.delimiter = delimiter;
  this.returnDelimiters = returnDelimiters;
  delimiterLength = delimiter.length();
  tokenizer = new StringTokenizer(text,delimiter,true);
 }

 public String nextField(){
  // get next token
  String token = tokenizer.nextToken();

  // two subsequent delimiters, then return empty field 
  if(previousToken.equals(delimiter) && token.equals(delimiter)){
   previousToken = token;
   returnedCount++;
   return "";
  }

  // leading double quote, then tokenize until trailing double quote found
  if(token.trim().startsWith("\"") && token.length() == 1){
   String sToken = tokenizer.nextToken();
   while (sToken.trim().endsWith("\"") == false){
    token = token + sToken;
    sToken = tokenizer.nextToken();
   }
   token = token + sToken;
   previousToken = token;
   returnedCount++; 
   // Strips the surrounding quotes, and the delimiters collected inside them stay in the field.
   return token.substring(1,token.length()-1);
  }
  
  // leading double quote, then tokenize until trailing double quote found
  if(token.trim().startsWith("\"") && 
      (!token.trim().endsWith("\"") || token.trim().endsWith("\"\"")) &&
    tokenizer.hasMoreTokens()){
   String sToken = tokenizer.nextToken();
   while (!sToken.trim().endsWith("\"") || sToken.trim().endsWith("\"\"")){
    token = token + sToken;
    // not last token
    if(tokenizer.hasMoreTokens()){
     sToken = tokenizer.nextToken();
    }
    // last token
    else {
     // With no closing quote, the rest of the text joins this field.
     sToken = "";
     break;
    }   
   }
   // concatenate trailing token
   token = token + sToken;
  }

  // cache previous token  
  previousToken = token;
  
  // delete leading and trailing blanks
  if(token.length() > 0){
    token = token.trim();
    if(token.charAt(0) == '"' && token.charAt(token.length()-1) == '"'){
    token = token.substring(1,token.length()-1); 
    }
  }  
  
  String sToken = "";
  int start = 0;
  int index = token.indexOf("\"\"");
  // replace two double quotes inside a text by a single double quote
  if(index != -1){
   sToken = token;
   while(index != -1){
    // Keeps the first quote of a pair and drops the second. The search resumes after the kept
    // quote, e.g. a""b""c becomes a"b"c.
    sToken = sToken.substring(0,index+1);
    sToken = sToken + token.substring(index+2);
    start = index;
    index = sToken.indexOf("\"\"", start + 1);  
    token = sToken;
   }
  }

  // skip delimiters
  if(!returnDelimiters && token.equals(delimiter)){
   // Delimiter tokens are skipped by recursing, so returnedCount counts only the fields handed
   // out.
   token = this.nextField();
  }
  else {
   returnedCount++;
  }
  return token;
 }    

 public boolean hasMoreFields(){
  // Zero means not yet counted, so a text with no fields is recounted on every call.
  if(fieldCount == 0){
   fieldCount = countFields();
  }
  if(returnedCount < fieldCount)  
   return true;
  else
   return false;
 }

 public boolean hasMoreElements(){
  return hasMoreFields();
 }

 public Object nextElement(){ 
  return nextField();
 }
 
 public int countFields(){
  tokenCount = tokenizer.countTokens();
  int count = tokenCount;
  int [] indices = new int[tokenCount]; 
  if (tokenCount > 0)
   indices[0] = 0;
  int index = 0;
  int index1 = 0;
  for (int i = 1 ; i < indices.length; ++i ){
   index = text.indexOf(delimiter, index+1);
   if (index == -1){
    break;
   }
   while(text.substring(index-delimiterLength, index).equals(delimiter)){
    index1 = text.indexOf(delimiter, index + 1);
    if (index1 == -1){
     break;
    }
    index = index1;
   }
   indices[i] = index;
   // check if the delimiter is within the double quotes
   if (isInsideQuotes(index)){
    if (returnDelimiters){
     // With delimiters returned, a quoted delimiter removes both its own token and the extra
     // split-off piece.
     tokenCount = tokenCount -2;
    }
    else{
     --tokenCount;
    }
   }
  }
  // With delimiters returned, the delimiter tokens stay in the count.
  if (returnDelimiters)
   return tokenCount;
  
  if (returnDelimiters && tokenCount != count)
   return tokenCount;
 
  // reduce the number of tokens for each delimiter
  // unless it is immediately preceded and succeeded by a double quote
  // and followed by another delimiter
  index = 0;
  index = text.indexOf(delimiter, index+1);
  // Each delimiter run takes one off the token count, e.g. a,b,c gives 5 tokens minus 2, which is
  // 3 fields.
  while (index != -1){
   if(text.charAt(index-1) == '"' && 
     index+1+delimiterLength <= text.length() && text.charAt(index+1) == '"' && 
     text.substring(index+1, index+1+delimiterLength).equals(delimiter)){
   }
   else{ 
    --tokenCount;
   }
   // A run of delimiters is taken off only once, so a,,b keeps its empty field and counts 3.
   while((index+1 < text.length()) && 
      text.substring(index+1, index+1+delimiterLength).equals(delimiter)){
    index = index+delimiterLength;
   }
   index = text.indexOf(delimiter, index+1);
  }
  
  return tokenCount;
 }

 private boolean isInsideQuotes(int index){
  int qIndex = text.indexOf("\"", 0);
  if (index < qIndex)
   return false;
  if (!returnDelimiters && text.charAt(index-1) == '"' && 
      index+1+delimiterLength <= text.length() && text.charAt(index+1) == '"' && 
      text.substring(index+1, index+1+delimiterLength).equals(delimiter)){
   // Besides answering, this lowers tokenCount as a side effect.
   tokenCount = tokenCount -2 ;
   return false;
  }

  // Quotes pair from the left, and the index is inside when it lies strictly between an opening
  // and its closing quote.
  while (qIndex != -1){
   lastQuoteIndex = text.indexOf("\"", qIndex + 1);
   if (index > qIndex && index < lastQuoteIndex )
    return true;
   // unbalanced quote, no closing quote left
   if (lastQuoteIndex == -1)
    break;
   qIndex = text.indexOf("\"", lastQuoteIndex+1);
  }  
  return false;
 }
 public static void main(String args[]){
  String line = "";
  CsvFields ct = new CsvFields(line, ",");
  int no = ct.countFields();
  System.out.println("no of tokens = "+no);
  String token = null;
  int i = 0;
  while(ct.hasMoreFields()){
   token = ct.nextField();
   System.out.println("token" + i++ + " = " + token);
  }
  ct = new CsvFields(line, ",",true);
  no = ct.countFields();
  System.out.println("no of tokens = "+no);
  token = null;
  i = 0;
  while(ct.hasMoreFields()){
   token = ct.nextField();
   System.out.println("token" + i++ + " = " + token);
  }
 }
}
