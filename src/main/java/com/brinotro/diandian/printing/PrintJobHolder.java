package com.brinotro.diandian.printing;

import com.brinotro.diandian.entity.ContactInfo;

public final class PrintJobHolder {
    public LocalMisc printJob;
    public ContactInfo printer;

    public PrintJobHolder(LocalMisc printJob) {
        this.printJob = printJob;
        this.printer  = ContactInfo.parse(printJob.dataJson);
    }

    public PrintJobHolder(String recordId, String title, String content, ContactInfo printer) {
        // The printer travels inside the job as JSON in dataJson, which lets the other constructor
        // parse it back.
        String json = printer.toJson();
        this.printJob = new LocalMisc(recordId, json, 3, 0, title, content, printer.phone);
        this.printer  = printer;
    }
}
