/*
 * Orders strings with the Chinese-locale Collator and breaks collator ties with plain String
 * order.
 */
package kd.fi.er.business.travelmatch.buildtrip;

import java.io.Serializable;
import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * 按中文习惯（拼音顺序）比较姓名，拼音相同时再按字符比较，保证不同姓名不会相等。
 */
public class ChineseNameComparator implements Comparator<String>, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public int compare(String a, String b) {
        int c = Collator.getInstance(Locale.CHINA).compare(a, b);
        // The collator can treat distinct strings as equal. Falling back to compareTo keeps them
        // apart, so sorted sets and maps don't drop one of them.
        return c != 0 ? c : a.compareTo(b);
    }
}
