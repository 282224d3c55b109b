package app.sync;

/** The amounts and patterns of ExpenseMoneyUtils, under the name the expense checks use. */
public abstract class ExpenseValidation extends ExpenseMoneyUtils {
}
