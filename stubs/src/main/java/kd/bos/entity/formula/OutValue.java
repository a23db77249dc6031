/* Stand-in for the host platform: a holder for a value set by a callee. */
package kd.bos.entity.formula;

public class OutValue<T> {
    private T value;

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
