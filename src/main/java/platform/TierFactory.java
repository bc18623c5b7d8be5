package platform;

import java.util.concurrent.ThreadLocalRandom;

import app.model.Tier;

/**
 * Platform implementations used by the runtime fragments: suppressed exceptions and the tier that
 * Tier.Default delegates to.
 */
public class TierFactory {
    public static final TierFactory INSTANCE = new TierFactory();

    public void addSuppressed(Throwable receiver, Throwable exception) {
        receiver.addSuppressed(exception);
    }

    /**
     * A tier of its own, never Tier.Default, since Default asks this one for its level.
     */
    public Tier createTier() {
        return new Tier() {
            @Override
            public int getLevel() {
                return ThreadLocalRandom.current().nextInt();
            }
        };
    }
}
