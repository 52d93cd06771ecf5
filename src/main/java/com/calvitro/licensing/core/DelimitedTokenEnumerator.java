package com.calvitro.licensing.core;

import java.util.Enumeration;
import java.util.StringTokenizer;

// Enumerates the fields of a delimited line (such as CSV). Fields may be
// enclosed in quotes, quoted fields may contain the delimiter, and quotes
// inside a field are escaped by doubling them ("").

public class DelimitedTokenEnumerator implements Enumeration
{
	private String m_str; // The string we're tokenizing.
	private String m_delim; // The delimiter for tokenizing (",")
	private boolean m_returnDelims = false; // flag to control returning the delims
	private StringTokenizer m_st; // The underlying tokenizer
	private int m_closingQuoteIndex = 0; // index of the last closing quote
	private String m_lastString = ""; // the last token we returned
	private int m_numConsumed = 0; // the number of tokens we've thrown up
	private int m_num = 0; // the cached result of countTokens()
	private int m_numTokens = 0; // the total number of possible tokens
	private int m_delimLength = 0; // the number of characters in the delimeter

	public DelimitedTokenEnumerator(String pstr, String pdel)
	{
		// Our constructor takes the string and the delim. We also build our tokenizer.
		m_str = pstr;
		m_delim = pdel;
		m_delimLength = m_delim.length();
		m_st = new StringTokenizer(pstr, pdel, true);
	}

	public DelimitedTokenEnumerator(String pstr, String pdel, boolean preturnDelims)
	{
		m_str = pstr;
		m_delim = pdel;
		m_returnDelims = preturnDelims;
		m_delimLength = m_delim.length();
		m_st = new StringTokenizer(pstr, pdel, true);
	}

	// Now we implement the actual tokenization. It is hard because there may be
	// delims in the token. We need to process the quotes. Also, when we are not
	// returning the delims, we need to check double commas returning "" for the
	// column, as well as handling escaped quotes.

	public String nextToken()
	{
		// The underlying tokenizer returns the delims as tokens, so the fields are
		// assembled from its fragments. Delims are skipped further down when they
		// are not to be returned.
		String ps = m_st.nextToken(); // read our first token
		// Check for empty fields or escaped quotes.
		if (m_lastString.equals(m_delim) && ps.equals(m_delim))
		{
			// The empty field case. The last field was a comma and this one is. We don't
			// consume the token but return the empty string.
			m_lastString = ps;
			m_numConsumed++;
			return "";
		}
		if (ps.trim().startsWith("\"") && ps.length() == 1)
		{
			// A lone quote opens a quoted field; assemble fragments up to the
			// one that ends with a quote.
			String psnext = m_st.nextToken();
			while (!psnext.trim().endsWith("\""))
			{
				// We're assembling a token because the string ends in a string of 
				// quotes with no trailing quote.
				ps += psnext;
				psnext = m_st.nextToken();
			}
			// Return the content between the enclosing quotes.
			ps += psnext;
			m_lastString = ps;
			m_numConsumed++;
			return ps.substring(1, ps.length() - 1);
		}
		if (ps.trim().startsWith("\"") && (!ps.trim().endsWith("\"") ||
			ps.trim().endsWith("\"\"")) && m_st.hasMoreTokens())
		{
			// This is the case where we need to assemble the token because the
			// quoted field contains delims.
			String psnext = m_st.nextToken();
			while (!psnext.trim().endsWith("\"") || psnext.trim().endsWith("\"\""))
			{
				ps += psnext;
				if (m_st.hasMoreTokens())
				{
					psnext = m_st.nextToken();
				}
				else
				{
					psnext = "";
					break;
				}
			}
			ps += psnext;
		}
		m_lastString = ps;
		// Handle quotes and trimming the field.
		int pindex, pindex1;
		String psans = "";
		if (ps.length() > 0)
		{
			ps = ps.trim();
			// Clean up quotes if any
			if (ps.charAt(0) == '\"' && ps.charAt(ps.length() - 1) == '\"')
			{
				ps = ps.substring(1, ps.length() - 1);
			}
			// Replace escaped quotes
			pindex = ps.indexOf("\"\"");
			if (pindex != -1)
			{
				// This is the case where we have to replace double quotes with 
				// single quotes. We do this by scanning the string and building a 
				// new one as we go.
				String psorig = ps;
				while (pindex != -1)
				{
					psans = psorig.substring(0, pindex + 1);
					psans += psorig.substring(pindex + 2);
					pindex1 = pindex;
					pindex = psans.indexOf("\"\"", pindex1 + 1);
					psorig = psans;
				}
				ps = psans;
			}
		}
		// Return the field or fetch some more in the empty case
		if (m_returnDelims || !ps.equals(m_delim))
		{
			m_numConsumed++;
		}
		else
		{
			ps = nextToken(); // fetch the next token
		}
		return ps;
	}

