/*
 * Static date helpers for parsing and formatting with SimpleDateFormat (Locale.US unless a locale
 * is passed), calendar arithmetic, and truncating a date to a chosen field. A settable clock in
 * now/setNow lets callers pin the current time, while the other helpers that need the current time
 * read the system clock directly. Truncation runs from truncate through modify. modify removes
 * sub-minute parts by epoch arithmetic, then walks FIELDS from finest to coarsest group, resetting
 * each group's first field to its minimum until it reaches the requested field. Each pattern-based
 * method builds its own SimpleDateFormat and Calendar, so none is held in a static field.
 */
package jp.ne.wi2.psa.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public final class DateUtil {
  public static final String DATE_FORMAT_YYYYMMDDHHMMSS_WITH_SLASH =
      "yyyy/MM/dd HH:mm:ss";


  public static final String DATE_FORMAT_ISO8601 = "yyyy-MM-dd'T'HH:mm:ssZ";

  /**
   * Pseudo-field for half-month truncation; modify matches it against FIELDS like a real field,
   * and 1001 equals none of the Calendar field constants.
   */
  public static final int SEMI_MONTH = 1001;

  /**
   * Groups of Calendar fields ordered from finest to coarsest. modify resets the first field of
   * each group in turn and stops at the group that contains the requested field, so an alias in a
   * group (HOUR, DAY_OF_MONTH, AM_PM, SEMI_MONTH) stops at that same group.
   */
  private static final int[][] FIELDS = {
      {
          Calendar.MILLISECOND
      }, {
      Calendar.SECOND
  }, {
      Calendar.MINUTE
  }, {
      Calendar.HOUR_OF_DAY, Calendar.HOUR
  }, {
      Calendar.DATE, Calendar.DAY_OF_MONTH, Calendar.AM_PM
  }, {
      Calendar.MONTH, DateUtil.SEMI_MONTH
  }, {
      Calendar.YEAR
  }, {
      Calendar.ERA
  }};
  /**
   * Pinned current time; null makes now() read the system clock on every call.
   */
  private static Date now = null;

  private DateUtil() {
  }

  public static Date now() {
    return now == null ? Calendar.getInstance().getTime() : now;
  }

  public static void setNow(Date now) {
    // Stores a copy, so later changes to the caller's Date do not move the pinned time; null
    // returns to the live clock.
    DateUtil.now = now != null ? (Date) now.clone() : null;
  }

  public static Date parseDate(String dateStr, String dateFormat) {
    // Null inputs, and strings shorter than the pattern, give null rather than an exception.
    if (dateStr != null && dateFormat != null &&
        dateStr.length() >= dateFormat.length()) {
      SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
      // Non-lenient, so an out-of-range part such as month 13 or hour 25 makes the parse fail and
      // the method return null.
      sdf.setLenient(false);
      try {
        // Only the first pattern-length characters are parsed, so trailing text is ignored; with
        // the 19-character default pattern, appended fractional seconds are dropped.
        return sdf.parse(dateStr.substring(0, dateFormat.length()));
      } catch (java.text.ParseException | IllegalArgumentException e) {
        return null;
      }
    }
    return null;
  }

  public static Date parseDate(String dateStr) {
    return parseDate(dateStr, DATE_FORMAT_YYYYMMDDHHMMSS_WITH_SLASH);
  }

  public static String format(Date dateStr, String dateFormat) {
    if (dateStr == null) {
      // A null date formats as an empty string; all three pattern-based format methods share this
      // rule.
      return "";
    }
    // A null zone leaves the formatter's zone unchanged, so this overload formats in the JVM
    // default time zone.
    return format(dateStr, dateFormat, Locale.US, null);
  }

  public static String format(Date dateStr, String dateFormat, Locale loc,
      TimeZone tz) {
    if (dateStr == null) {
      return "";
    }
    SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, loc);
    if (tz != null) {
      sdf.setTimeZone(tz);
    }
    return format(dateStr, sdf);
  }

  public static String formatTimezoneJst(Date dateStr, String dateFormat) {
    if (dateStr == null) {
      return "";
    }
    SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
    // The zone is fixed, so the output shows Tokyo wall-clock time whatever the device zone is.
    sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
    return format(dateStr, sdf);
  }

  /**
   * Does no null check of its own; the pattern-based overloads check before delegating.
   */
  public static String format(Date dateStr, SimpleDateFormat sdf) {
    return sdf.format(dateStr);
  }

  public static Date addMonth(Date date, int num) {
    return add(date, Calendar.MONTH, num);
  }

  public static Date addDay(Date date, int num) {
    return add(date, Calendar.DATE, num);
  }

  /**
   * Works in the default time zone and locale; negative amounts subtract. Calendar.add carries
   * into larger fields and clamps the day, so adding one month to a 31st lands on the last day of
   * a shorter month.
   */
  public static Date add(Date date, int calendarField, int amount) {
    //引数の日付を設定
    Calendar c = Calendar.getInstance();
    c.setTime(date);
    //引数日付の指定フィールドに指定の値を加える
    c.add(calendarField, amount);
    //Calenderに設定された日付
    Date calcDate = c.getTime();

    return calcDate;
  }

  public static Date truncate(Date date, int field) {
    if (date == null) {
      throw new IllegalArgumentException();
    }

    Calendar c = Calendar.getInstance();
    c.setTime(date);

    modify(c, field, ModifyType.TRUNCATE);
    return c.getTime();
  }

  public static Calendar truncate(Calendar calendar, int field) {
    if (calendar == null) {
      throw new IllegalArgumentException();
    }

    // Clones, so the caller's Calendar is left unchanged.
    Calendar truncateDate = (Calendar) calendar.clone();
    modify(truncateDate, field, DateUtil.ModifyType.TRUNCATE);
    return truncateDate;

  }

  /**
   * Adjusts val in place; the public truncate methods pass only TRUNCATE. For example, truncating
   * 14:37:52.123 to HOUR_OF_DAY subtracts 123 ms, 52 s and 37 min, then stops at the hour group,
   * giving 14:00:00.000. Truncating to DATE also resets HOUR_OF_DAY to 0 before stopping at the
   * date group.
   */
  private static void modify(Calendar val, int field, ModifyType modType) {
    // Stops the millisecond arithmetic below for calendars whose year is past this bound.
    if (val.get(Calendar.YEAR) > 280000000) {
      throw new ArithmeticException(
          "Calendar value too large for accurate calculations");
    }

    // Millisecond precision needs no change.
    if (field == Calendar.MILLISECOND) {
      return;
    }

    // done stops the subtractions once the requested unit is reached, so truncating to MINUTE
    // still removes seconds but keeps minutes.
    Date date = val.getTime();
    long time = date.getTime();
    boolean done = false;

    // truncate milliseconds
    int millisecs = val.get(Calendar.MILLISECOND);
    if (ModifyType.TRUNCATE == modType || millisecs < 500) {
      time = time - millisecs;
    }
    if (field == Calendar.SECOND) {
      done = true;
    }

    // truncate seconds
    int seconds = val.get(Calendar.SECOND);
    if (!done && (ModifyType.TRUNCATE == modType || seconds < 30)) {
      time = time - (seconds * 1000L);
    }
    if (field == Calendar.MINUTE) {
      done = true;
    }

    // truncate minutes
    int minutes = val.get(Calendar.MINUTE);
    if (!done && (ModifyType.TRUNCATE == modType || minutes < 30)) {
      time = time - (minutes * 60000L);
    }

    // reset time
    if (date.getTime() != time) {
      date.setTime(time);
      val.setTime(date);
    }

    // Records whether the last group that was reset sat past its midpoint; only ROUND reads it.
    boolean roundUp = false;
    for (int[] aField : FIELDS) {
      for (int element : aField) {
        // Reaching the requested field's group ends the walk, and that group's own value is kept.
        if (element == field) {
          if (modType == ModifyType.CEILING ||
              (modType == ModifyType.ROUND && roundUp)) {
            if (field == DateUtil.SEMI_MONTH) {
              // This is a special case that's hard to generalize
              // If the date is 1, we round up to 16, otherwise
              // we subtract 15 days and add 1 month
              if (val.get(Calendar.DATE) == 1) {
                val.add(Calendar.DATE, 15);
              } else {
                val.add(Calendar.DATE, -15);
                val.add(Calendar.MONTH, 1);
              }
            } else if (field == Calendar.AM_PM) {
              // This is a special case
              // If the time is 0, we round up to 12, otherwise
              // we subtract 12 hours and add 1 day
              if (val.get(Calendar.HOUR_OF_DAY) == 0) {
                val.add(Calendar.HOUR_OF_DAY, 12);
              } else {
                val.add(Calendar.HOUR_OF_DAY, -12);
                val.add(Calendar.DATE, 1);
              }
            } else {
              // We need at add one to this field since the
              // last number causes us to round up
              val.add(aField[0], 1);
            }
          }
          return;
        }
      }
      // For each finer group, finds how far its value sits above the minimum. SEMI_MONTH and AM_PM
      // compute their own offsets at the date and hour groups.
      int offset = 0;
      boolean offsetSet = false;
      switch (field) {
        case SEMI_MONTH:
          if (aField[0] == Calendar.DATE) {
            // If we're going to drop the DATE field's value,
            // we want to do this our own way.
            offset = val.get(Calendar.DATE) - 1;
            // Days 1 to 15 map to offsets 0 to 14, and day 16 onward restarts at 0. So day 20
            // gives offset 4 and moves to day 16, while day 10 gives offset 9 and moves to day 1.
            if (offset >= 15) {
              offset -= 15;
            }
            roundUp = offset > 7;
            offsetSet = true;
          }
          break;
        case Calendar.AM_PM:
          if (aField[0] == Calendar.HOUR_OF_DAY) {
            // If we're going to drop the HOUR field's value,
            // we want to do this our own way.
            offset = val.get(Calendar.HOUR_OF_DAY);
            // Hour 14 gives offset 2, so HOUR_OF_DAY becomes 12; any morning hour becomes 0.
            if (offset >= 12) {
              offset -= 12;
            }
            roundUp = offset >= 6;
            offsetSet = true;
          }
          break;
        default:
          break;
      }
      if (!offsetSet) {
        // Uses the actual bounds for this date, for example 1 to 28 for DATE in a non-leap
        // February.
        int min = val.getActualMinimum(aField[0]);
        int max = val.getActualMaximum(aField[0]);
        // Calculate the offset from the minimum allowed value
        offset = val.get(aField[0]) - min;
        // Set roundUp if this is more than half way between the minimum and
        // maximum
        roundUp = offset > ((max - min) / 2);
      }
      // Round the date
      if (offset != 0) {
        // Lowers the field to its minimum, for example MINUTE to 0 or DATE to 1.
        val.set(aField[0], val.get(aField[0]) - offset);
      }
    }
    // Reached only when field matches no entry in FIELDS, for example Calendar.DAY_OF_WEEK.
    throw new IllegalArgumentException("The field " + field + " is not " +
        "supported");
  }

  /**
   * Current time shifted by addHour hours; a negative value moves it back.
   */
  public static Date dateAddHour(int addHour) {
    Calendar calendar = Calendar.getInstance();
    calendar.add(Calendar.HOUR_OF_DAY, addHour);
    return calendar.getTime();
  }

  /**
   * Current epoch milliseconds from the system clock, not from now().
   */
  public static Long getTime() {
    Date d = new Date();

    return d.getTime();
  }

  public static String getTimeString() {
    Date d = new Date();

    return String.valueOf(d.getTime());
  }

  /**
   * Monday is set as the first weekday before the date is applied, so WEEK_OF_MONTH counts
   * Monday-started weeks.
   */
  public static int getWeekOfMonth(Date date) {
    Calendar calendar = Calendar.getInstance();
    calendar.setFirstDayOfWeek(Calendar.MONDAY);
    calendar.setTime(date);

    return calendar.get(Calendar.WEEK_OF_MONTH);
  }

  public static int calcAge(Date targetDate, Date calcDate) {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

    // Subtracting yyyyMMdd integers and dividing by 10000 counts whole years. One day before the
    // 24th anniversary the month-day digits borrow, the difference is 239999, and the result is
    // 23.
    int calcDateStr = Integer.parseInt(sdf.format(calcDate));
    int targetDateStr = Integer.parseInt(sdf.format(targetDate));

    return ((calcDateStr - targetDateStr) / 10000);
  }

  public static int calcAge(Date birthDay) {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

    // Same yyyyMMdd arithmetic as the two-argument form, measured against the current system date.
    int nowDate = Integer.parseInt(sdf.format(new Date()));
    int birthDate = Integer.parseInt(sdf.format(birthDay));

    return ((nowDate - birthDate) / 10000);
  }

  /**
   * Steps back one day at a time until Monday, so a Monday input comes back unchanged, time of day
   * included.
   */
  public static Date getWeekOfMonday(Date date) {
    Calendar c = Calendar.getInstance();
    c.setTime(date);

    while (true) {
      if (c.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
        break;
      } else {
        c.add(Calendar.DATE, -1);
      }
    }

    return c.getTime();
  }

  public static Date getWeekOfMonday(){
    return getWeekOfMonday(new Date());
  }

  /**
   * Starts at the parsed date and walks forward one day at a time within its month. It returns the
   * first Monday-to-Saturday day whose WEEK_OF_MONTH equals targetWeek, so earlier days of the
   * month are never considered. If the month ends first, the loop has already crossed into the
   * next month, and the closing step back returns the month's last day.
   */
  public static Date getDateFromWeekNumber(String dateStr, String dateFormat, int targetWeek) {
    Date dateResponse;
    dateResponse = parseDate(dateStr, dateFormat);
    // A string that parseDate rejects (null, too short or invalid) becomes an
    // IllegalStateException here instead of a null result.
    if(dateResponse == null){
      throw new IllegalStateException(String.format("日付文字列の変換に失敗しました。 変換対象：%s ,フォーマット：%s", dateStr, dateFormat));
    }
    Calendar calendarResponse = Calendar.getInstance();
    calendarResponse.setTime(dateResponse);
    Date date = calendarResponse.getTime();
    final int firstMonthIndex = calendarResponse.get(Calendar.MONTH);
    int nextMonthIndex = firstMonthIndex;

    while (firstMonthIndex == nextMonthIndex) {
      final int dayofWeek = calendarResponse.get(Calendar.DAY_OF_WEEK); // 現在日付の曜日
      final int week = calendarResponse.get(Calendar.WEEK_OF_MONTH); // 現在日付の月の中の週

      if (dayofWeek != Calendar.SUNDAY && week == targetWeek) {
        // 「月」から「土」の時
        date = calendarResponse.getTime();
        break;
      }
      calendarResponse.add(Calendar.DATE, 1);
      nextMonthIndex = calendarResponse.get(Calendar.MONTH);
    }

    // 該当日が見つからず翌月に進んだ場合は、対象月の末日を返す
    if (nextMonthIndex != firstMonthIndex) {
      calendarResponse.add(Calendar.DATE, -1);
      date = calendarResponse.getTime();
    }
    return date;
  }

  /**
   * 言語コードに応じた日付と時刻(kk:mm:ss)のフォーマット文字列を返す。
   * kk は 1-24 で時を表す。
   */
  public static String parseFormatClockHourOfDay(String clockTimeString) {
    // The argument is a language code, not a date string; kk gives hours 1 to 24, so midnight
    // prints as 24.
    return parseFormat(clockTimeString,"kk:mm:ss");
  }

  /**
   * Maps a language code to a date pattern with the given time pattern appended. Matching is exact
   * and case-sensitive, so "en-US" or "zh-TW" fall to the month-first default, as do codes
   * StringUtil.isBlank accepts.
   */
  private static String parseFormat(final String android_lang_Locale_US, final String clockTimeFormatString) {
    final String s = "MM/dd/yyyy, " + clockTimeFormatString;
    if (StringUtil.isBlank(android_lang_Locale_US)) {
      // 他国はわからない
      return s;
    }

    if("en-us".equals(android_lang_Locale_US)) {
      return "MM/dd/yyyy, " + clockTimeFormatString;
    } else if("th".equals(android_lang_Locale_US)){
      return "dd/MM/yyyy " + clockTimeFormatString;
    } else if("ko".equals(android_lang_Locale_US)){
      return "yyyy. MM. dd. " + clockTimeFormatString;
    } else if("zh-tw".equals(android_lang_Locale_US)){
      return "yyyy/MM/dd " + clockTimeFormatString;
    } else if("zh-cn".equals(android_lang_Locale_US)){
      return "yyyy/MM/dd " + clockTimeFormatString;
    } else {
      // 他国はわからない
      return "MM/dd/yyyy, " + clockTimeFormatString;
    }
  }

  /**
   * ミリ秒の数値文字列を指定フォーマットの日付文字列に変換する
   *
   * @param timeLong
   *            単位はミリ秒
   */
  public static String timeStringToDateString(String timeLong, String dateFormat) {
    // The millisecond string goes through NumberUtil.toLong, then is formatted with Locale.US in
    // the default time zone.
    Date date = DateUtil.dateFromTimeString(timeLong, dateFormat);
    String dateString = DateUtil.format(date, dateFormat);
    return dateString;
  }

  /**
   * ミリ秒の数値文字列をDate型に変換する
   */
  public static Date dateFromTimeString(String dateString, String dateFormat) {
    return new Date(NumberUtil.toLong(dateString));
  }

  /**
   * 対象日時が現在より未来ならtrueを返す
   */
  public static Boolean dateCompareNow(Date targetBaseTime) {

    // Equal instants give false, so only a strictly later time counts as future.
    int result = targetBaseTime.compareTo(new Date());
    Boolean retResult = false;
    if (result == 0) {
      retResult = false;
    } else if (result > 0) {
      retResult = true;
    } else {
      retResult = false;
    }
    return retResult;
  }

  public static long getNextMs(int hour, int minute) {
    Calendar calendar = Calendar.getInstance();

    // Builds today's date at hour:minute:00 in the default zone; if that time has passed, the same
    // time tomorrow is used. Called at 10:00, (9, 30) returns tomorrow 9:30 and (11, 0) returns
    // today 11:00.
    calendar.set(Calendar.HOUR_OF_DAY, hour);
    calendar.set(Calendar.MINUTE, minute);
    calendar.set(Calendar.SECOND, 0);

    Calendar nowCalendar = Calendar.getInstance();

    long ret = calendar.getTimeInMillis();
    // 設定されたパラメータの時刻が現時刻より過去の場合は
    // 1日プラスする
    if (calendar.getTimeInMillis() < nowCalendar.getTimeInMillis()) {
      // Adding to DAY_OF_MONTH rolls into the next month or year when needed.
      calendar.add(Calendar.DAY_OF_MONTH, 1);
      ret = calendar.getTimeInMillis();
    }

    return ret;
  }

  /**
   * ISO8601 形式（yyyy-MM-dd'T'HH:mm:ssZ）の文字列をDateに変換する。
   *
   * @throws ParseException 解析に失敗した場合
   */
  public static Date fromISO8601StringToDate(String datestring)
      throws ParseException {
    SimpleDateFormat isoDateFormat = new SimpleDateFormat(
        "yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
    isoDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    isoDateFormat.setCalendar(new GregorianCalendar());
    // The Z letter reads a numeric offset such as +0900 from the string; text that does not match
    // the pattern throws ParseException.
    return isoDateFormat.parse(datestring);
  }

  private enum ModifyType {
    TRUNCATE, ROUND, CEILING
  }

}
