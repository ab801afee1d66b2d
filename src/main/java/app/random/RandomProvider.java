/*
 * Returns the calling thread's ThreadLocalRandom as the Random, so each thread uses its own
 * generator instead of a new instance per call.
 */
package app.random;

import app.platform.PlatformRandomBase;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class RandomProvider extends PlatformRandomBase {

    @Override
    public Random createRandom() {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        return random;
    }
}
