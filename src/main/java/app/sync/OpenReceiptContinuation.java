/*
 * Keeps the state of a suspended ChannelBridge.openReceipt call. invokeSuspend saves the resumed
 * result, sets label's sign bit and re-enters openReceipt with null arguments, so that method
 * takes its state from this object.
 */
package app.sync;

import org.json.JSONObject;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class OpenReceiptContinuation extends ContinuationImpl {
   public Object result;
   public final ChannelBridge owner;
   public int label;
   public JSONObject json;

   public OpenReceiptContinuation(ChannelBridge owner, Continuation completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // flag the state as resumed from a suspension
      this.label |= Integer.MIN_VALUE;
      return this.owner.openReceipt(null, null, this);
   }
}
