/*
 * Accepts names that start with the Qt library prefix or contain a fixed application name; a null
 * input throws.
 */
package ble;

import java.util.function.Predicate;

public final class QtLibFilter implements Predicate<String> {

    @Override
    public final boolean test(String s) {
        return s.startsWith("libQt") || s.contains("DorviRixId");
    }
}
