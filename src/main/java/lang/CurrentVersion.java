package lang;

final class CurrentVersion {

    public static final CurrentVersion INSTANCE = new CurrentVersion();

    private CurrentVersion() {
    }

    public static final Version get() {
        // Each call builds a new instance. Version.CURRENT keeps the one made during class
        // initialization.
        return new Version(1, 8, 22);
    }
}
