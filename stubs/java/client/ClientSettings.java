// Stand-in for Play services' ClientSettings (client.ClientSettings): who a service client connects for.
package client;

public final class ClientSettings {
    private final String packageName;

    public ClientSettings(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }
}
