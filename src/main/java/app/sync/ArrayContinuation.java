package app.sync;

import org.json.JSONArray;
import org.json.JSONException;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Holds the state of a suspended PrinterBridge.listBluetoothPrinters call; resuming re-enters that
 * method with this object.
 */
public final class ArrayContinuation extends ContinuationImpl {
   public JSONArray array;
   public Object result;
   public final PrinterBridge owner;
   public int label;

   public ArrayContinuation(PrinterBridge owner, Continuation completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      try {
      this.result = result;
      // flag the state as resumed from a suspension
      this.label |= Integer.MIN_VALUE;
      return this.owner.listBluetoothPrinters(this);
      } catch (Throwable undeclared$) {
         throw rethrow$(undeclared$);
      }
   }

   private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
