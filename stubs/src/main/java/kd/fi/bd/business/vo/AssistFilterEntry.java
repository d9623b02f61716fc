/*
 * Stand-in for the finance base module's assist filter entry: a flex dimension and the assist
 * values wanted for it (empty = any); the property its callers hand in is not needed here.
 */
package kd.fi.bd.business.vo;

import java.util.Set;

import kd.bos.entity.flex.FlexProperty;

public class AssistFilterEntry {
    private final String flex;
    private final Set<Object> values;

    public AssistFilterEntry(String flex, Set<Object> values, FlexProperty property) {
        this.flex = flex;
        this.values = values;
    }

    public String getFlex() {
        return flex;
    }

    public Set<Object> getValues() {
        return values;
    }
}
