/*
 * Holds one line's tax inputs: identifiers, quantity, amount, taxHundredths and total. It also
 * holds subtotal, tax and grandTotal, which start at zero and are the only fields that can change
 * after construction.
 */
package app.sync;

import java.math.BigInteger;

import kotlin.jvm.internal.Intrinsics;

public final class TaxLine {
   public final BigInteger amount;
   public final String code;
   public final String description;
   public BigInteger grandTotal;
   public final String label;
   public final long quantity;
   public BigInteger subtotal;
   public BigInteger tax;
   public final BigInteger taxHundredths;
   public final BigInteger total;
   public final String uuid;
   /** label, amount and taxHundredths under the names the purchase code reads. */
   public final String itemUuid;
   public final BigInteger cost;
   public final BigInteger taxPercentage;

   /**
    * uuid and taxHundredths must be non-null; label, code, amount, total and description may be
    * null.
    */
   public TaxLine(String uuid, String label, String code, long quantity, BigInteger amount, BigInteger taxHundredths, BigInteger total, String description) {
      Intrinsics.checkNotNullParameter(uuid, "uuid");
      Intrinsics.checkNotNullParameter(taxHundredths, "taxHundredths");
      this.uuid = uuid;
      this.label = label;
      this.code = code;
      this.quantity = quantity;
      this.amount = amount;
      this.taxHundredths = taxHundredths;
      this.total = total;
      this.description = description;
      this.itemUuid = label;
      this.cost = amount;
      this.taxPercentage = taxHundredths;
      // The three running sums share BigInteger.ZERO. BigInteger is immutable, so updating one sum
      // replaces its reference and leaves the others at zero.
      BigInteger zero = BigInteger.ZERO;
      Intrinsics.checkNotNullExpressionValue(zero, "ZERO");
      this.subtotal = zero;
      this.tax = zero;
      this.grandTotal = zero;
   }
}
