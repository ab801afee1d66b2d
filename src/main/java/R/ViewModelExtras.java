/*
 * Base type for key-value extras kept in an insertion-ordered map; subclasses decide how get reads
 * it, and EmptyExtras answers null for every key.
 */
package R;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class ViewModelExtras {
    private final Map<Key, Object> values = new LinkedHashMap<>();

    @Nullable
    public abstract <T> T get(@NonNull Key key);

    @NonNull
    public final Map<Key, Object> getValues() {
        // Returns the live map rather than a copy, so MutableExtras writes through it.
        return values;
    }

    public interface Key { }

    public static final class EmptyExtras extends ViewModelExtras {
        public static final EmptyExtras INSTANCE = new EmptyExtras();

        private EmptyExtras() { }

        @Nullable
        @Override
        public <T> T get(@NonNull Key key) {
            return null;
        }

    }

}
