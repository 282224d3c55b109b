/*
 * Immutable holder for a payment request's type, ecrReference and amount, with the amount kept as
 * a string.
 */
package app.sync;

public final class PaymentRequest {
    public final String type;
    public final String ecrReference;
    public final String amount;

    public PaymentRequest(String type, String ecrReference, String amount) {
        this.type = type;
        this.ecrReference = ecrReference;
        this.amount = amount;
    }

}
