/* Stand-in for the host platform: the parameters of a bill form shown on the mobile client. */
package kd.bos.bill;

public class MobileBillShowParameter extends BillShowParameter {
}
