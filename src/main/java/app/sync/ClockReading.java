package app.sync;

/**
 * One reading of the app's clock (ApiResponses.currentTime): the time in epoch milliseconds, the
 * boot it was taken in, the milliseconds since that boot, and whether it rests on a server anchor.
 */
public final class ClockReading {
    public final long wallClock;
    public final long epochMillis;
    public final Integer bootId;
    public final long sinceBoot;
    public final boolean confirmed;

    public ClockReading(long reading, Integer bootId, long sinceBoot, boolean confirmed) {
        this.wallClock = reading;
        this.epochMillis = reading;
        this.bootId = bootId;
        this.sinceBoot = sinceBoot;
        this.confirmed = confirmed;
    }
}
