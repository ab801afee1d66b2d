/*
 * Wraps Kotlin's SetBuilder. newBuilder makes a mutable set, toSet finishes it, and singletonSet
 * returns a one-element set.
 */
package collections;

import java.util.Collections;
import java.util.Set;

import kotlin.collections.builders.SetBuilder;
import kotlin.jvm.internal.Intrinsics;

abstract class SetHelpers {

    /**
     * The cast means only sets from newBuilder are accepted, and any other Set throws
     * ClassCastException.
     */
    public static Set toSet(Set builder) {
        Intrinsics.checkNotNullParameter(builder, "builder");
        return ((SetBuilder) builder).build();
    }

    public static Set newBuilder() {
        return new SetBuilder();
    }

    public static Set singletonSet(Object element) {
        Set<Object> singleton = Collections.singleton(element);
        Intrinsics.checkNotNullExpressionValue(singleton, "singleton(...)");
        return singleton;
    }
}
