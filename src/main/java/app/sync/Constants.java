package app.sync;

/** The messages of ValidationUtils, under the name MoneyUtils2 uses. */
public abstract class Constants extends ValidationUtils {
}
