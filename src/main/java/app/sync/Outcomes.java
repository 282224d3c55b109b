package app.sync;

/** The responses of ApiResponses, under the name some callers use. */
public abstract class Outcomes extends ApiResponses {
}
