package app.sync;

import app.coroutines.BaseContinuation;

/**
 * State of a suspended DataSource.listPrinters call; resuming re-enters that method with this
 * object.
 */
public final class StringContinuation extends BaseContinuation {
   public final DataSource owner;
   public Object result;
   public int label;
   public String text;

   public StringContinuation(DataSource owner, BaseContinuation completion) {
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
