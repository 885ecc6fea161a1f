package core.common;

/** Premium benefits held by this run of the app; the referral grants one-time premium. */
public class PremiumStore {
    public static final PremiumStore instance = new PremiumStore();

    public volatile boolean oneTimePremium = false;
}
