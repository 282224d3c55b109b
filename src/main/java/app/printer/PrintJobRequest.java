/*
 * Callback that fills a print job request: fixed user and job names and the document format, then,
 * after a group delimiter, the media and optional color mode and scaling from its fields.
 */
package app.printer;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class PrintJobRequest implements Function1 {
    public final String documentFormat;
    public final String media;
    public final boolean monochrome;
    public final String scaling;

    public PrintJobRequest(String documentFormat, String media, String scaling, boolean monochrome) {
        this.documentFormat = documentFormat;
        this.media = media;
        this.monochrome = monochrome;
        this.scaling = scaling;
    }

    @Override
    public final Object invoke(Object argument) {
        IppRequest request = (IppRequest) argument;
        Intrinsics.checkNotNullParameter(request, "request");
        request.addAttribute(66, "requesting-user-name", "Acme");
        request.addAttribute(66, "job-name", "Acme receipt");
        request.addAttribute(73, "document-format", this.documentFormat);
        // Byte 2 is below 16, so it opens a new attribute group, and the attributes after it
        // belong to that group.
        request.buffer.write(0x02);
        request.addAttribute(68, "media", this.media);
        // When monochrome is false, or scaling below is null, that attribute is left out of the
        // request.
        if (this.monochrome) {
            request.addAttribute(68, "print-color-mode", "monochrome");
        }
        String scaling = this.scaling;
        if (scaling != null) {
            request.addAttribute(68, "print-scaling", scaling);
        }
        return Unit.INSTANCE;
    }
}
