/*
 * Immutable holder of a single boolean flag, read back through isEnabled.
 */
package rs.value;

/**
 * ブーリアン値保持クラス。
 */
public class BooleanValue implements Value {

    private boolean enabled;

    public BooleanValue(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

}
