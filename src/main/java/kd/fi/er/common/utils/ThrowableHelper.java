/*
 * Renders a throwable as the text printStackTrace would write, by printing into an in-memory
 * StringWriter. A null throwable yields an empty string instead of an exception.
 */
package kd.fi.er.common.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常的文字形式
 */
public final class ThrowableHelper {

    private ThrowableHelper() {
    }

    /**
     * 异常及其堆栈（含原因链）的文字
     */
    public static String toString(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        StringWriter text = new StringWriter();
        throwable.printStackTrace(new PrintWriter(text));
        return text.toString();
    }
}
