/*
 * One trip row of a travel reimbursement bill. TripReimburseBillVO holds these, in entry order,
 * as its tripEntries.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;

/**
 * 差旅报销单行程行数据。
 */
public class TripReimburseTripEntryVO implements Serializable {

    private static final long serialVersionUID = 1L;
}
