/*
 * Integer resource IDs for the app's drawable resources; the class cannot be instantiated.
 */
package org.dorvirix.id;

public final class R$drawable {
    private R$drawable() {
    }

    public static int ic_launcher_background = 2131230813;
    public static int notif_small = 2131230814;
    public static int notif_small_old = 2131230815;
    public static int splash = 2131230829;
}
