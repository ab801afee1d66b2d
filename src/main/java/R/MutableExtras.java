/*
 * Holds view-model extras that can be changed after creation: the constructors copy another
 * ViewModelExtras' entries, and set writes into the inherited map that get reads.
 */
package R;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class MutableExtras extends ViewModelExtras {

    public MutableExtras() {
        this(ViewModelExtras.EmptyExtras.INSTANCE);
    }

    public MutableExtras(ViewModelExtras initialExtras) {
        super();
        getValues().putAll(initialExtras.getValues());
    }

    @Override
    @Nullable
    public <T> T get(@NonNull Key key) {
        //noinspection unchecked
        return (T) getValues().get(key);
    }

    public final <T> void set(@NonNull Key key, @Nullable T value) {
        getValues().put(key, value);
    }

}
