package app.sync;

import java.util.List;

import org.json.JSONException;

import app.coroutines.BaseContinuation;

/**
 * Holds the state of a suspended DataSource.listAllPrinters call; resuming re-enters that method
 * with this object.
 */
public final class ListContinuation extends BaseContinuation {
   public final DataSource owner;
   public Object result;
   public int label;
   public List firstList;
   public List secondList;

   public ListContinuation(DataSource owner, BaseContinuation completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) throws JSONException {
      this.result = result;
      // flag the state as resumed from a suspension
      this.label |= Integer.MIN_VALUE;
      return this.owner.listAllPrinters(this);
   }
}
