/*
 * Splits a string into tokens on a delimiter character. A delimiter is first appended if the
 * string does not already end with one. Each loop then strips leading delimiters and cuts at the
 * next one, so repeated, leading and trailing delimiters produce no empty tokens. splitPath fixes
 * the delimiter to a slash; splitByChar takes any character.
 */
package rs.util;

import java.util.Vector;

public class StringSplitter {
  public static String[] splitPath(String key) {
    Vector v = new Vector();
    int idx1 = 0;
    int count = 0;
    if (key.endsWith("/") == false) {
      key += "/";
    }
    while (key != null && key.length() > 0) {
      // The length > 1 test keeps one delimiter, so a string made only of delimiters yields a
      // single empty token.
      while (key.length() > 1 && key.charAt(0) == '/') {
        key = key.substring(1);
      }
      idx1 = key.indexOf('/');
      if (idx1 == -1) {
        String[] tmp = new String[v.size()];
        for (int i = 0; i < v.size(); i++) {
          tmp[i] = (String) v.get(i);
        }
        return tmp;
      }
      v.add(key.substring(0, idx1));
      key = key.substring(idx1 + 1);
      count++;
    }
    String[] tmp = new String[v.size()];
    for (int i = 0; i < v.size(); i++) {
      tmp[i] = (String) v.get(i);
    }
    return tmp;
  }

  public static String[] splitByChar(String src, char delim) {
    int idx1 = 0;
    int count = 0;
    Vector v = new Vector();
    String strDelim = String.valueOf(delim);
    // For example, splitting a::b on a colon first becomes a::b:, then gives a, strips the extra
    // colon, gives b and returns [a, b]. host:80 gives [host, 80], and an empty string gives one
    // empty token.
    if (src.endsWith(strDelim) == false) {
      src += strDelim;
    }
    while (src != null && src.length() > 0) {
      while (src.length() > 1 && src.charAt(0) == delim) {
        src = src.substring(1);
      }

      idx1 = src.indexOf(delim);
      if (idx1 == -1) {
        String[] result = new String[v.size()];
        for (int i = 0; i < v.size(); i++) {
          result[i] = (String) v.get(i);
        }
        return result;
      }
      v.add(src.substring(0, idx1));
      src = src.substring(idx1 + 1);
      count++;
    }
    String[] result = new String[v.size()];
    for (int i = 0; i < v.size(); i++) {
      result[i] = (String) v.get(i);
    }
    return result;
  }
}
