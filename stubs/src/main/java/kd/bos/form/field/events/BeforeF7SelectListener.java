/* Stand-in for the host platform: a listener called before a basedata field's selection list (F7) is shown. */
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
