/*
 * Runs as a coroutine body that starts an activity from the ChannelBridge's application with the
 * stored intent. invoke builds a fresh copy through create with the given completion and runs it
 * at once with Unit. invokeSuspend first rethrows a failed prior result, then calls startActivity
 * and returns Unit. kind is carried into every copy, but all three kinds take the same steps.
 */
package app.sync;

import android.content.Intent;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class StartActivityContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
   public final int kind;
   public final Intent intent;
   public final ChannelBridge bridge;

   /**
    * super(2, ...) declares an arity of two, matching the scope and completion that invoke
    * receives.
    */
   public StartActivityContinuation(ChannelBridge bridge, Intent intent, Continuation completion, int kind) {
      super(2, completion);
      this.kind = kind;
      this.bridge = bridge;
      this.intent = intent;
   }

   @Override
   public final Object invoke(Object scope, Object completion) {
      switch (this.kind) {
         case 0:
            return (
                  (StartActivityContinuation)this.create((CoroutineScope)scope, (Continuation)completion)
               )
               .invokeSuspend(Unit.INSTANCE);
         case 1:
            return (
                  (StartActivityContinuation)this.create((CoroutineScope)scope, (Continuation)completion)
               )
               .invokeSuspend(Unit.INSTANCE);
         default:
            return (
                  (StartActivityContinuation)this.create((CoroutineScope)scope, (Continuation)completion)
               )
               .invokeSuspend(Unit.INSTANCE);
      }
   }

   @Override
   public final Continuation create(Object value, Continuation completion) {
      switch (this.kind) {
         case 0:
            return new StartActivityContinuation(this.bridge, this.intent, completion, 0);
         case 1:
            return new StartActivityContinuation(this.bridge, this.intent, completion, 1);
         default:
            return new StartActivityContinuation(this.bridge, this.intent, completion, 2);
      }
   }

   @Override
   public final Object invokeSuspend(Object result) {
      Unit unit = Unit.INSTANCE;
      switch (this.kind) {
         case 0:
            // throwOnFailure turns a failed result passed in on resume into a thrown exception
            // before any activity starts.
            ResultKt.throwOnFailure(result);
            this.bridge.application.startActivity(this.intent);
            return unit;
         case 1:
            ResultKt.throwOnFailure(result);
            this.bridge.application.startActivity(this.intent);
            return unit;
         default:
            ResultKt.throwOnFailure(result);
            this.bridge.application.startActivity(this.intent);
            return unit;
      }
   }
}
