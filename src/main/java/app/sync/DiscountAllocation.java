package app.sync;

import java.math.BigInteger;

import org.json.JSONObject;

/**
 * What MoneyUtils.allocateDiscount gives: the sum of the line totals, the discount, the tax and
 * the grand total, and the error, which is null when the totals fit.
 */
public final class DiscountAllocation {
    public final BigInteger lineSum;
    public final BigInteger discount;
    public final BigInteger tax;
    public final BigInteger total;
    public final JSONObject error;

    public DiscountAllocation(BigInteger lineSum, BigInteger discount, BigInteger tax, BigInteger total, JSONObject error) {
        this.lineSum = lineSum;
        this.discount = discount;
        this.tax = tax;
        this.total = total;
        this.error = error;
    }
}
