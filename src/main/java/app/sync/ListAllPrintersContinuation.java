package app.sync;

import java.util.List;

import org.json.JSONException;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Holds the state of a suspended PrinterBridge.listAllPrinters call; resuming re-enters that method
 * with this object.
 */
public final class ListAllPrintersContinuation extends ContinuationImpl {
   public final PrinterBridge owner;
   public Object result;
   public int label;
   public List firstList;
   public List secondList;

   public ListAllPrintersContinuation(PrinterBridge owner, Continuation completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      try {
      this.result = result;
      // flag the state as resumed from a suspension
      this.label |= Integer.MIN_VALUE;
      return this.owner.listAllPrinters(this);
      } catch (Throwable undeclared$) {
         throw rethrow$(undeclared$);
      }
   }

   private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
