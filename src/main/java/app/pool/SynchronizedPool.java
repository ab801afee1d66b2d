/*
 * Makes the inherited acquire and release mutually exclusive by running each one while holding a
 * single private lock, so threads sharing the pool take turns.
 */
package app.pool;

public class SynchronizedPool extends SimplePool {

    private final Object lock = new Object();

    public SynchronizedPool(int maxPoolSize) {
        super(maxPoolSize);
    }

    @Override
    public boolean release(Object instance) {
        synchronized (lock) {
            return super.release(instance);
        }
    }

    @Override
    public Object acquire() {
        synchronized (lock) {
            return super.acquire();
        }
    }
}
