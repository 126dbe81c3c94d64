/*
 * Trims any characters from a given set off both ends of a string.
 */
package com.drarotra;

public class StringUtils
{
  /**
   * Null or empty inputs return value unchanged, and a string made only of trim characters returns
   * "". For example, "--ab-" trimmed with "-" gives start 2 and end 4, so "ab".
   */
  public static String trim(String value, String trim_characters)
  {
    if(value == null || value.length() == 0 || trim_characters == null || trim_characters.length() == 0)
    {
      return value;
    }

    int start_index = 0;
    while(start_index != value.length())
    {
      if(trim_characters.indexOf(value.charAt(start_index)) == -1)
      {
        break;
      }

      start_index++;
    }

    if(start_index == value.length())
    {
      return "";
    }

    int end_index = value.length();
    while(end_index != 0)
    {
      if(trim_characters.indexOf(value.charAt(end_index - 1)) == -1)
      {
        break;
      }

      end_index--;
    }

    return value.substring(start_index, end_index);
  }
}
