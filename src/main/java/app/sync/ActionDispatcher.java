package app.sync;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import app.functions.Function32;
import app.internal.ContinuationBase;
import app.internal.Intrinsics;

/**
 * Callable reference that passes three strings and a JSON object to an OutboxStore method chosen
 * by kind.
 */
public final class ActionDispatcher extends ContinuationBase implements Function32 {
   /**
    * Kinds 0 and 4 save a category, 1 applies a modifier, 2 and 5 a nationality, 3 a unit and 6 an
    * option.
    */
   public final int kind;

   /**
    * The arguments before kind describe the reference to the base class; kind alone picks the
    * target method.
    */
   public ActionDispatcher(int arity, Object receiver, Class ownerClass, String name, String signature, int flags, int extraFlags, int kind) {
      super(arity, receiver, ownerClass, name, signature, flags, extraFlags);
      this.kind = kind;
   }

   @Override
   public final void invoke(Object first, Object second, Object third, JSONObject json) throws IOException, JSONException {
      // Only the third argument is null-checked; the first two and json pass through unchecked. A
      // non-String argument throws ClassCastException.
      switch (this.kind) {
         case 0: {
            String firstArg = (String)first;
            String secondArg = (String)second;
            String thirdArg = (String)third;
            // Throws with the parameter name p2 when the third argument is null.
            Intrinsics.checkParameterNotNull(thirdArg, "p2");
            ((OutboxStore)this.owner).saveCategory(firstArg, secondArg, thirdArg, json);
            return;
         }
         case 1: {
            String firstArg = (String)first;
            String secondArg = (String)second;
            String thirdArg = (String)third;
            Intrinsics.checkParameterNotNull(thirdArg, "p2");
            ((OutboxStore)this.owner).applyModifier2(firstArg, secondArg, thirdArg, json);
            return;
         }
         case 2: {
            String firstArg = (String)first;
            String secondArg = (String)second;
            String thirdArg = (String)third;
            Intrinsics.checkParameterNotNull(thirdArg, "p2");
            ((OutboxStore)this.owner).applyNationality2(firstArg, secondArg, thirdArg, json);
            return;
         }
         case 3: {
            String firstArg = (String)first;
            String secondArg = (String)second;
            String thirdArg = (String)third;
            Intrinsics.checkParameterNotNull(thirdArg, "p2");
            ((OutboxStore)this.owner).applyUnit2(firstArg, secondArg, thirdArg, json);
            return;
         }
         case 4: {
            String firstArg = (String)first;
            String secondArg = (String)second;
            String thirdArg = (String)third;
            Intrinsics.checkParameterNotNull(thirdArg, "p2");
            ((OutboxStore)this.owner).saveCategory(firstArg, secondArg, thirdArg, json);
            return;
         }
         case 5: {
            String firstArg = (String)first;
            String secondArg = (String)second;
            String thirdArg = (String)third;
            Intrinsics.checkParameterNotNull(thirdArg, "p2");
            ((OutboxStore)this.owner).applyNationality2(firstArg, secondArg, thirdArg, json);
            return;
         }
         case 6: {
            String firstArg = (String)first;
            String secondArg = (String)second;
            String thirdArg = (String)third;
            Intrinsics.checkParameterNotNull(thirdArg, "p2");
            ((OutboxStore)this.owner).applyOption2(firstArg, secondArg, thirdArg, json);
            return;
         }
         // Any kind outside 0 to 6, negative or above, lands here and applies a unit.
         default: {
            String firstArg = (String)first;
            String secondArg = (String)second;
            String thirdArg = (String)third;
            Intrinsics.checkParameterNotNull(thirdArg, "p2");
            ((OutboxStore)this.owner).applyUnit2(firstArg, secondArg, thirdArg, json);
         }
      }
   }
}
