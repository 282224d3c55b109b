/*
 * Builds the attribute callback for a job status query: invoked on an IppRequest, it writes the
 * job id, the requesting user name and a request for only the job state attributes, then returns
 * Unit.
 */
package app.printer;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class GetJobAttributesRequest implements Function1 {
    public final int jobId;

    public GetJobAttributesRequest(int jobId) {
        this.jobId = jobId;
    }

    @Override
    public final Object invoke(Object argument) {
        IppRequest request = (IppRequest) argument;
        Intrinsics.checkNotNullParameter(request, "request");
        int id = this.jobId;
        // Four bytes, most significant first, so a jobId of 258 is written as 00 00 01 02.
        byte[] jobIdData = new byte[]{
                (byte) (id >> 24),
                (byte) (id >> 16),
                (byte) (id >> 8),
                (byte) id
        };
        request.writeAttribute(33, "job-id", jobIdData);
        request.addAttribute(66, "requesting-user-name", "Acme");
        request.addRequestedAttributes(CollectionsKt.listOf(new String[]{"job-state", "job-state-reasons"}));
        return Unit.INSTANCE;
    }
}
