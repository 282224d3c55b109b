package app.sync;

/** The messages of ValidationUtils, under the name ExpenseMoneyUtils uses. */
public abstract class Constants extends ValidationUtils {
}
