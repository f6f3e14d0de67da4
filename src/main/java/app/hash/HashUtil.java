/*
 * Adds a bias to a long's hash and scales it; int overflow wraps silently.
 */
package app.hash;

public final class HashUtil {
    public static int combineLongHash(
            final long value,
            final int bias,
            final int multiplier
    ) {
        return (Long.hashCode(value) + bias) * multiplier;
    }
}
