package app.sync;

import java.math.BigInteger;

import org.json.JSONObject;

/**
 * What MoneyUtils.allocateDiscount gives: the sum of the line totals, the discount, the tax and
 * the grand total (first to fourth), and the error (fifth), which is null when the totals fit.
 */
public final class DiscountAllocation {
    public final BigInteger first;
    public final BigInteger second;
    public final BigInteger third;
    public final BigInteger fourth;
    public final JSONObject fifth;
    public final JSONObject error;

    public DiscountAllocation(BigInteger lineSum, BigInteger discount, BigInteger tax, BigInteger total, JSONObject error) {
        this.first = lineSum;
        this.second = discount;
        this.third = tax;
        this.fourth = total;
        this.fifth = error;
        this.error = error;
    }
}
