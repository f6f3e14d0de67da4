/*
 * Adds a bias to a string's hash and scales it; a null value throws NullPointerException.
 */
package app.hash;

public final class StringHasher {
    public static int combineStringHash(
            final String value,
            final int bias,
            final int multiplier
    ) {
        return (value.hashCode() + bias) * multiplier;
    }
}
