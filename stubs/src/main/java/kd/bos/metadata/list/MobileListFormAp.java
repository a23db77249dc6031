/* Stand-in for the host platform: the layout root of a mobile list form. */
package kd.bos.metadata.list;

import kd.bos.metadata.form.FormAp;

public class MobileListFormAp extends FormAp {
}
