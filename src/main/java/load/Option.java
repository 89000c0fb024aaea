package load;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.security.MessageDigest;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.util.Preconditions;

/**
 * Named option whose identity is only its key. Two Options with the same key are equal whatever
 * their defaults or updaters.
 */
public final class Option<T> {
    // Updater that adds nothing to the digest
    private static final Updater<Object> EMPTY_UPDATER = new Updater<Object>() {
        @Override
        public void update(@NonNull byte[] keyBytes, @NonNull Object value, @NonNull MessageDigest messageDigest) {
        }
    };
    private final T defaultValue;
    private final String key;
    private final Updater<T> updater;
    /**
     * Cached encoded key. Volatile so a filled cache is seen by other threads; a race only encodes
     * the key twice into equal bytes.
     */
    private volatile byte[] keyBytes;

    private Option(@NonNull String str, @Nullable T t, @NonNull Updater<T> updater) {
        // Key must be non-empty, since equals, hashCode and the digest all rest on it.
        this.key = Preconditions.checkNotEmpty(str);
        this.defaultValue = t;
        this.updater = Preconditions.checkNotNull(updater);
    }

    @NonNull
    public static <T> Option<T> of(@NonNull String str, @Nullable T t, @NonNull Updater<T> updater) {
        return new Option<>(str, t, updater);
    }

    @NonNull
    @SuppressWarnings("unchecked")
    private static <T> Updater<T> emptyUpdater() {
        return (Updater<T>) EMPTY_UPDATER;
    }

    @NonNull
    private byte[] keyBytes() {
        if (this.keyBytes == null) {
            this.keyBytes = this.key.getBytes(Key.CHARSET);
        }
        return this.keyBytes;
    }

    @NonNull
    public static <T> Option<T> withNullDefault(@NonNull String str) {
        // No default and an updater that adds nothing, so values of this option never change a
        // digest.
        return new Option<>(str, null, emptyUpdater());
    }

    @NonNull
    public static <T> Option<T> withDefault(@NonNull String str, @NonNull T t) {
        return new Option<>(str, t, emptyUpdater());
    }

    @Nullable
    public T getDefaultValue() {
        return this.defaultValue;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Option) {
            return this.key.equals(((Option) obj).key);
        }
        return false;
    }

    /**
     * The updater receives the key bytes along with the value. Options made by withDefault or
     * withNullDefault leave the digest unchanged.
     */
    public void update(@NonNull T t, @NonNull MessageDigest messageDigest) {
        this.updater.update(keyBytes(), t, messageDigest);
    }

    @Override
    public int hashCode() {
        return this.key.hashCode();
    }

    @Override
    public String toString() {
        return "Option{key='" + this.key + '\'' + '}';
    }

    public interface Updater<T> {
        void update(@NonNull byte[] keyBytes, @NonNull T value, @NonNull MessageDigest messageDigest);
    }
}
