package app.sync;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

import app.coroutines.BaseContinuation;

/**
 * Holds the state of a suspended ChannelBridge.openDocument call; resuming re-enters that method
 * with this object as its continuation.
 */
public final class ProductSyncContinuation extends BaseContinuation {
   public Object result;
   public final ChannelBridge owner;
   public int label;
   public JSONObject json;

   public ProductSyncContinuation(ChannelBridge owner, BaseContinuation completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) throws UnsupportedEncodingException, JSONException {
      this.result = result;
      // flag the state as resumed from a suspension
      this.label |= Integer.MIN_VALUE;
      return this.owner.openDocument(null, null, null, null, null, this);
   }
}
