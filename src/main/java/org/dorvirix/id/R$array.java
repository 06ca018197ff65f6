/*
 * Integer resource IDs for the app's array resources, one field per name.
 */
package org.dorvirix.id;

public final class R$array {
    private R$array() {
    }

    public static int bundled_libs = 2130903040;
    public static int load_local_libs = 2130903041;
    public static int qt_libs = 2130903042;
}
