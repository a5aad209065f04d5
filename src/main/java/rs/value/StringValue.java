/*
 * Immutable holder of one string, returned unchanged by getValue.
 */
package rs.value;

/**
 * 文字列保持クラス。
 */
public class StringValue implements Value {

    private String value;

    public StringValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
