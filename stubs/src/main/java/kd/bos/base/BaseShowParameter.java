/* Stand-in for the host platform: the parameters of a basedata form to be shown. */
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
