/*
 * Shared formatters for a date, a local date-time to the second, and a UTC offset written like
 * +03:00.
 */
package app.sync;

import java.time.format.DateTimeFormatter;

public abstract class LocalDateFormats {
  public static final DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd");
  public static final DateTimeFormatter dateTimeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
  public static final DateTimeFormatter offsetFormat = DateTimeFormatter.ofPattern("xxx");
}
