/*
 * Adapts a four-argument Kotlin function reference onto the methods of an OutboxStore. The
 * receiver passed at construction is kept as owner, and kind picks which OutboxStore method each
 * call forwards to. The generic Function4 invoke casts its fourth argument to JSONObject,
 * delegates to the typed invoke and returns Unit. The typed invoke casts the first three arguments
 * to String and requires the third to be non-null before calling the chosen method.
 */
package app.sync;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

public class ActionDispatcher extends FunctionReferenceImpl implements Function4 {
   /**
    * Selects the target: 0 and 4 call saveCategory, 1 applyModifier, 2 and 5 applyNationality, 6
    * applyOption, and 3 or any other value applyUnit.
    */
   public final int kind;

   /** The bound OutboxStore the kinds call: the reference's receiver. */
   public final Object owner;

   /**
    * The receiver goes both to FunctionReferenceImpl and to owner, so the switch can cast it and
    * call OutboxStore directly.
    */
   public ActionDispatcher(int arity, Object receiver, Class ownerClass, String name, String signature, int flags, int extraFlags, int kind) {
      super(arity, receiver, ownerClass, name, signature, flags);
      this.kind = kind;
      this.owner = receiver;
   }

   @Override
   public final Object invoke(Object first, Object second, Object third, Object json) {
      try {
         invoke(first, second, third, (JSONObject)json);
         return Unit.INSTANCE;
      } catch (Throwable undeclared$) {
         // An IOException or JSONException from the typed call leaves this method unchanged,
         // without being wrapped, even though its signature declares no checked exceptions.
         throw rethrow$(undeclared$);
      }
   }

   /**
    * The unchecked cast to T makes the throw count as unchecked. The method never returns; its
    * RuntimeException return type only lets callers write throw rethrow$(...).
    */
   private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
      throw (T) thrown;
   }

   public final void invoke(Object first, Object second, Object third, JSONObject json) throws IOException, JSONException {
      switch (this.kind) {
         case 0: {
            String firstArg = (String)first;
            String secondArg = (String)second;
            String thirdArg = (String)third;
            // Only the third argument is null-checked, so a null there fails before any
            // OutboxStore call, while null first and second arguments pass through. A non-String
            // argument fails the cast with ClassCastException.
            Intrinsics.checkNotNullParameter(thirdArg, "p2");
            ((OutboxStore)this.owner).saveCategory(firstArg, secondArg, thirdArg, json);
            return;
         }
         case 1: {
            String firstArg = (String)first;
            String secondArg = (String)second;
            String thirdArg = (String)third;
            Intrinsics.checkNotNullParameter(thirdArg, "p2");
            ((OutboxStore)this.owner).applyModifier(firstArg, secondArg, thirdArg, json);
            return;
         }
         case 2: {
            String firstArg = (String)first;
            String secondArg = (String)second;
            String thirdArg = (String)third;
            Intrinsics.checkNotNullParameter(thirdArg, "p2");
            ((OutboxStore)this.owner).applyNationality(firstArg, secondArg, thirdArg, json);
            return;
         }
         case 3: {
            String firstArg = (String)first;
            String secondArg = (String)second;
            String thirdArg = (String)third;
            Intrinsics.checkNotNullParameter(thirdArg, "p2");
            ((OutboxStore)this.owner).applyUnit(firstArg, secondArg, thirdArg, json);
            return;
         }
         case 4: {
            String firstArg = (String)first;
            String secondArg = (String)second;
            String thirdArg = (String)third;
            Intrinsics.checkNotNullParameter(thirdArg, "p2");
            ((OutboxStore)this.owner).saveCategory(firstArg, secondArg, thirdArg, json);
            return;
         }
         case 5: {
            String firstArg = (String)first;
            String secondArg = (String)second;
            String thirdArg = (String)third;
            Intrinsics.checkNotNullParameter(thirdArg, "p2");
            ((OutboxStore)this.owner).applyNationality(firstArg, secondArg, thirdArg, json);
            return;
         }
         case 6: {
            String firstArg = (String)first;
            String secondArg = (String)second;
            String thirdArg = (String)third;
            Intrinsics.checkNotNullParameter(thirdArg, "p2");
            ((OutboxStore)this.owner).applyOption(firstArg, secondArg, thirdArg, json);
            return;
         }
         default: {
            String firstArg = (String)first;
            String secondArg = (String)second;
            String thirdArg = (String)third;
            Intrinsics.checkNotNullParameter(thirdArg, "p2");
            ((OutboxStore)this.owner).applyUnit(firstArg, secondArg, thirdArg, json);
         }
      }
   }
}
