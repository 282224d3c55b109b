package app.sync;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Holds the state of a suspended PrinterBridge.printHtml call, including the texts and numbers it
 * keeps; resuming re-enters that method with this object.
 */
public final class PrintHtmlContinuation extends ContinuationImpl {
   public JSONObject json;
   public String firstText;
   public String secondText;
   public double firstNumber;
   public double secondNumber;
   public double thirdNumber;
   public double fourthNumber;
   public double fifthNumber;
   public Object result;
   public int label;
   public final PrinterBridge owner;

   public PrintHtmlContinuation(PrinterBridge owner, Continuation completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      try {
      this.result = result;
      // flag the state as resumed from a suspension
      this.label |= Integer.MIN_VALUE;
      return this.owner.printHtml(null, this);
      } catch (Throwable undeclared$) {
         throw rethrow$(undeclared$);
      }
   }

   private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
