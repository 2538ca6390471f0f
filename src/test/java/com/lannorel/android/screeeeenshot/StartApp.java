/*
 * Finds the activity to open through the manifest's launcher intent rather than by class name, so
 * it follows whichever activity is marked for launch. Native graphics mode makes the drawn picture
 * hold real pixels.
 */
package com.lannorel.android.screeeeenshot;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: starts the app as the launcher does, prints the texts on its screen and writes a
 * picture of it to target/main-screen.png. Run it by name (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

		View root = activity.getWindow().getDecorView();
		System.out.println("Started " + activity.getClass().getSimpleName() + ":");
		printTexts(root);

		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		// A relative path, so target must exist under the working directory or FileOutputStream
		// throws.
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wrote target/main-screen.png");
	}

	private static void printTexts(View view) {
		// A view that is not visible is skipped along with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) return;
		// Empty texts are skipped. Buttons are TextViews, so their labels print too.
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
