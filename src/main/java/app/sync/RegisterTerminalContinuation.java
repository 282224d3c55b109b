/*
 * Saved suspension state for PaymentTerminalService.registerTerminal. Each resume stores the
 * result, sets the sign bit of state to mark a resumption, and re-enters registerTerminal with
 * this object so it continues where it stopped.
 */
package app.sync;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import org.json.JSONObject;

public final class RegisterTerminalContinuation extends ContinuationImpl {
  public Object input;
  public int state;
  public JSONObject body;

  public final PaymentTerminalService owner;

  public RegisterTerminalContinuation(PaymentTerminalService owner, ContinuationImpl completion) {
    super(completion);
    this.owner = owner;
  }

  @Override
  public final Object invokeSuspend(Object result) {
    try {
      this.input = result;
      this.state |= Integer.MIN_VALUE;
      return owner.registerTerminal(null, null, this);
    } catch (Throwable undeclared$) {
      // Exceptions from the resumed call leave unchanged, including checked ones.
      throw rethrow$(undeclared$);
    }
  }

  private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
