package lang;

final class CurrentVersion {

    public static final CurrentVersion INSTANCE = new CurrentVersion();

    private CurrentVersion() {
    }

    public static final StateHolder get() {
        // Each call builds a new instance. StateHolder.CURRENT keeps the one made during class
        // initialization.
        return new StateHolder(1, 8, 22);
    }
}
