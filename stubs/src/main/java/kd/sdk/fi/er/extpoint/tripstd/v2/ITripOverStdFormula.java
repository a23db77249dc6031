/*
 * Stand-in for the host platform's SDK: extension point that names the fields of a trip expense
 * detail row used by the over-standard check (the reimbursed amount and the control amount).
 */
package kd.sdk.fi.er.extpoint.tripstd.v2;

public interface ITripOverStdFormula {
    /** The field holding the amount checked against the standard. */
    String controlAmtKey();

    /** The field holding the reimbursed amount. */
    String amountKey();
}
