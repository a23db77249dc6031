/* Stand-in for the host platform: the layout root of a basedata form. */
package kd.bos.metadata.form;

public class BasedataFormAp extends BillFormAp {
}
