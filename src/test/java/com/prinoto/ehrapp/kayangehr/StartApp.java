/*
 * Finds the launcher activity through the package manager, as the manifest declares it, and builds
 * it with Robolectric. Then it builds the activity that launcher started, from the recorded
 * intent, and walks that screen's view tree. The test expects the launcher to start another
 * activity, because it reads next's component without a check.
 */
package com.prinoto.ehrapp.kayangehr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start command: starts the manifest's MAIN/LAUNCHER activity as a phone does,
 * follows the activity it opens, and prints what the first screen shows.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context().getPackageName());
        // get(0) takes the first match the manifest's intent filters give; an empty list throws
        // IndexOutOfBoundsException.
        ResolveInfo info = context().getPackageManager().queryIntentActivities(launch, 0).get(0);
        Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible, so any activity the launcher
        // starts during those steps is recorded by its shadow.
        Activity launcher = Robolectric.buildActivity(cls, launch).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        // The next screen is built from the recorded intent itself, so it sees the same extras the
        // launcher put in it.
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        System.out.println("Launcher " + cls.getSimpleName() + " opened " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView(), "");
    }

    /**
     * Depth-first walk that prints each visible TextView with its text and hint, indented two
     * spaces per level; buttons and edit texts extend TextView, so they print too. An invisible or
     * gone view is skipped together with all its children, because the visibility check returns
     * before the recursion.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(indent + view.getClass().getSimpleName() + ": " + text.getText()
                    + (text.getHint() != null ? " [" + text.getHint() + "]" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
