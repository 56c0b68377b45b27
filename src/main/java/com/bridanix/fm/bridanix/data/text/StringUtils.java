/*
 * Returns the string with its first character upper-cased; empty input throws.
 */
package com.bridanix.fm.bridanix.data.text;

public class StringUtils {
  public static String capitalize(String line) {
    return line.substring(0, 1).toUpperCase() + line.substring(1);
  }
}
