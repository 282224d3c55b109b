/*
 * Saved suspension state for PaymentTerminalService.ensurePermission. Each resume stores the
 * result and sets the sign bit of state, which under Kotlin's coroutine convention marks a
 * resumption. It then re-enters ensurePermission with this object so it continues where it
 * stopped.
 */
package app.sync;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class EnsurePermissionContinuation extends ContinuationImpl {
  public Object input;
  public int state;

  public final PaymentTerminalService owner;

  public EnsurePermissionContinuation(PaymentTerminalService owner, ContinuationImpl completion) {
    super(completion);
    this.owner = owner;
  }

  @Override
  public final Object invokeSuspend(Object result) {
    this.input = result;
    this.state |= Integer.MIN_VALUE;
    return owner.ensurePermission(null, null, this);
  }
}
