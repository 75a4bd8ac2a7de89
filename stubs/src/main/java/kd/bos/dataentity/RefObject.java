// Stand-in for the platform's kd.bos.dataentity.RefObject: an out-parameter holding one value.
package kd.bos.dataentity;

public class RefObject<T> {
    private T value;

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
