/*
 * Qt application entry that adds nothing beyond the base onCreate.
 */
package org.dorvirix.id;

import org.qtproject.qt.android.bindings.QtApplication;

public class MainQtApp extends QtApplication {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
