package content;

import android.content.Context;

public abstract class ServiceLocator {

    public static <T> T getService(Context context, Class<T> serviceClass) {

        return context.getSystemService(serviceClass);
    }
}
