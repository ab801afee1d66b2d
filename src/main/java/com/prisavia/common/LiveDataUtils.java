/*
 * Delivers exactly one change from a LiveData to an observer and then unregisters, either with no
 * lifecycle or tied to one.
 */
package com.prisavia.common;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

public abstract class LiveDataUtils {

    public static void observeOnce(final LiveData liveData, final Observer observer) {
        liveData.observeForever(new Observer<Object>() {
            @Override
            public void onChanged(Object o) {
                // Removed before forwarding, so a value set by the callback itself is not
                // delivered again.
                liveData.removeObserver(this);
                observer.onChanged(o);
            }
        });
    }

    /**
     * Delivery waits for the owner to be active; if it is destroyed first, LiveData drops the
     * observer and no value arrives.
     */
    public static void observeOnceWithOwner(final LiveData liveData, final LifecycleOwner lifecycleOwner, final Observer observer) {
            liveData.observe(lifecycleOwner, new Observer<Object>() {
                @Override
                public void onChanged(Object o) {
                    liveData.removeObserver(this);
                    observer.onChanged(o);
                }
            });
    }
}
