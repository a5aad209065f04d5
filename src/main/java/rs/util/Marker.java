/*
 * Declares a class with no fields, methods or supertype beyond Object.
 */
package rs.util;

public class Marker {
}
