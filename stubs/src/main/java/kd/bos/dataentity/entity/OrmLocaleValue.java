/*
 * Stand-in for the host platform: the multilingual value the data layer holds for a multilingual
 * text field (MuliLangTextProp); one language is used here.
 */
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    private static final long serialVersionUID = 1L;

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String value) {
        super(value);
    }
}
