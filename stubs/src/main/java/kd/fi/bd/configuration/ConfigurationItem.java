/*
 * Stand-in for the finance base module's configuration item: a keyed setting read as a typed
 * value by its subclasses.
 */
package kd.fi.bd.configuration;

public abstract class ConfigurationItem<T> {
    protected final String key;

    protected ConfigurationItem(String key) {
        this.key = key;
    }

    public abstract int getInt();

    public abstract String getString();

    public abstract boolean getBoolean();
}
