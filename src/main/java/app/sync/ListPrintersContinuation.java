package app.sync;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * State of a suspended PrinterBridge.listPrinters call; resuming re-enters that method with this
 * object.
 */
public final class ListPrintersContinuation extends ContinuationImpl {
   public final PrinterBridge owner;
   public Object result;
   public int label;
   public String text;

   public ListPrintersContinuation(PrinterBridge owner, Continuation completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // flag the state as resumed from a suspension
      this.label |= Integer.MIN_VALUE;
      return this.owner.listPrinters(null, null, this);
   }
}
