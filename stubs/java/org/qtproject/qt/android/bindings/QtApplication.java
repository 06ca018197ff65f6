// Stand-in for Qt's Android application binding (the Qt runtime is the host program): a plain Application.
package org.qtproject.qt.android.bindings;

import android.app.Application;

public class QtApplication extends Application {
}
