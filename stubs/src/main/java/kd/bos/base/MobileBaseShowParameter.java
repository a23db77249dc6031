/* Stand-in for the host platform: the parameters of a basedata form shown on the mobile client. */
package kd.bos.base;

import kd.bos.bill.MobileBillShowParameter;

public class MobileBaseShowParameter extends MobileBillShowParameter {
}
