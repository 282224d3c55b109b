/*
 * Keeps the state of a suspended ChannelBridge.openDocument call, including a JSONObject, between
 * suspension points. invokeSuspend stores the resumed result, sets the sign bit of label to mark a
 * resumption, and re-enters openDocument with null arguments and this object, so that method reads
 * its state from here. Checked exceptions pass through unwrapped.
 */
package app.sync;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class OpenDocumentContinuation extends ContinuationImpl {
   public Object result;
   public final ChannelBridge owner;
   public int label;
   public JSONObject json;

   public OpenDocumentContinuation(ChannelBridge owner, Continuation completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      try {
      this.result = result;
      // flag the state as resumed from a suspension
      this.label |= Integer.MIN_VALUE;
      return this.owner.openDocument(null, null, null, null, null, this);
      } catch (Throwable undeclared$) {
         throw rethrow$(undeclared$);
      }
   }

   private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
