package rs.util;

public class ConfigKeys {
  public static final String PORT = "port";
}
