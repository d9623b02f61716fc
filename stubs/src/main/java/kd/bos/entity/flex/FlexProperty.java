/*
 * Stand-in for the host platform's flex (assist dimension) property: the entity its values come
 * from.
 */
package kd.bos.entity.flex;

public class FlexProperty {
    private final String valueSource;

    public FlexProperty(String valueSource) {
        this.valueSource = valueSource;
    }

    public String getValueSource() {
        return valueSource;
    }
}
