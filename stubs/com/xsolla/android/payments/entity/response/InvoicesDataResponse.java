/*
 * Stand-in for the Xsolla Payments SDK's invoice status answer: the invoices of one purchase.
 */
package com.xsolla.android.payments.entity.response;

import java.util.List;

public class InvoicesDataResponse {
    public enum Status {
        DONE, ERROR, DENIED, LOST
    }

    public static class InvoiceData {
        private final long invoiceId;
        private final Status status;

        public InvoiceData(long invoiceId, Status status) {
            this.invoiceId = invoiceId;
            this.status = status;
        }

        public long getInvoiceId() {
            return invoiceId;
        }

        public Status getStatus() {
            return status;
        }

        @Override
        public String toString() {
            return "InvoiceData(invoiceId=" + invoiceId + ", status=" + status + ")";
        }
    }

    private final List<InvoiceData> invoicesData;

    public InvoicesDataResponse(List<InvoiceData> invoicesData) {
        this.invoicesData = invoicesData;
    }

    public List<InvoiceData> getInvoicesData() {
        return invoicesData;
    }

    @Override
    public String toString() {
        return "InvoicesDataResponse(invoicesData=" + invoicesData + ")";
    }
}
