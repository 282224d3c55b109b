package app.sync;

/** The amounts of MoneyUtils, under the name some callers use. */
public abstract class MoneyMath extends MoneyUtils {
}
