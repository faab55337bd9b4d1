/*
 * Converts Unix seconds, given as an Integer or Long object, into an OffsetDateTime at a given
 * offset or the current default one; a null input gives null.
 */
package jp.co.rendario.signature.remote;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

final class OffsetDateTimeUtils {

	/**
	 * UNIX時刻を {@link OffsetDateTime} に変換します。
	 * 
	 * @param epochObject UNIX 時刻
	 * @return 時間
	 */
	public static OffsetDateTime ofEpochSecond(final Object epochObject) {
		// The offset comes from the current moment in the system default zone, so it can change
		// across daylight-saving transitions.
		return ofEpochSecond(epochObject, OffsetDateTime.now().getOffset());
	}

	/**
	 * UNIX時刻を {@link OffsetDateTime} に変換します。
	 * 
	 * @param epochObject UNIX 時刻
	 * @param zoneOffset 変換後のオフセット
	 * @return 時間
	 */
	public static OffsetDateTime ofEpochSecond(final Object epochObject, final ZoneOffset zoneOffset) {
		if (epochObject == null) {
			return null;
		}

		final long epochValue = toLong(epochObject);

		return ofEpochSecond(epochValue, zoneOffset);
	}

	private static OffsetDateTime ofEpochSecond(final long epochValue, final ZoneOffset zoneOffset) {
		// The seconds are first pinned to UTC and then moved to the target offset without changing
		// the instant; for example, 0 with +09:00 gives 1970-01-01T09:00+09:00.
		final OffsetDateTime utc = OffsetDateTime.of(
				LocalDateTime.ofEpochSecond(epochValue, 0, ZoneOffset.UTC),
				ZoneOffset.UTC);

		return utc.withOffsetSameInstant(zoneOffset);
	}

	private static long toLong(final Object value) {
		final long valueLong;

		// Only Integer and Long are accepted; a Short, String or Double throws
		// IllegalArgumentException.
		if (value instanceof Integer) {
			valueLong = ((Integer) value).longValue();
		}
		else if (value instanceof Long) {
			valueLong = (Long) value;
		}
		else {
			throw new IllegalArgumentException("Illegal value is: " + value.toString());
		}

		return valueLong;
	}

	private OffsetDateTimeUtils() {
	}

}
