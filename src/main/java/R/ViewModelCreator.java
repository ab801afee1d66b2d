package R;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.reflect.KClass;

public abstract class ViewModelCreator {
    /**
     * The Class-based overloads return the erased type, so their results are cast unchecked.
     */
    @SuppressWarnings("unchecked")
    @NonNull
    public static <T extends ViewModel> T create(
            final ViewModelProvider.Factory factory,
            KClass<T> modelClass,
            final ViewModelExtras extras
    ) {
        // An AbstractMethodError means the factory's class does not implement that overload, so
        // each step tries the next signature down.
        T viewModel;
        try {
            // If AbstractMethodError is thrown, the factory lacks this overload: force fallback path
            viewModel = factory.create(modelClass, extras);

        } catch (AbstractMethodError ignored) {
            try {
                // Try the Class-based overload that takes extras
                viewModel = (T) factory.create(JvmClassMappingKt.getJavaClass(modelClass), extras);
            } catch (AbstractMethodError ignored2) {
                // Fall back to the overload without extras
                viewModel = (T) factory.create(JvmClassMappingKt.getJavaClass(modelClass));
            }
        }

        return viewModel;
    }

}
