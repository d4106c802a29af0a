/*
 * Declares a public class with no fields, constructors or methods.
 */
package nl.nordano.coin.opensocial.util;

public class OpenSocialUtil {
}
