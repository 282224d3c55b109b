package app.zatca;

/**
 * One row of zatca_integrations: this device's e-invoicing integration for a company, terminal
 * and environment.
 */
public final class ZatcaIntegration {
    public final String uuid;
    public final String expiresAt;
    public final boolean deleted;

    public ZatcaIntegration(String uuid, String expiresAt, boolean deleted) {
        this.uuid = uuid;
        this.expiresAt = expiresAt;
        this.deleted = deleted;
    }
}
