/*
 * Integer resource IDs of the app's XML resources.
 */
package org.dorvirix.id;

public final class R$xml {
    private R$xml() {
    }

    public static int aid_list = 2131820544;
    public static int qtprovider_paths = 2131820545;
}
