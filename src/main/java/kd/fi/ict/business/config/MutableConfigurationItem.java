/*
 * Reads a configuration value by key from BillParamUtil under the fixed ICT code, passing a
 * default taken from a supplier that is called on every read, so the default can be fixed or
 * computed anew each time.
 */
package kd.fi.ict.business.config;

import java.util.function.Supplier;

import kd.fi.bd.configuration.ConfigurationItem;
import kd.fi.bd.util.BillParamUtil;

public class MutableConfigurationItem<T> extends ConfigurationItem<T> {
    private final Supplier<T> defaultValueSupplier;
    static final String ICT = "0Z3C0V97O7VT";

    public MutableConfigurationItem(String key, T defaultValue){
        super(key);
        // Wraps the fixed default in a lambda so both constructors feed the same supplier field.
        this.defaultValueSupplier = () -> defaultValue;
    }

    public MutableConfigurationItem(String key, Supplier<T> defaultValueSupplier) {
        super(key);
        this.defaultValueSupplier = defaultValueSupplier;
    }

    @Override
    public int getInt() {
        // The supplier's value is cast to the getter's type, so it must match: calling getLong on
        // an item whose default is an Integer throws ClassCastException.
        return BillParamUtil.getIntegerValue(ICT, key, (Integer) defaultValueSupplier.get());
    }

    public long getLong() {
        return BillParamUtil.getLongValue(ICT, key, (Long) defaultValueSupplier.get());
    }

    @Override
    public String getString() {
        return BillParamUtil.getStringValue(ICT, key, (String) defaultValueSupplier.get());
    }

    @Override
    public boolean getBoolean() {
        return BillParamUtil.getBooleanValue(ICT, key, (Boolean) defaultValueSupplier.get());
    }
}
