package app.sync;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The app's one timestamp format: an ISO-8601 instant in UTC with milliseconds, such as
 * 2024-05-01T09:30:00.000Z. It has a fixed width, so timestamps sort as text, and Instant.parse
 * reads it back.
 */
public abstract class DateFormats {
    public static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT).withZone(ZoneOffset.UTC);

    /** The current time of the app's clock (ApiResponses.currentTime) as a timestamp. */
    public static final String now() {
        return FORMATTER.format(Instant.ofEpochMilli(ApiResponses.currentTime().wallClock));
    }

    public static final JSONObject unexpectedError() {
        return ApiResponses.bilingualMessage("Something went wrong. Please try again.", "حدث خطأ ما. يرجى المحاولة مرة أخرى.");
    }
}
