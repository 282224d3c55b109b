package app.sync;

/** The timestamps of DateFormats, under the name some callers use. */
public abstract class Timestamps extends DateFormats {
}
