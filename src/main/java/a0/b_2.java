package a0;

/**
 * A holder of one optional value: empty from a(), holding a value from b(value). c() returns the
 * value, d() tells whether there is one.
 */
public final class b_2<T> {
    private final T value;

    private b_2(T value) {
        this.value = value;
    }

    /**
     * The empty holder.
     */
    public static <T> b_2<T> a() {
        return new b_2<>(null);
    }

    /**
     * A holder of the given value.
     */
    public static <T> b_2<T> b(T value) {
        return new b_2<>(value);
    }

    /**
     * The value, null when the holder is empty.
     */
    public T c() {
        return value;
    }

    /**
     * Whether a value is present.
     */
    public boolean d() {
        return value != null;
    }
}
