package app.sync;

import java.math.BigInteger;

/** The amounts of MoneyUtils, under the name the employee checks read. */
public abstract class Amounts extends MoneyUtils {
    public static final BigInteger base = maxTotal;
}
