/*
 * One recognized invoice in the recognition responses. InvoiceRecognizeResponse and
 * UploadRecognizeResponse hold a list of these next to the attachment results.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;

/**
 * 发票识别结果数据传输对象
 */
public class InvoiceResultDTO implements Serializable {

    private static final long serialVersionUID = 1L;
}
