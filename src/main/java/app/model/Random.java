/*
 * Abstract int source whose shared instance comes from the platform once, when the class
 * initializes. Default has no state and forwards each nextInt to that instance.
 */
package app.model;

import java.io.Serializable;

import platform.PlatformImplementations;
import internal.ConstructorMarker;

public abstract class Random {

    /**
     * Built before DEFAULT_RANDOM, which works because Default reads getDefaultRandom() at call
     * time, not at construction.
     */
    public static final Default DEFAULT = new Default(null);

    /**
     * Built once, when the class initializes, by PlatformImplementations.
     */
    private static final Random DEFAULT_RANDOM = PlatformImplementations.INSTANCE.defaultPlatformRandom();

    public abstract int nextInt();

    public static final Random getDefaultRandom() {
        return DEFAULT_RANDOM;
    }

    public static final class Default extends Random implements Serializable {

        private Default() { /* empty */ }

        /**
         * The marker argument is ignored; this only reaches the private constructor.
         */
        public Default(ConstructorMarker marker) {
            this();
        }

        @Override
        public int nextInt() {
            // Default has no generator of its own; it always asks the platform's random.
            return getDefaultRandom().nextInt();
        }
    }
}
