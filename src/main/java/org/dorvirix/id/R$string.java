/*
 * Maps each string resource name to its integer resource ID, the value that Android lookups such
 * as Context.getString take to fetch the text. The private constructor prevents instances, so the
 * fields are used only statically.
 */
package org.dorvirix.id;

public final class R$string {
    private R$string() {
    }

    public static int aid_description = 2131623963;
    public static int bleAllertDialogCancel = 2131623965;
    public static int bleAllertDialogMessage = 2131623966;
    public static int bleAllertDialogOk = 2131623967;
    public static int bleNotEnabled = 2131623968;
    public static int bundle_local_qt_libs = 2131623969;
    public static int choose_appropriate_app = 2131623977;
    public static int clear = 2131623978;
    public static int exit = 2131623979;
    public static int fatal_error_msg = 2131623980;
    public static int service_desc = 2131623982;
    public static int service_notif_contentText = 2131623983;
    public static int service_notif_title = 2131623984;
    public static int system_libs_prefix = 2131623986;
    public static int use_local_qt_libs = 2131623987;
}
