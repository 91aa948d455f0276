/*
 * The loop follows each intent an activity starts right after setup and idling, so the last
 * activity built is the one left on top. printTexts then walks that activity's view tree depth
 * first, printing only views that are shown and have text.
 */
package holmium.marshalreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as Android would (the host's part only): the launcher activity that the manifest
 * names, then every activity it starts in turn, and prints what the screen on top shows.
 * Run: mvn -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // resolveActivity returns null when no activity matches the launcher intent, and the next
        // line would then throw.
        ResolveInfo launcher = context.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(context, launcher.activityInfo.name);
        Activity top = null;
        // Ends only when an activity starts nothing more; a chain of activities that keep starting
        // each other would never finish.
        while (intent != null) {
            top = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            // Runs tasks already due on the main looper, so starts posted during creation are
            // captured too.
            ShadowLooper.idleMainLooper();
            intent = shadowOf(top).getNextStartedActivity();
        }
        System.out.println("Activity on top: " + top.getClass().getSimpleName());
        System.out.println("Title: " + top.getTitle());
        printTexts(top.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        // isShown is false if the view or any ancestor is hidden, so a hidden view's whole subtree
        // is skipped.
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
