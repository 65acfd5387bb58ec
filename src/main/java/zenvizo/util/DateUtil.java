package zenvizo.util;

/**
 * Durations written as a number and a unit: "3d" (days), "12h" (hours), "30m" (minutes),
 * "10s" (seconds), "500ms"; a bare number is milliseconds, so "0" is 0.
 */
public class DateUtil {

  public static long getDuration(String s) {
    s = s.trim().toLowerCase();
    long unit = 1L;
    if (s.endsWith("ms")) s = s.substring(0, s.length() - 2);
    else if (s.endsWith("d")) unit = 24L * 3600L * 1000L;
    else if (s.endsWith("h")) unit = 3600L * 1000L;
    else if (s.endsWith("m")) unit = 60L * 1000L;
    else if (s.endsWith("s")) unit = 1000L;
    if (unit != 1L) s = s.substring(0, s.length() - 1);
    return Long.parseLong(s.trim()) * unit;
  }
}
