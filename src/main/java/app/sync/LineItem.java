package app.sync;

import java.math.BigInteger;

import org.json.JSONObject;

/** One line of a purchase return: the purchase item, the quantity returned and its amounts in cents. */
public final class LineItem {
    public final JSONObject item;
    public final long quantity;
    public final BigInteger subtotal;
    public final BigInteger discount;
    public final BigInteger tax;

    public LineItem(JSONObject item, long quantity, BigInteger subtotal, BigInteger discount, BigInteger tax) {
        this.item = item;
        this.quantity = quantity;
        this.subtotal = subtotal;
        this.discount = discount;
        this.tax = tax;
    }
}
