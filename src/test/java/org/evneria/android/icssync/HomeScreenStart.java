package org.evneria.android.icssync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start (no test): does the host's part under Robolectric - registers the stand-ins of stubs/,
 * launches the launcher activity as Android does, lets its loading finish - and prints the texts the
 * home screen shows. Where native graphics work it also writes target/home-screen.png.
 * Run: mvn -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenStart {

	public static void main(String[] args) {
		// Running through JUnitCore with the Robolectric runner sets up the Android environment
		// that the launch needs, even when started from main.
		Result result = JUnitCore.runClasses(HomeScreenStart.class);
		for (org.junit.runner.notification.Failure f : result.getFailures())
			System.out.println(f.getTrace());
		// The picture is a bonus: where native graphics do not work, it is skipped.
		Result picture = JUnitCore.runClasses(Picture.class);
		System.out.println(picture.wasSuccessful() ? "Picture: target/home-screen.png" : "Picture: native graphics not available here");
		// Exits 0 only if start passed; a failed picture changes the printed line, not the exit
		// status.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	static Activity launch() throws Exception {
		HostStandIns.install(true);
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcherClass = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(launcherClass, launcher).setup().get();
		// Waits for the feed list's loading thread so that the printed texts include the loaded
		// rows.
		AppSteps.waitForList(activity, "LoadSyncEntriesThread");
		return activity;
	}

	@Test
	public void start() throws Exception {
		Activity activity = launch();
		System.out.println("== " + activity.getTitle() + " (" + activity.getClass().getSimpleName() + ")");
		print(activity.getWindow().getDecorView(), "");
		if (ShadowToast.getTextOfLatestToast() != null)
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		// The latest dialog may already have been dismissed, so only one still showing is printed.
		if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
			System.out.println("Dialog:");
			print(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "  ");
		}
	}

	static void print(View view, String indent) {
		// A view that is not VISIBLE is skipped along with all of its children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Empty texts are skipped; the indent is not deepened for children, so only dialog lines
		// carry the two-space indent.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(indent + ((TextView) view).getText().toString().trim());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent);
	}

	/** Draws the home screen into target/home-screen.png. */
	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Picture {
		@Test
		public void draw() throws Exception {
			View root = launch().getWindow().getDecorView();
			// ARGB_8888 uses four bytes per pixel at the AppSteps.WIDTH × AppSteps.HEIGHT size.
			Bitmap bitmap = Bitmap.createBitmap(AppSteps.WIDTH, AppSteps.HEIGHT, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// The path is relative to the working directory, so the target directory must already
			// exist or opening the file throws.
			try (FileOutputStream out = new FileOutputStream("target/home-screen.png")) {
				// PNG is lossless, so the quality value of 100 has no effect on the output.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
	}
}
