package app.sync;

/** The amounts and patterns of MoneyUtils2, under the name the expense checks use. */
public abstract class ExpenseValidation extends MoneyUtils2 {
}
