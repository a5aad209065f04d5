/*
 * Shared string constants that name configuration keys for a port, a proxy host, port, user and
 * password, and other settings.
 */
package rs.util;

public class ConfigKeys {
  public static final String PORT = "port";
  public static final String PROXY_USER_KEY = "proxyUser";
  public static final String PPORT_KEY = "PPORT";
  public static final String GPORT_KEY = "GPORT";
  public static final String NIF_KEY = "userNif";
  public static final String PROXY_PORT_KEY = "proxyPort";
  public static final String PROXY_PASS_KEY = "proxyPass";
  public static final String PROXY_HOST_KEY = "proxyHost";
}
