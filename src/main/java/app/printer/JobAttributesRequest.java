package app.printer;

import kotlin.jvm.functions.Function1;

/** PrintJobSender's name for {@link GetJobAttributesRequest}: asks for the state of one job. */
public final class JobAttributesRequest implements Function1 {
    public final GetJobAttributesRequest request;

    public JobAttributesRequest(int jobId) {
        this.request = new GetJobAttributesRequest(jobId);
    }

    @Override
    public final Object invoke(Object obj) {
        return this.request.invoke(obj);
    }
}
