// Stand-in for Qt's Android activity binding (the Qt runtime is the host program): a plain Activity.
package org.qtproject.qt.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}