	// These next bits are just necessary to implement the Enumeration interface.

	public boolean hasMoreTokens()
	{
		if (m_num == 0)
		{
			m_num = countTokens();
		}
		if (m_numConsumed < m_num)
		{
			return true;
		}
		return false;
	}

	public boolean hasMoreElements()
	{
		return hasMoreTokens();
	}

	public Object nextElement()
	{
		return nextToken();
	}

	public int countTokens()
	{
		// Our count of the number of tokens is harder than not. It seems one
		// must be careful about quoted tokens, escaped tokens within quotes and
		// things like this.
		m_numTokens = m_st.countTokens();

		int preset = m_numTokens;
		int[] pcomma = new int[m_numTokens];
		int pcounter = 0, pcounter1 = 0;
		pcomma[0] = 0; // element zero is always starting point
		// first, construct the array of commas
		for (int i = 1; i < pcomma.length; i++)
		{
			pcounter = m_str.indexOf(m_delim, pcounter + 1);
			if (pcounter == -1)
			{
				break;
			}
			while (m_str.substring(pcounter - m_delimLength, pcounter).equals(
				m_delim))
			{
				// We have consecutive commas which will show up as empty fields
				pcounter1 = m_str.indexOf(m_delim, pcounter + 1);
				if (pcounter1 == -1)
				{
					break;
				}
				pcounter = pcounter1;
			}
			pcomma[i] = pcounter;
			// Each of these in between points might need to be subtracted 
			// out if they occur within quotes.
			if (isInsideQuotes(pcounter))
			{
				// A delim inside quotes is not a token boundary.
				if (m_returnDelims)
				{
					m_numTokens -= 2;
				}
				else
				{
					m_numTokens--;
				}
			}
		}
		if (m_returnDelims)
		{
			return m_numTokens;
		}
		// Getting here means we're not returning delims, so the delims are
		// removed from the count.
		if (m_returnDelims && m_numTokens == preset)
		{
			return m_numTokens;
		}

		pcounter = 0;
		pcounter = m_str.indexOf(m_delim, pcounter + 1);

		while (pcounter != -1)
		{
			if (!((m_str.charAt(pcounter - 1) == '\"') &&
				(m_str.charAt(pcounter + 1) == '\"') &&
				(pcounter + 1 + m_delimLength <= m_str.length()) &&
				m_str.substring(pcounter + 1, pcounter + 1 + m_delimLength).equals(
					m_delim)))
			{
				// A delim between two quoted fields was already counted above
				m_numTokens--;
			}

			while (pcounter + 1 < m_str.length() &&
				m_str.substring(pcounter + 1, pcounter + 1 + m_delimLength).equals(
					m_delim))
			{
				// Skip consecutive delims
				pcounter += m_delimLength;
			}
			pcounter = m_str.indexOf(m_delim, pcounter + 1);
		}
		return m_numTokens;
	}

	private boolean isInsideQuotes(int ppos)
	{
		if (ppos < m_str.indexOf("\"", 0))
		{
			return false;
		}
		if (!m_returnDelims && m_str.charAt(ppos - 1) == '\"' &&
			m_str.charAt(ppos + 1) == '\"' &&
			ppos + 1 + m_delimLength <= m_str.length() &&
			m_str.substring(ppos + 1, ppos + 1 + m_delimLength).equals(m_delim))
		{
			// The delim separates two quoted fields; when we're not returning
			// the delims, the count of the tokens is adjusted for it
			m_numTokens -= 2;
			return false;
		}
		int pindex0 = m_str.indexOf("\"", 0);
		while (pindex0 != -1)
		{
			m_closingQuoteIndex = m_str.indexOf("\"", pindex0 + 1);
			if (m_closingQuoteIndex == -1)
			{
				break;
			}
			if (ppos > pindex0 && ppos < m_closingQuoteIndex)
			{
				return true;
			}
			pindex0 = m_str.indexOf("\"", m_closingQuoteIndex + 1);
		}
		return false;
	}

	public static void main(String args[])
	{
		String pstr = "";
		DelimitedTokenEnumerator lst = new DelimitedTokenEnumerator(pstr, ",");
		int nt = lst.countTokens();
		System.out.println("no of tokens = " + nt);
		int cnt = 0;
		while (lst.hasMoreTokens())
		{
			System.out.println("token" + (cnt++) + " = " + lst.nextToken());
		}
		lst = new DelimitedTokenEnumerator(pstr, ",", true);
		nt = lst.countTokens();
		System.out.println("no of tokens = " + nt);
		cnt = 0;
		while (lst.hasMoreTokens())
		{
			System.out.println("token" + (cnt++) + " = " + lst.nextToken());
		}
	}
}// OF DELIMITED TOKEN ENUMERATION
