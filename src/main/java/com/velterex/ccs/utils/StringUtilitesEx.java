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

	private static final String sHexChars="0123456789ABCDEF";
	private static final char[] hexChars = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D',
        'E', 'F' };
	/**
	 * Returns 0..255 for two hex digits in either case, e.g. 'a','F' gives 10*16+15 = 175. Returns
	 * -1 if either is not hex.
	 */
	private static int charsToByte(char c1,char c2)
	{
		c1=Character.toUpperCase(c1);
		c2=Character.toUpperCase(c2);
		int i=0,nIndex;
		nIndex=sHexChars.indexOf(c1);
		if (nIndex<0) return -1;
		i=i+(nIndex<<4);
		nIndex=sHexChars.indexOf(c2);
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
		sbyte=s.getBytes();
		for (i=0;i<sbyte.length;i++)
		{
			// Letters and digits pass through and a space becomes '+'. Every other byte of the
			// platform-default encoding becomes %XX with uppercase hex.
			if (((sbyte[i]>='0')&&(sbyte[i]<='9'))||
			    ((sbyte[i]>='A')&&(sbyte[i]<='Z'))||
			    ((sbyte[i]>='a')&&(sbyte[i]<='z')))
				res.append((char)sbyte[i]);
			else if (sbyte[i]==' ')
				res.append('+');
			else
			{
				res.append('%');
				// The mask is needed because bytes are signed: 0xC3 is -61, and -61 >> 4 is -4;
				// masking gives 12, so 'C'.
				res.append(hexChars[(sbyte[i] >> 4) & 0x0F]);
				res.append(hexChars[sbyte[i] & 0x0F]);
			}
		}
		return res.toString();
	}
	public static String encodeXMLString(String s){
		if (s==null) return null;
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
					// A '%' needs two following bytes; a '%' in the last two positions is dropped.
					// On invalid hex the '%' is kept and the next bytes are read as ordinary text,
					// so "a%20b" gives "a b" but "%zz" stays "%zz".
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
	 * again. A null s2 deletes the matches.
	 */
	public static String replaceString(String s, String s1, String s2)
	{
		StringBuffer stringbuffer = new StringBuffer();
		String s4 = s;
		int i;
		while ((i = s4.indexOf(s1)) >= 0)
		{
			if (i > 0)
			{
				stringbuffer.append(s4.substring(0, i));
			}
			if (s2 != null)
			{
				stringbuffer.append(s2);
			}
			s4 = s4.substring(i + s1.length());
		}

		stringbuffer.append(s4);
		return stringbuffer.toString();
	}
	public static String removeChar(String s, char c){
		StringBuffer stringbuffer= new StringBuffer();
		int i;
		for (i=0;i<s.length(); i++)
		{
			if ( s.charAt(i) != (char) c)
			stringbuffer.append( s.charAt( i) );
		}
		return stringbuffer.toString();
	}
	public static String stringOfChar(int i, char c){
		if ( i <= 0 ) return "";
		char ac[];
		int j;
		ac = new char[ i ];
		for ( j=0; j < i; j++ ) ac[j] = c;
		return new String( ac );
	}
	/**
	 * Returns only the piece to append, not s itself: s1 alone when s is empty, otherwise ",s1".
	 * An empty s1 gives "".
	 */
	public static String commaListWord(String s, String s1){
		if ( !s1.equals( "" ) )
		return ( s.equals( "" ) ) ? s1 : "," + s1;
		else
		return "";
	}
	public static Vector parseTabString(String s)	{
		return parseString( s, (char) '\t' );
	}
	/**
	 * Left-pads with '0' up to length i, e.g. ("42",5) gives "00042". Longer input comes back
	 * unchanged.
	 */
	public static String toLeadValues(String s, int i){
		String s2= "";
		int j;
		for ( j = 0; j < i - s.length(); j++ ) s2 = s2 + "0";
			
		return s2 + s;
	}
	/**
	 * Null, empty or unparsable input yields 0.
	 */
	public static long safeGetLong(String s){
		long l=0;
		try{
			if ( ( s != null ) && ( !s.equals( "" ) ) )
			l=Long.parseLong( s);
		}catch( Exception e ){
			CCSLog.d("StringUtilitesEx safeGetLong"+e.getMessage());
			UiUtils.sendEmail("Error information: StringUtilitesEx safeGetLong");
		}
		return l;
	}
	/**
	 * Only trailing spaces are removed, not tabs or line breaks.
	 */
	public static String trimRight(String s){
		if ( s == null || s.equals( "" ) ) return "";
		int j;
		int i=s.length();
		for (j = s.length()-1;
			 j >= 0 && s.charAt(j)==' ';
			 j--)
		{
			i--;
		}
		return s.substring( 0, i );
	}
	public static String filterChar(String s, char c){
		String s1= "";
		if ( ( s != null ) && ( !s.equals( "" ) ) )
		{
			for ( int i=0; i < s.length() ; i++ )
			{
				if ( s.charAt( i ) != c )
				s1 = s1 + s.charAt( i );
			}
		}
		return s1;
	}
	public static String[] vectorToArray(Vector v){
		String s[];
		int i;
		s = new String[ v.size() ];
		for ( i=0; i < v.size(); i++ )
		s[i] = (String) (v.elementAt( i ));
		return s;
	}
	public static String vectorToNumString(Vector v){
		String s1 = "";
		// A space is added only once s1 is non-empty, so empty leading elements add no separator.
		for ( int i=0; i < v.size(); i++ )
		{
			if (s1.length() > 0) s1 = s1 + " ";
			s1 = s1 + ( (String) (v.elementAt( i ) ) );
		}
		return s1;
	}
	public static String trimEndLine(String s){
		if ( ( s == null ) || ( s.equals( "" ) ) )
		{
			return "";
		}
		int i=0;
		for ( int j = 0; j < s.length() && 
						 ( (int) s.charAt( j ) == 10 || (int) s.charAt( j ) == 13 ); 
				j++)
		{
			i++;
		}
		int k = s.length();
		int l = s.length() - 1;
		while ( l >= 0 && ( (int) s.charAt( l ) == 10 || (int) s.charAt( l ) == 13 ) )
		{
			k--;
			l--;
		}
		// For a string of nothing but CR/LF, i ends at the length and k at 0, so "" is returned.
		return i > k ? "" : s.substring( i, k );
	}
	public static Hashtable parseURLParams(String s)
	{
	        String name="",value="";
	        int i=0;
	        Hashtable listItems = new Hashtable();
			if ((s==null)||(s.equals(""))) return listItems;
	        // Parsing starts after the first '?', or at the start if there is none. Values are not
	        // URL-decoded, a later duplicate name overwrites an earlier one, and any '=' after the
	        // first is dropped.
	        int j=s.indexOf('?');
	        if (j > -1) i=j+1;
	        // j now flags whether we are reading the value part
	        j=0;
	        while (i < s.length())
	        {
	                char c = s.charAt(i);
	                if (c == '&')
	                {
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
	        if (name.length() > 0) listItems.put(new String(name),new String(value));
	        return listItems;
	}
	/**
	 * Each separator closes one element, so "a,,b" gives [a, "", b] and a trailing separator adds
	 * a final "". Elements are trimmed.
	 */
	public static Vector parseString(String s, char c){
		Vector vec = new Vector();
		String s1 = "";
		if ( s == null || s.length() == 0 )
		{
			return vec;
		}
		else
		{
			for ( int i = 0; i < s.length(); i++ )
			{
				if ( s.charAt( i ) == c )
				{
					vec.addElement( s1.trim() );
					s1 = "";
				}
				else
				{
					s1 = s1 + s.charAt( i );
				}
			}
			vec.addElement( s1.trim() );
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
		  String s1 = s.trim();
		  String s2 = "";
		  for ( int i = 0; i < s1.length(); i++ )
		  if ( Character.isDigit( s1.charAt( i ) ) )
		  {
		      s2 = s2 + s1.charAt( i );
		  }
		  else
		  {
		      break;
		  }
	      return s2.length() > 0 ? Integer.parseInt( s2 ) : idefault;
	}
	public static String makeXmlParam(String s, String s1, String s2){
		return s2.length() <= 0 ? "" : "<" + s + " type=\"" + s1 + "\">" + ( s1.equals( "String" ) ? StringUtilitesEx.encodeXMLString( s2 ) : s2 ) + "</" + s + ">";
	}

}
