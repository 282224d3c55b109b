/*
 * Keeps runCharge's locals between its suspension points. invokeSuspend stores the resumed value
 * and re-enters runCharge with this same object, which brings the saved state back.
 */
package app.sync;

import java.util.List;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import org.json.JSONObject;

/**
 * Holds runCharge's locals across suspension points, and the sign bit set below marks a resume.
 */
public final class RunChargeContinuation extends ContinuationImpl {
  public String name;
  public Object value;
  public JSONObject json;
  public List items;
  public PaymentRequest request;
  public long timestamp;
  public boolean flag;
  public int state;
  public Object first;
  public Object second;

  public final PaymentTerminalService owner;

  public RunChargeContinuation(PaymentTerminalService owner, ContinuationImpl completion) {
    super(completion);
    this.owner = owner;
  }

  @Override
  public final Object invokeSuspend(Object result) {
    this.value = result;
    this.state |= Integer.MIN_VALUE;
    // runCharge returns either its final result or the coroutine suspension marker, and either one
    // goes straight back to the caller.
    return owner.runCharge(null, null, null, null, null, 0L, false, this);
  }
}
