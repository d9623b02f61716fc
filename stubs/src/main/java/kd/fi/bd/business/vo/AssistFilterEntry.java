/*
 * Stand-in for the finance base module's assist filter entry: a flex dimension, the assist values
 * wanted for it (empty = any) and its property.
 */
package kd.fi.bd.business.vo;

import java.util.Set;

import kd.bos.entity.flex.FlexProperty;

public class AssistFilterEntry {
    private final String flex;
    private final Set<Object> values;
    private final FlexProperty property;

    public AssistFilterEntry(String flex, Set<Object> values, FlexProperty property) {
        this.flex = flex;
        this.values = values;
        this.property = property;
    }

    public String getFlex() {
        return flex;
    }

    public Set<Object> getValues() {
        return values;
    }

    public FlexProperty getProperty() {
        return property;
    }
}
