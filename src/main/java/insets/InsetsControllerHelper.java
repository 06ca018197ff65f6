package insets;

import android.view.WindowInsetsController;

public abstract class InsetsControllerHelper {

    public static void setLightSystemBars(WindowInsetsController controller) {

        int light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;

        controller.setSystemBarsAppearance(light, light);
    }
}
