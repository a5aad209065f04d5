package rs.value;

/**
 * 型を問わない値保持のためのマーカーインターフェース。
 */
public interface Value { }
