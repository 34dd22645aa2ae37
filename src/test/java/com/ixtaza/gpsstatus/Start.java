/*
 * Boots the app as its launcher would and reports what appears. Location is granted, a billing
 * service with three priced items is registered, and the launcher activity is resolved from the
 * package manager and taken through setup. The window's view tree is then both printed and
 * rendered. The permission and the service must be in place before the activity's setup runs.
 */
package com.ixtaza.gpsstatus;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixtaza.gpsstatus.host.StoreBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

/**
 * Starts the app in its host: creates the launcher activity that the manifest names, with the
 * stand-ins in place and fine location granted as a user would at the prompt, prints the texts the
 * screen shows and writes a PNG of it to target/start.png. Run it by name: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The service is registered before launch, so a bind the app makes during setup is
        // answered with these prices.
        new StoreBillingService(Map.of("gpsstatus.premium_small", "$1.00",
                "gpsstatus.premium_medium", "$2.50", "gpsstatus.premium_large", "$5.00")).register(app);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class name comes from the manifest's launcher entry, so the test follows whatever
        // activity that entry names.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Idling runs work posted during setup, such as service connection callbacks, before the
        // screen is read.
        shadowOf(app.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        System.out.println("Screen of " + launcher.getSimpleName() + ":");
        printTexts(root);

        // The decor view gets its size from the layout done in setup, and the bitmap copies that
        // size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    /**
     * The tree is walked depth first. A view that is not VISIBLE hides its whole subtree, and only
     * non-empty TextView texts, buttons included, are printed with a two-space indent.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
