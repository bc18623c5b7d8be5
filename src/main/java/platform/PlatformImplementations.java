/*
 * Routes two runtime hooks to the Java platform: addSuppressed attaches one throwable to another's
 * suppressed list, and defaultPlatformRandom builds a fresh Random whose only override, nextInt,
 * draws from ThreadLocalRandom.
 */
package platform;

import java.util.concurrent.ThreadLocalRandom;

import app.model.Random;

/**
 * Platform implementations used by the runtime fragments: suppressed exceptions and the random that
 * Random.Default delegates to.
 */
public class PlatformImplementations {
    public static final PlatformImplementations INSTANCE = new PlatformImplementations();

    public void addSuppressed(Throwable receiver, Throwable exception) {
        receiver.addSuppressed(exception);
    }

    /**
     * A random of its own, never Random.Default, since Default asks this one for its numbers.
     */
    public Random defaultPlatformRandom() {
        return new Random() {
            @Override
            public int nextInt() {
                // current() is looked up on every call, so each calling thread draws from its own
                // generator even when the returned object is shared.
                return ThreadLocalRandom.current().nextInt();
            }
        };
    }
}
