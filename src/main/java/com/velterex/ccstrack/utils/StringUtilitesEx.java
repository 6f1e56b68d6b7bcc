package com.velterex.ccstrack.utils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Vector;

public class StringUtilitesEx {
    private static final String sHexChars = "0123456789ABCDEF";
    private static final char[] hexChars = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * Combines two hex digits into a value from 0 to 255, or returns -1 if either char is not a
     * hex digit. For example, 'a' and 'f' give (10 << 4) + 15 = 175. Lowercase input is accepted
     * because of the upper-casing.
     */
    private static int charsToByte(char c1, char c2) {
        // Uppercase both chars - we only do A-Z.
        c1 = Character.toUpperCase(c1);
        c2 = Character.toUpperCase(c2);

        // Find two chars in hex string list.
        // Shift c1 4 bits to the left and add c2.
        int valueC1 = sHexChars.indexOf(c1);
        // Error.
        if (valueC1 < 0) {
            return -1;
        }
        // Shift it over 4 bits.
        int result = valueC1 << 4;
        int valueC2 = sHexChars.indexOf(c2);
        // Error.
        if (valueC2 < 0) {
            return -1;
        }
        result += valueC2;
        return result;
    }

    /**
     * Only ASCII letters and digits pass through unchanged. A space becomes '+', and everything
     * else, including '-', '.' and '_', becomes uppercase %XX.
     */
    public static String encodeURL(String url) {
        // Argument checking - return null in null.
        if (url == null) {
            return null;
        }

        // Premature optimzation is the root of all evil.
        // Just do the simple thing here - not the most optimal.
        StringBuffer result = new StringBuffer();

        // getBytes uses the platform default charset, so a non-ASCII char can become several
        // bytes, each escaped on its own.
        byte[] byteArray = url.getBytes();

        for (int i = 0; i < byteArray.length; i++) {
            // Just ascii chars to check.
            if ((byteArray[i] >= '0' && byteArray[i] <= '9') ||
                    (byteArray[i] >= 'A' && byteArray[i] <= 'Z') ||
                    (byteArray[i] >= 'a' && byteArray[i] <= 'z')) {
                // Just append this byte.
                result.append((char) byteArray[i]);
            } else if (byteArray[i] == ' ') {
                result.append('+');
            } else {
                // Take this byte - convert it to a HEX representation.
                result.append('%');
                // The byte is sign-extended before the shift, so the 0x0F mask is what keeps the
                // index in range. For example, byte 0xE9 (-23) >> 4 is -2, and masking gives 14
                // ('E'), so the output is "%E9".
                result.append(hexChars[(byteArray[i] >> 4) & 0x0F]);
                result.append(hexChars[(byteArray[i]) & 0x0F]);
            }
        }

        return result.toString();
    }

