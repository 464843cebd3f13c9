/*
 * Turns loosely typed bridge numbers into positive whole values; loadId reuses epochMillis and
 * then rejects anything above Integer.MAX_VALUE.
 */
package com.alvelio.driver;

/** Converts bridge numbers to positive whole values, rejecting fractional or out-of-range ones. */
final class TripCredentials {
  static Integer loadId(Object value) {
    Long parsed = epochMillis(value);
    return parsed != null && parsed <= Integer.MAX_VALUE ? parsed.intValue() : null;
  }

  static Long epochMillis(Object value) {
    if (value instanceof Long || value instanceof Integer) {
      long parsed = ((Number) value).longValue();
      return parsed > 0 ? parsed : null;
    }
    if (value instanceof Double || value instanceof Float) {
      double parsed = ((Number) value).doubleValue();
      // Doubles must be finite, positive, below Long.MAX_VALUE and whole: 5.0 gives 5, while 5.5,
      // NaN and 0 give null.
      return Double.isFinite(parsed) && parsed > 0 && parsed < Long.MAX_VALUE && parsed == Math.floor(parsed) ? (long) parsed : null;
    }
    return null;
  }
}
