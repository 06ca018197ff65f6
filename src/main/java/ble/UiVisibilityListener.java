/*
 * Reapplies the activity's immersive mode whenever the system UI visibility changes.
 */
package ble;

import android.view.View;

import org.dorvirix.id.MainQtActivity;

public final class UiVisibilityListener
        implements View.OnSystemUiVisibilityChangeListener {

    public final MainQtActivity activity;

    public UiVisibilityListener(MainQtActivity activity) {

        this.activity = activity;
    }

    @Override
    public final void onSystemUiVisibilityChange(int visibility) {

        // The visibility flags are ignored, and every change triggers the same call.
        activity.applyImmersiveMode();
    }
}