    /**
     * Escapes &, <, > and the double quote. Chars up to 9 are written as hex references, so a tab
     * (9) becomes "&#x9;"; every other char, non-ASCII ones too, is kept.
     */
    public static String encodeXMLString(String url) {
        // Argument checking - return null in null.
        if (url == null) {
            return null;
        }

        // Premature optimzation is the root of all evil.
        // Just do the simple thing here - not the most optimal.
        StringBuffer result = new StringBuffer();

        char[] chars = url.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '&') {
                result.append("&amp;");
            } else if (chars[i] == '<') {
                result.append("&lt;");
            } else if (chars[i] == '>') {
                result.append("&gt;");
            } else if (chars[i] == '\"') {
                result.append("&quot;");
            } else if (chars[i] <= 9) {
                // Handle XML conversions.
                result.append("&#x" + Integer.toHexString(chars[i]) + ";");
            } else {
                // Just append this char.
                result.append(chars[i]);
            }
        }

        return result.toString();
    }

    public static String decodeURL(String url) {
        // Argument checking - return null in null.
        if (url == null) {
            return null;
        }

        // Premature optimzation is the root of all evil.
        // Just do the simple thing here - not the most optimal.
        ByteArrayOutputStream result = new ByteArrayOutputStream();

        // Bytes of the text's UTF-8 form, with %XX sequences as bytes too, so that a multi-byte char
        // written by encodeURL reads back as one char.
        byte[] byteArray = url.getBytes(StandardCharsets.UTF_8);

        for (int i = 0; i < byteArray.length; i++) {
            switch (byteArray[i]) {
                case '%':
                    // Convert the following two HEX chars back to a byte.
                    if (i + 2 < byteArray.length) {
                        int x = charsToByte((char) byteArray[i + 1],
                                (char) byteArray[i + 2]);
                        if (x >= 0) {
                            i += 2;
                            result.write(x);
                        } else {
                            result.write('%');
                        }
                    } else {
                        result.write('%');
                    }
                    break;

                case '+':
                    // Convert to a space.
                    result.write(' ');
                    break;

                default:
                    result.write(byteArray[i]);
                    break;
            }
        }

        return new String(result.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * The search resumes after the inserted text, so a replaceWith that contains replaceWhat is
     * not matched again.
     */
    public static String replaceString(String source, String replaceWhat, String replaceWith) {
        StringBuffer newString = new StringBuffer();
        while (true) {
            // Look for replaceWhat.
            int offset = source.indexOf(replaceWhat);
            if (offset < 0) {
                newString.append(source);
                break;
            }
            if (offset > 0) {
                newString.append(source.substring(0, offset));
            }
            // A null replaceWith deletes each match.
            if (replaceWith != null) {
                newString.append(replaceWith);
            }
            source = source.substring(offset + replaceWhat.length());
        }
        return newString.toString();
    }

    public static String removeChar(String source, char ch) {
        StringBuffer newString = new StringBuffer();

        for (int offset = 0; offset < source.length(); offset++) {
            if (source.charAt(offset) != ch) {
                newString.append(source.charAt(offset));
            }
        }

        return newString.toString();
    }

    public static String stringOfChar(int num, char ch) {
        // A zero or negative count gives "".
        if (num <= 0) {
            return "";
        }
        char[] chArray = new char[num];
        for (int i = 0; i < num; i++) {
            chArray[i] = ch;
        }
        return new String(chArray);
    }

    public static String base64Encode(String inString) {
        return "";
    }

    public static String commaListWord(String oldList, String newWord) {
        if (!newWord.equals("")) {
            if (!oldList.equals("")) {
                return "," + newWord;
            } else {
                return newWord;
            }
        } else {
            return "";
        }
    }

    public static Vector parseTabString(String str) {
        return parseString(str, '\t');
    }

    /**
     * Left-pads with '0' up to count: ("7", 3) gives "007". A longer str is returned unchanged.
     */
    public static String toLeadValues(String str, int count) {
        String value = "";
        for (int i = 0; i < (count - str.length()); i++) {
            value = value + "0";
        }
        value = value + str;
        return value;
    }

    /**
     * Null, empty and non-numeric input all give 0.
     */
    public static long safeGetLong(String str) {
        long value = 0;
        try {
            if (str != null) {
                if (!str.equals("")) {
                    value = Long.parseLong(str);
                }
            }
        } catch (Exception e) {
            value = 0;
        }
        return value;
    }

    public static String trimRight(String data) {
        if (data == null || data.equals("")) {
            return "";
        }
        // Only ' ' is trimmed, so tabs stay. A string of all spaces gives "".
        for (int i = data.length(); --i >= 0; ) {
            if (data.charAt(i) != ' ') {
                return data.substring(0, i + 1);
            }
        }
        return "";
    }

    public static String filterChar(String str, char ch) {
        String result = "";
        if (str != null && !str.equals("")) {
            for (int i = 0; i < str.length(); i++) {
                if (str.charAt(i) != ch) {
                    result = result + str.charAt(i);
                }
            }
        }

        return result;
    }

    /**
     * Every element must be a String, or the cast throws ClassCastException.
     */
    public static String[] vectorToArray(Vector vec) {
        String[] result = new String[vec.size()];
        for (int i = 0; i < vec.size(); i++) {
            result[i] = (String) vec.elementAt(i);
        }
        return result;
    }

    public static String trimEndLine(String str) {
        if (str == null || str.equals("")) {
            return "";
        }
        int nStart = 0;
        int nEnd = str.length();
        int i = 0;
        for (i = 0; i < str.length(); i++) {
            if (str.charAt(i) != '\n' && str.charAt(i) != '\r') {
                break;
            }
            nStart++;
        }
        for (i = str.length() - 1; i >= 0; i--) {
            if (str.charAt(i) != '\n' && str.charAt(i) != '\r') {
                break;
            }
            nEnd--;
        }
        // An input made only of line breaks pushes the counters past each other, e.g. "\r\n" gives
        // nStart 2 and nEnd 0.
        if (nStart > nEnd) {
            return "";
        } else {
            return str.substring(nStart, nEnd);
        }
    }

    public static Hashtable parseURLParams(String url) {
        Hashtable result = new Hashtable();

        if (url != null && !url.equals("")) {
            int index;

            // Get going.
            index = url.indexOf('?') + 1;

            String nameValue = "";
            String value = "";
            boolean equal = false;

            while (index < url.length()) {
                char ch = url.charAt(index);

                // "a=1&b" gives {a="1", b=""}. A repeated key keeps the last value, and any '='
                // after the first in a pair is dropped.
                if (ch == '&') {
                    result.put(new String(nameValue), new String(value));
                    nameValue = "";
                    value = "";
                    equal = false;
                } else if (ch == '=') {
                    equal = true;
                } else if (equal) {
                    value = value + ch;
                } else {
                    nameValue = nameValue + ch;
                }

                index++;
            }

            // The trailing pair is stored only when it has a name, so a trailing "&" adds nothing.
            if (nameValue.length() > 0) {
                result.put(new String(nameValue), new String(value));
            }
        }

        return result;
    }

    /**
     * Tokens are trimmed, and empty tokens are kept: "a,,b," gives "a", "", "b", "". A null or
     * empty input gives an empty Vector.
     */
    public static Vector parseString(String str, char chDelimiter) {
        Vector result = new Vector();

        if (str != null && str.length() != 0) {
            int index = 0;
            String strToken = "";
            while (index < str.length()) {
                // Line.
                if (str.charAt(index) == chDelimiter) {
                    result.addElement(strToken.trim());
                    strToken = "";
                } else
                    strToken = strToken + str.charAt(index);

                index++;
            }

            // Add the last line.
            result.addElement(strToken.trim());
        }
        return result;
    }

    public static int getIntFromString(String str, int nDefault) {
        if (str == null || str.trim().length() == 0) {
            return nDefault;
        }
        str = str.trim();
        String strInt = "";
        // Only the leading run of digits after trimming is used, so "42px" gives 42; with no
        // leading digit ("-5", "abc") the default is returned.
        for (int i = 0; i < str.length() && Character.isDigit(str.charAt(i)); i++) {
            strInt = strInt + str.charAt(i);
        }
        return strInt.length() > 0 ? Integer.parseInt(strInt) : nDefault;
    }
}
