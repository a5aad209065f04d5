/*
 * Static helpers that build the current date and time from Calendar fields as zero-padded strings.
 * They also read year, month, day, hour, minute and second back out of strings shaped yyyy-mm-dd
 * or yyyy/mm/dd and hh:mm:ss. Each current* method calls Calendar.getInstance itself, so
 * currentDateTime combines six separate clock reads.
 */
package rs.util;

import java.text.ParseException;
import java.util.Calendar;

public class DateUtil {

  private DateUtil() {
  }

  // *************************************************************************
  // 特殊用途関数
  // *************************************************************************
  public static String currentDateTime() {
    // Produces yyyy/MM/dd HH:mm:ss, since each part below is padded to two digits.
    return currentYear() + "/" + monthNumber() + "/" + currentDay() + " "
        + currentHour() + ":" + currentMinute() + ":" + currentSecond();
  }

  // *************************************************************************
  // パーサー
  // *************************************************************************
  public static int parseYear(String time_str) throws ParseException {
    // Slashes become dashes so that both separators pass the same position check. A string shorter
    // than five characters throws StringIndexOutOfBoundsException, not ParseException.
    time_str = time_str.replaceAll("/", "-");
    // check format
    if (time_str.charAt(4) != '-') throw new ParseException(time_str, 4);
    return Integer.parseInt(time_str.substring(0, 4));
  }

  /**
   * Checks both separator positions, then reads the two characters between them.
   */
  int parseMonth(String time_str) throws ParseException {
    time_str = time_str.replaceAll("/", "-");
    // check format
    if (time_str.charAt(4) != '-') throw new ParseException(time_str, 4);
    if (time_str.charAt(7) != '-') throw new ParseException(time_str, 7);
    return Integer.parseInt(time_str.substring(5, 7));
  }

  public static int parseDay(String time_str) throws ParseException {
    time_str = time_str.replaceAll("/", "-");
    // check format
    if (time_str.charAt(4) != '-') throw new ParseException(time_str, 4);
    if (time_str.charAt(7) != '-') throw new ParseException(time_str, 7);
    // Everything from index 8 to the end is parsed, so any trailing text after the day makes
    // parseInt throw NumberFormatException.
    return Integer.parseInt(time_str.substring(8));
  }

  public static int parseHour(String sTime) throws ParseException {
    // check format
    if (sTime.charAt(2) != ':') throw new ParseException(sTime, 2);
    // Expects the string to start with two hour digits and a colon, as in hh:mm:ss.
    return Integer.parseInt(sTime.substring(0, 2));
  }

  public static int parseMinute(String sTime) throws ParseException {
    // check format
    if (sTime.charAt(2) != ':') throw new ParseException(sTime, 2);
    if (sTime.charAt(5) != ':') throw new ParseException(sTime, 5);
    return Integer.parseInt(sTime.substring(3, 5));
  }

  public static int parseSecond(String sTime) throws ParseException {
    // check format
    if (sTime.charAt(5) != ':') throw new ParseException(sTime, 5);
    // Only the second colon is checked. The seconds run from index 6 to the end of the string.
    return Integer.parseInt(sTime.substring(6));
  }

  // *************************************************************************
  // フォーマッター
  // *************************************************************************
  public static String currentYear() {
    Calendar calendar = Calendar.getInstance();
    return calendar.get(Calendar.YEAR) + "";
  }

  public static String monthName() {
    String rest = null;

    Calendar calendar = Calendar.getInstance();

    // Calendar.MONTH is zero-based, so 0 maps to the first entry. The numeric prefix makes the
    // names sort in calendar order.
    int month = calendar.get(Calendar.MONTH);

    if (month == 0) rest = "01_January";
    else if (month == 1) rest = "02_February";
    else if (month == 2) rest = "03_March";
    else if (month == 3) rest = "04_April";
    else if (month == 4) rest = "05_May";
    else if (month == 5) rest = "06_June";
    else if (month == 6) rest = "07_July";
    else if (month == 7) rest = "08_August";
    else if (month == 8) rest = "09_September";
    else if (month == 9) rest = "10_October";
    else if (month == 10) rest = "11_Nobember";
    else if (month == 11) rest = "12_December";
    
    return rest;
  }

  public static String monthNumber() {
    String rest = null;

    Calendar calendar = Calendar.getInstance();

    // The same zero-based month index is turned into a two-digit string, for example 0 becomes 01
    // and 11 becomes 12.
    int month = calendar.get(Calendar.MONTH);

    switch (month) {
    case 0:
      rest = "01";
      break;
    case 1:
      rest = "02";
      break;
    case 2:
      rest = "03";
      break;
    case 3:
      rest = "04";
      break;
    case 4:
      rest = "05";
      break;
    case 5:
      rest = "06";
      break;
    case 6:
      rest = "07";
      break;
    case 7:
      rest = "08";
      break;
    case 8:
      rest = "09";
      break;
    case 9:
      rest = "10";
      break;
    case 10:
      rest = "11";
      break;
    case 11:
      rest = "12";
      break;
    default:
      break;
    }
    return rest;
  }

  public static String currentDay() {
    String rest;

    Calendar calendar = Calendar.getInstance();

    int date = calendar.get(Calendar.DATE);
    // The field is read again from the same Calendar object, so it matches the value tested below.
    rest = calendar.get(Calendar.DATE) + "";

    // Single-digit values get one leading zero, for example 7 becomes 07. The hour, minute and
    // second methods below pad the same way.
    if (date < 10) {
      rest = "0" + rest;
    }
    return rest;
  }

  public static String currentHour() {
    String rest;

    Calendar calendar = Calendar.getInstance();

    int hour = calendar.get(Calendar.HOUR_OF_DAY);
    rest = calendar.get(Calendar.HOUR_OF_DAY) + "";

    if (hour < 10) {
      rest = "0" + rest;
    }
    return rest;
  }

  public static String currentMinute() {
    String rest;

    Calendar calendar = Calendar.getInstance();

    int minute = calendar.get(Calendar.MINUTE);
    rest = calendar.get(Calendar.MINUTE) + "";

    if (minute < 10) {
      rest = "0" + rest;
    }
    return rest;
  }

  public static String currentSecond() {
    String rest;

    Calendar calendar = Calendar.getInstance();

    int second = calendar.get(Calendar.SECOND);
    rest = calendar.get(Calendar.SECOND) + "";

    if (second < 10) {
      rest = "0" + rest;
    }
    return rest;
  }

  public static String currentMillis() {
    String rest;

    Calendar calendar = Calendar.getInstance();

    int millis = calendar.get(Calendar.MILLISECOND);
    rest = calendar.get(Calendar.MILLISECOND) + "";

    // Pads to three digits, for example 7 becomes 007, 45 becomes 045 and 123 stays as it is.
    if (millis < 10) {
      rest = "00" + rest;
    } else if (millis < 100) {
      rest = "0" + rest;
    }

    return rest;
  }
}
