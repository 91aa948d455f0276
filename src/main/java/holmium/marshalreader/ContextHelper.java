/*
 * Application subclass that stores itself in a static field on creation, so code without a Context
 * can reach the application context.
 */
package holmium.marshalreader;

import android.app.Application;
import android.content.Context;

public class ContextHelper extends Application {
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
    }
}
