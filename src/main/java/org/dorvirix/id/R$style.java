/*
 * Integer resource ID of the app's AppTheme style resource.
 */
package org.dorvirix.id;

public final class R$style {
    private R$style() {
    }

    public static int AppTheme = 2131689477;
}
