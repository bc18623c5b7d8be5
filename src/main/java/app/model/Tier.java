package app.model;

import java.io.Serializable;

import platform.TierFactory;
import internal.ConstructorMarker;

public abstract class Tier {

    public static final Default DEFAULT = new Default(null);

    /**
     * Built once, when the class initializes, by TierFactory.
     */
    private static final Tier CURRENT = TierFactory.INSTANCE.createTier();

    public abstract int getLevel();

    public static final Tier getCurrent() {
        return CURRENT;
    }

    public static final class Default extends Tier implements Serializable {

        private Default() { /* empty */ }

        public Default(ConstructorMarker marker) {
            this();
        }

        @Override
        public int getLevel() {
            // Default has no level of its own; it always reports the current tier's level.
            return getCurrent().getLevel();
        }
    }
}
