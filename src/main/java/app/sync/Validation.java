package app.sync;

/** The checks of ValidationUtils, under the name some callers use. */
public abstract class Validation extends ValidationUtils {
}
