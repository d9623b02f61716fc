/*
 * Stand-in for the host platform's multi-language text; the stand-in keeps one language.
 */
package kd.bos.dataentity.entity;

public class ILocaleString {
    private final String value;

    public ILocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
