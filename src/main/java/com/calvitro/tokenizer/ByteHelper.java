package com.calvitro.tokenizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public class ByteHelper {
	
	
	private static int SEED_A = 52845;
	private static int SEED_B = 22719;
	
	public static StringBuffer errorLog = new StringBuffer("");

	/**
	 * Copies the text before the first ":" into out, dropping the double quotes
	 * around quoted parts, and reads the name that follows the ":" (a run of
	 * letters, digits and '_', or a double-quoted string). The consumed part
	 * is removed from in.
	 *
	 * @param in original input. If null, method modifies nothing and returns null.
	 * @param out text of the input before the ":".
	 *
	 * @returns name that followed ":", or null if there is none
	 */

	public static String extractValue(StringBuffer in,
		StringBuffer out) {
		if (in == null) {
			return (null);
		}
		int stateFlag = 0;// 0--default;1--read character;2--read "";3--inside quotes
		int length = in.length();
		StringBuffer name = new StringBuffer();
		out.setLength(0);
		char c;
		int quoteStart = 0;
		for (int i = 0; i < length; i++) {
			c = in.charAt(i);
			switch (stateFlag) {
				case 0:
					if(c=='"'){
						quoteStart = out.length();
						stateFlag=3;
					}else if(c==':'){
						stateFlag=1;
						name.setLength(0);
					}else{
						out.append(c);
					}
					break;
				case 1:
					if(c=='"'){
						stateFlag=2;
					}else if (Character.isLetterOrDigit(c)||c=='_') {
						name.append(c);
					}else{
						dropPrefix(in,i);
						return (name.toString());
					}
					break;
				case 2:
					if(c=='"'){
						dropPrefix(in,i+1);
						return (name.toString());
					}else{
						name.append(c);
					}
					break;
					case 3:
						if(c=='"'){
							if (quoteStart == out.length()) {
								out.append('"');
							}
							stateFlag=0;
						}else{
							out.append(c);
						}
						break;
				default:

			}
		}
		if (stateFlag == 1) {
			dropPrefix(in,length);
			return (name.toString());
		}else{
			if(stateFlag==3){
				out.insert(quoteStart, '"');
			}
			return null;
		}
	}

	/**
	 * Removes the first startFrom characters from in.
	 */

	public static void dropPrefix(StringBuffer in, int startFrom) {
		String inString = in.toString();
		inString = inString.substring(startFrom);
		in.setLength(0);
		int length = inString.length();
		for (int i = 0; i < length; i++) {
			in.append(inString.charAt(i));
		}
	}

	/**
	 * Collects the names of the tokens that begin with @ or : (plain names or
	 * double-quoted), skipping text inside single quotes.
	 *
	 * @param expression in the form: @...
	 * @return Vector containing names of tokens (without @ prefix )
	 */

	public static Vector splitTokens(String expression) {
		Vector tokenList = new Vector(10);
		if ((expression == null) || (expression.trim().length() == 0)) {
			return (tokenList);
		}
		int stateFlag = 0;// 0--default;1--read alpha char;2--read "";3--inside ''
		char c;
		int length = expression.length();
		StringBuffer tokenSoFar = new StringBuffer();
		for (int i = 0; i < length; i++) {
			c = expression.charAt(i);
			switch (stateFlag) {
				case 0:
					if(c=='@'||c==':'){
						stateFlag=1;
						tokenSoFar.setLength(0);
					}else if(c=='\''){
						stateFlag=3;
					}
					break;
				case 1:
					if(c=='"'){
						stateFlag=2;
					}else if (Character.isLetterOrDigit(c)||c=='_') {
						tokenSoFar.append(c);
					}else{
						stateFlag=0;
						tokenList.addElement(tokenSoFar.toString());
						i--;
					}
					break;
				case 2:
					if(c=='"'){
						stateFlag=0;
						tokenList.addElement(tokenSoFar.toString());
					}else{
						tokenSoFar.append(c);
					}
					break;
				case 3:
					if(c=='\''){
						stateFlag=0;

					}
					break;
				default:

			}
		}
		if (stateFlag == 1||stateFlag==2) {
			tokenList.addElement(tokenSoFar.toString());

		}
		return tokenList;
	}

	public static byte[] readFileBytes(String filename) throws IOException {
		File file = new File(filename);
		long length = file.length();
		byte[] buffer = new byte[(int) length];
		FileInputStream fileIn = new FileInputStream(file);
		int bytesRead = fileIn.read(buffer);
		if (bytesRead != length) {
			throw (new IOException("Only read " + bytesRead + " of " +
				length + " for " + file));
		}
		fileIn.close();
		return (buffer);
	}

	public static void writeFileBytes(String filename,
		byte[] buffer) throws IOException {
		FileOutputStream fileOut = new FileOutputStream(filename);
		fileOut.write(buffer);
		fileOut.close();
	}

	public static byte[] xorBytes(byte[] byteBuff, int key) {
		long buffSize = byteBuff.length;
		byte[] aBA = new byte[(int) buffSize];
		try {
			Integer helpI = new Integer(key);
			short mask = helpI.shortValue();
			for (int i = 0; i < buffSize; i++) {
				byte aByte = byteBuff[i];
				aByte ^= (mask >> 8);
				aBA[i] = aByte;
			}
		} catch (Exception ex) {
			System.out.println(ex);
		}
		return aBA;
	}
	
	public static String replaceAllOccurrences(String original,
		  String search,
		  String replacement) {
	int length = original.length();
	StringBuffer output = new StringBuffer(length * 4);
	int index;
	while ((index = original.indexOf(search)) >= 0) {
		output.append(original.substring(0, index));
		output.append(replacement);
		original = original.substring(index + search.length());
	}
	output.append(original);
	return (output.toString());
}
public static String escapeXml(String input) {
	if (input == null) {
		return (null);
	} else {
		String quotedOut = replaceAllOccurrences(input, "&", "&amp;");
		quotedOut = replaceAllOccurrences(quotedOut, "\"", "&quot;");
		quotedOut = replaceAllOccurrences(quotedOut, "<", "&lt;");
		quotedOut = replaceAllOccurrences(quotedOut, ">", "&gt;");
		quotedOut = replaceAllOccurrences(quotedOut, "'", "&apos;");
		return (quotedOut);
	}
}
public static String CodeTran(String strSource, String strFrom, String strTo) {
	if (strSource == null)
		return strSource;
	if (strFrom == null)
		return strSource;
	if (strTo == null)
		return strSource;
	String strTemp = strSource;
	try {
		byte abyte[] = strTemp.getBytes(strFrom);
		strTemp = new String(abyte, strTo);
	} catch (Exception exception) {
		errorLog.append("    coding switch error    ");
	}
	return strTemp;
}
}
