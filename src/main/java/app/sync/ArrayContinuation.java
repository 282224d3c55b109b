package app.sync;

import org.json.JSONArray;
import org.json.JSONException;

import app.coroutines.BaseContinuation;

/**
 * Holds the state of a suspended DataSource.listBluetoothPrinters call; resuming re-enters that
 * method with this object.
 */
public final class ArrayContinuation extends BaseContinuation {
   public JSONArray array;
   public Object result;
   public final DataSource owner;
   public int label;

   public ArrayContinuation(DataSource owner, BaseContinuation completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) throws JSONException {
      this.result = result;
      // flag the state as resumed from a suspension
      this.label |= Integer.MIN_VALUE;
      return this.owner.listBluetoothPrinters(this);
   }
}
