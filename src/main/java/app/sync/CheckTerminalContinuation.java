/*
 * Holds the suspended state of PaymentTerminalService.checkTerminal; on resume it stores the value
 * and calls checkTerminal again with itself, so that call continues where it stopped.
 */
package app.sync;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import kotlinx.coroutines.sync.Mutex;

public final class CheckTerminalContinuation extends ContinuationImpl {
  public Object input;
  public int state;
  public Mutex result;

  public final PaymentTerminalService owner;

  public CheckTerminalContinuation(PaymentTerminalService owner, Continuation completion) {
    super(completion);
    this.owner = owner;
  }

  @Override
  public final Object invokeSuspend(Object result) {
    try {
      this.input = result;
      this.state |= Integer.MIN_VALUE;
      // The arguments are null because checkTerminal resumes from the state kept here, as the sign
      // bit marks.
      return owner.checkTerminal(null, null, this);
    } catch (Throwable undeclared$) {
      throw rethrow$(undeclared$);
    }
  }

  private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
    // The unchecked cast to T lets any Throwable, checked ones included, leave invokeSuspend as it
    // is, without being wrapped.
    throw (T) thrown;
  }
}
