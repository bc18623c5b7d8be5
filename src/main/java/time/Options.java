package time;

/**
 * Options handed to app.factory.Store; StoreFactory passes two of them in a fixed order.
 */
public interface Options {
}
