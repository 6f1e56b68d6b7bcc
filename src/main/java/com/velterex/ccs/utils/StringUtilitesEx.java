/*
 * Static text helpers for URL form encoding and decoding (with %XX escapes and '+' for space), XML
 * text escaping through the platform serializer, splitting and joining delimited lists, trimming,
 * padding and lenient number parsing. The methods share no state. decodeURL relies on charsToByte
 * to read hex pairs, and parseTabString and makeXmlParam reuse parseString and encodeXMLString.
 * Exactly two methods catch exceptions, encodeXMLString and safeGetLong; both log through CCSLog
 * and report through UiUtils.sendEmail.
 */
package com.velterex.ccs.utils;

import android.util.Xml;

import com.velterex.ccs.ui.UiUtils;
import com.velterex.ccs.util.CCSLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Vector;

import org.xmlpull.v1.XmlSerializer;

public class StringUtilitesEx {

	/**
	 * The position of a digit in this string is its value, which decoding uses; hexChars is the
	 * same table as an array, which encoding indexes.
	 */
	private static final String sHexChars="0123456789ABCDEF";
	private static final char[] hexChars = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D',
        'E', 'F' };
	/**
	 * Turns two hex digits of either case into 0..255, or -1 if either is not hex, e.g. ('a','F')
	 * gives (10<<4)+15 = 175.
	 */
	private static int charsToByte(char high,char low)
	{
		high=Character.toUpperCase(high);
		low=Character.toUpperCase(low);
		int i=0,nIndex;
		nIndex=sHexChars.indexOf(high);
		if (nIndex<0) return -1;
		i=i+(nIndex<<4);
		nIndex=sHexChars.indexOf(low);
		if (nIndex<0) return -1;
		i=i+(nIndex);
		return i;
	}
	public static String encodeURL(String s)
	{
		if (s==null) return null;
			
		StringBuffer res=new StringBuffer();
		byte sbyte[];
		int i;
		// Bytes come from the platform default charset, so each non-ASCII character may become
		// several %XX escapes.
		sbyte=s.getBytes();
		for (i=0;i<sbyte.length;i++)
		{
			// Only ASCII letters and digits pass through unchanged; every other byte except space
			// is escaped.
			if (((sbyte[i]>='0')&&(sbyte[i]<='9'))||
			    ((sbyte[i]>='A')&&(sbyte[i]<='Z'))||
			    ((sbyte[i]>='a')&&(sbyte[i]<='z')))
				res.append((char)sbyte[i]);
			else if (sbyte[i]==' ')
				res.append('+');
			else
			{
				res.append('%');
				// Masking handles negative bytes: byte -61 (0xC3) shifted right by 4 gives -4, and
				// -4 & 0x0F is 12, so 'C'; -61 & 0x0F is 3, so the escape is "%C3".
				res.append(hexChars[(sbyte[i] >> 4) & 0x0F]);
				res.append(hexChars[sbyte[i] & 0x0F]);
			}
		}
		return res.toString();
	}
	public static String encodeXMLString(String s){
		if (s==null) return null;
		// The serializer escapes markup characters in text content, and the loop below then adds
		// &quot; for quotes.
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		String text;
		StringBuffer sb = new StringBuffer();
		try {
			serializer.setOutput(writer);
			serializer.text(s);
			serializer.endDocument();
			// Any double quote left in the serialized text becomes &quot;.
			text = writer.toString();
			for(int i = 0; i < text.length(); i++){
				if(text.charAt(i) == '\"'){
					sb.append("&quot;");
				}else{
					sb.append(text.charAt(i));
				}
			}
		}catch (IllegalArgumentException e) {
			CCSLog.d("encodeXMLString IllegalArgumentException Error Message"+s+e.getMessage());
			UiUtils.sendEmail("Error information: encodeXMLString IllegalArgumentException");
			e.printStackTrace();
		}catch (IllegalStateException e) {
			CCSLog.d("encodeXMLString IllegalStateException Error Message"+s+e.getMessage());
			UiUtils.sendEmail("Error information: encodeXMLString IllegalStateException");
			e.printStackTrace();
		}catch (IOException e) {
			CCSLog.d("encodeXMLString IOException Error Message"+s+e.getMessage());
			e.printStackTrace();
			UiUtils.sendEmail("Error information: encodeXMLString IOException");
		}finally{
			// Returning from finally drops any caught exception, so a failed serialization yields
			// whatever was appended so far, often "".
			return sb.toString();
		}
	}
	public static String decodeURL(String s){
		if (s == null) return null;
		// The bytes are read back as UTF-8 text, the inverse of encodeURL.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int i,nByte;
		byte[] sbyte = s.getBytes(StandardCharsets.UTF_8);

		for (i = 0; i < sbyte.length; i++) {
			switch (sbyte[i]) {
				case '+':
					out.write(' ');
					break;
				case '%':
					// An invalid pair such as "%zz" writes a literal '%' and the next bytes are
					// copied on later passes. A '%' with fewer than two bytes after it writes
					// nothing.
					if (i + 2 < sbyte.length) {
						// decode a %XX hex escape into a single byte
						nByte = charsToByte((char) sbyte[i + 1], (char) sbyte[i + 2]);
						if (nByte < 0) {
							out.write('%');
						} else {
							out.write(nByte);
							i += 2;
						}
					}
					break;
				default:
					out.write(sbyte[i]);
					break;
			}
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
	
	public static String base64Encode(String s) {
		
		return new String("");
	}
	
	/**
	 * Replaces every non-overlapping match from left to right; inserted text is not searched
	 * again. A null replacement deletes the matches.
	 */
	public static String replaceString(String source, String target, String replacement)
	{
		StringBuffer stringbuffer = new StringBuffer();
		String rest = source;
		int i;
		// Example: ("aXbX","X","-") appends "a" and "-", leaving "bX", then "b" and "-", leaving
		// "", which gives "a-b-".
		while ((i = rest.indexOf(target)) >= 0)
		{
			if (i > 0)
			{
				stringbuffer.append(rest.substring(0, i));
			}
			if (replacement != null)
			{
				stringbuffer.append(replacement);
			}
			rest = rest.substring(i + target.length());
		}

		stringbuffer.append(rest);
		return stringbuffer.toString();
	}
	public static String removeChar(String s, char c){
		StringBuffer stringbuffer= new StringBuffer();
		int i;
		for (i=0;i<s.length(); i++)
		{
			if ( s.charAt(i) != c)
			stringbuffer.append( s.charAt( i) );
		}
		return stringbuffer.toString();
	}
	public static String stringOfChar(int count, char c){
		if ( count <= 0 ) return "";
		char chars[];
		int j;
		chars = new char[ count ];
		for ( j=0; j < count; j++ ) chars[j] = c;
		return new String( chars );
	}
	/**
	 * Returns only the piece to append, not list itself: word alone when list is empty, otherwise
	 * ",word". An empty word gives "".
	 */
	public static String commaListWord(String list, String word){
		if ( !word.equals( "" ) )
		return ( list.equals( "" ) ) ? word : "," + word;
		else
		return "";
	}
	public static Vector parseTabString(String s)	{
		return parseString( s, '\t' );
	}
	/**
	 * Left-pads with '0' up to length, e.g. ("42",5) gives "00042". Longer input comes back
	 * unchanged.
	 */
	public static String toLeadValues(String s, int length){
		String zeros= "";
		int j;
		for ( j = 0; j < length - s.length(); j++ ) zeros = zeros + "0";
			
		return zeros + s;
	}
	public static long safeGetLong(String s){
		long l=0;
		try{
			// Null, empty or unparsable input gives 0; only a parse failure is logged and
			// reported.
			if ( ( s != null ) && ( !s.equals( "" ) ) )
			l=Long.parseLong( s);
		}catch( Exception e ){
			CCSLog.d("StringUtilitesEx safeGetLong"+e.getMessage());
			UiUtils.sendEmail("Error information: StringUtilitesEx safeGetLong");
		}
		return l;
	}
	public static String trimRight(String s){
		if ( s == null || s.equals( "" ) ) return "";
		int j;
		int i=s.length();
		// Only ' ' is stripped, not tabs or newlines: "ab  " gives "ab", and all spaces give "".
		for (j = s.length()-1;
			 j >= 0 && s.charAt(j)==' ';
			 j--)
		{
			i--;
		}
		return s.substring( 0, i );
	}
	public static String filterChar(String s, char c){
		String result= "";
		if ( ( s != null ) && ( !s.equals( "" ) ) )
		{
			for ( int i=0; i < s.length() ; i++ )
			{
				// Same result as removeChar, but null or empty input returns "" instead of
				// throwing.
				if ( s.charAt( i ) != c )
				result = result + s.charAt( i );
			}
		}
		return result;
	}
	public static String[] vectorToArray(Vector v){
		String array[];
		int i;
		// Each element must be a String, or the cast below throws ClassCastException.
		array = new String[ v.size() ];
		for ( i=0; i < v.size(); i++ )
		array[i] = (String) (v.elementAt( i ));
		return array;
	}
	public static String vectorToNumString(Vector v){
		String result = "";
		// A space is added only once result is non-empty, so empty leading elements add no separator.
		for ( int i=0; i < v.size(); i++ )
		{
			if (result.length() > 0) result = result + " ";
			result = result + ( (String) (v.elementAt( i ) ) );
		}
		return result;
	}
	public static String trimEndLine(String s){
		if ( ( s == null ) || ( s.equals( "" ) ) )
		{
			return "";
		}
		// i counts leading CR/LF (13/10) and k ends before trailing CR/LF, e.g. "\r\nab\n" gives
		// i=2, k=4 and so "ab". If the input is all line breaks, i exceeds k and the result is "".
		int i=0;
		for ( int j = 0; j < s.length() && 
						 ( s.charAt( j ) == 10 || s.charAt( j ) == 13 ); 
				j++)
		{
			i++;
		}
		int k = s.length();
		int l = s.length() - 1;
		while ( l >= 0 && ( s.charAt( l ) == 10 || s.charAt( l ) == 13 ) )
		{
			k--;
			l--;
		}
		return i > k ? "" : s.substring( i, k );
	}
	public static Hashtable parseURLParams(String s)
	{
	        String name="",value="";
	        int i=0;
	        Hashtable listItems = new Hashtable();
			if ((s==null)||(s.equals(""))) return listItems;
	        // Parsing starts after the first '?', or at index 0 if there is none. No percent or
	        // '+' decoding is done.
	        int j=s.indexOf('?');
	        if (j > -1) i=j+1;
	        // j now flags whether we are reading the value part
	        j=0;
	        // After the first '=' in a pair, further '=' signs are dropped, so "x=1=2" gives value
	        // "12".
	        while (i < s.length())
	        {
	                char c = s.charAt(i);
	                if (c == '&')
	                {
	                        // The pair is stored at each '&' even when name is empty; a repeated
	                        // name overwrites the earlier value.
	                        listItems.put(new String(name),new String(value));
	                        name="";
	                        value="";
	                        j=0;
	                } else if (c == '=') j=1;
	                else
	                {
	                        if (j == 1) value+=c;
	                        else name+=c;
	                }
	                i=i+1;
	        }
	        // The last pair is kept only if its name is non-empty, e.g. "a?x=1&y=2" gives {x=1,
	        // y=2}.
	        if (name.length() > 0) listItems.put(new String(name),new String(value));
	        return listItems;
	}
	public static Vector parseString(String s, char c){
		Vector vec = new Vector();
		String element = "";
		if ( s == null || s.length() == 0 )
		{
			return vec;
		}
		else
		{
			// n separators give n+1 trimmed elements, so "a, b," split on ',' gives ["a","b",""].
			for ( int i = 0; i < s.length(); i++ )
			{
				if ( s.charAt( i ) == c )
				{
					vec.addElement( element.trim() );
					element = "";
				}
				else
				{
					element = element + s.charAt( i );
				}
			}
			vec.addElement( element.trim() );
		}
		return vec;
	}
	/**
	 * Only the leading digits count: " 12ab" gives 12. The default applies to null or blank input
	 * and to input that does not start with a digit.
	 */
	public static int getIntFromString(String s, int idefault){
		  if ( s == null ) return idefault;
		  if ( s.trim().length() == 0 ) return idefault;
		  String trimmed = s.trim();
		  String digits = "";
		  for ( int i = 0; i < trimmed.length(); i++ )
		  if ( Character.isDigit( trimmed.charAt( i ) ) )
		  {
		      digits = digits + trimmed.charAt( i );
		  }
		  else
		  {
		      break;
		  }
	      // Digit runs too large for an int make parseInt throw NumberFormatException.
	      return digits.length() > 0 ? Integer.parseInt( digits ) : idefault;
	}
	public static String makeXmlParam(String tag, String type, String value){
		// An empty value yields ""; only type "String" is XML-escaped, e.g. ("id","Int","5") gives
		// <id type="Int">5</id>.
		return value.length() <= 0 ? "" : "<" + tag + " type=\"" + type + "\">" + ( type.equals( "String" ) ? StringUtilitesEx.encodeXMLString( value ) : value ) + "</" + tag + ">";
	}

}
