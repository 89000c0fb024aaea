package a0;

/**
 * A holder of one optional value: empty from a(), holding a value from b(value). c() returns the
 * value, d() tells whether there is one.
 */
public final class b_2<T> {
    private static final b_2<?> EMPTY = new b_2<>(null);

    private final T value;

    private b_2(T value) {
        this.value = value;
    }

    /**
     * The empty holder.
     */
    @SuppressWarnings("unchecked")
    public static <T> b_2<T> a() {
        return (b_2<T>) EMPTY;
    }

    /**
     * A holder of the given value, which must not be null.
     */
    public static <T> b_2<T> b(T value) {
        if (value == null) throw new NullPointerException("value");
        return new b_2<>(value);
    }

    /**
     * The value; throws when the holder is empty.
     */
    public T c() {
        if (value == null) throw new java.util.NoSuchElementException("No value present");
        return value;
    }

    /**
     * Whether a value is present.
     */
    public boolean d() {
        return value != null;
    }
}
