package app.zatca;

/**
 * One row of zatca_attempts: one signed invoice sent, or to be sent, to the gateway.
 */
public final class ZatcaAttempt {
    public final String uuid;
    public final String integrationUuid;
    public final boolean answered;

    public ZatcaAttempt(String uuid, String integrationUuid, boolean answered) {
        this.uuid = uuid;
        this.integrationUuid = integrationUuid;
        this.answered = answered;
    }
}
