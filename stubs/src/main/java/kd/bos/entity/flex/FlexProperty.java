/*
 * Stand-in for the host platform's flex (assist dimension) property: its field and the entity its
 * values come from.
 */
package kd.bos.entity.flex;

public class FlexProperty {
    private final String flexField;
    private final String valueSource;

    public FlexProperty(String flexField, String valueSource) {
        this.flexField = flexField;
        this.valueSource = valueSource;
    }

    public String getFlexField() {
        return flexField;
    }

    public String getValueSource() {
        return valueSource;
    }
}
