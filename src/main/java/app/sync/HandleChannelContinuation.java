/*
 * Holds the suspended state (label and resumed result) of ChannelBridge.handleChannel, and on
 * resumption re-enters that method with null arguments and itself so it can continue from the
 * stored label.
 */
package app.sync;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class HandleChannelContinuation extends ContinuationImpl {
    public int label;
    public Object result;
    public final app.sync.ChannelBridge owner;

    public HandleChannelContinuation(app.sync.ChannelBridge bridge, Continuation continuation) {
        super(continuation);
        owner = bridge;
    }

    @Override
    public final Object invokeSuspend(Object value) {
        result = value;
        // Marks the call as resumed for handleChannel.
        label |= Integer.MIN_VALUE;
        return owner.handleChannel(null, null, this);
    }
}
