/*
 * Immutable holder of one text string, returned unchanged by getText.
 */
package rs.value;

/**
 * テキスト保持クラス。
 */
public class TextValue implements Value {

    private String text;

    public TextValue(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

}
