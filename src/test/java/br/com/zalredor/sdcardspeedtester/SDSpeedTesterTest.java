/*
 * Robolectric tests that launch the speed-tester activity on emulated external storage, click its
 * buttons and then check the status view, start button, progress dialog and toasts. Runs that
 * start background threads are followed with stepUntil, which runs queued main-looper tasks and
 * sleeps briefly until the expected text appears or a minute passes. The tests set up the shared
 * file under the storage root before clicking, either as an empty file or as a directory in its
 * place. Two tests install a SecurityManager, one to hold the write thread and one to catch
 * System.exit, and put the previous one back in finally.
 */
package br.com.zalredor.sdcardspeedtester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.Environment;
import android.os.Looper;
import android.text.Html;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.security.Permission;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts SDSpeedTester in its host and drives it as a user does. The card is Robolectric's external
 * storage; the test threads post to the main looper, which is stepped while they run.
 */
@RunWith(RobolectricTestRunner.class)
public class SDSpeedTesterTest
{
	private ActivityController<SDSpeedTester> controller;
	private SDSpeedTester activity;
	private File file;

	@Before
	public void launch()
	{
		// Set before setup so the activity is created with a mounted card; tests that need another
		// state change it after launch.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		controller = Robolectric.buildActivity(SDSpeedTester.class).setup();
		activity = controller.get();
		// The path the assertions expect a run to use; it is not created here, so tests that need
		// it on disk create it themselves.
		file = new File(Environment.getExternalStorageDirectory(), "speed.tst");
	}

	private String text(int id)
	{
		return activity.getString(id);
	}

	private String status()
	{
		return ((TextView) activity.findViewById(R.id.statusView)).getText().toString();
	}

	private Button startButton()
	{
		return activity.findViewById(R.id.startTestButton);
	}

	/**
	 * Runs main-looper tasks one at a time while the predicate is false, and sleeps 2 ms when the
	 * queue is empty so background threads get time to post. The deadline is 60 s, and the final
	 * assert reports the status text if it runs out.
	 */
	private void stepUntil(BooleanSupplier done) throws InterruptedException
	{
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long deadline = System.currentTimeMillis() + 60000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < deadline)
		{
			if (looper.isIdle())
				Thread.sleep(2);
			else
				looper.runOneTask();
		}
		assertTrue(status(), done.getAsBoolean());
	}

	private void stepUntilLogged(int id) throws InterruptedException
	{
		stepUntil(() -> status().contains(text(id)));
	}

	private void assertLogged(String regex)
	{
		// find rather than matches, so the pattern may hit anywhere in the log.
		assertTrue(status(), Pattern.compile(regex).matcher(status()).find());
	}

	@Test
	public void launchShowsIntroAndBothButtons()
	{
		assertEquals(Html.fromHtml(text(R.string.defaultText)).toString(), status());
		assertEquals(text(R.string.startTestButton_text1), startButton().getText().toString());
		assertEquals(text(R.string.exitButton_text),
			((Button) activity.findViewById(R.id.exitButton)).getText().toString());
	}

	@Test
	public void speedTestOnMountedCardReportsRatesAndClass() throws Exception
	{
		// An empty file exists before the click, and after a full run it is expected to be gone.
		assertTrue(file.createNewFile());
		startButton().performClick();
		assertFalse(startButton().isEnabled());
		assertEquals(text(R.string.startTestButton_text2), startButton().getText().toString());

		stepUntilLogged(R.string.txt7);
		// A rate in Double.toString form, a decimal with an optional exponent, e.g. 12.5 or
		// 1.2345E7.
		String rate = "\\d+\\.\\d+(E\\d+)?";
		Matcher write = Pattern.compile(Pattern.quote(text(R.string.txt2_1)) + "(" + rate + ")"
			+ Pattern.quote(text(R.string.txt2_2))).matcher(status());
		assertTrue(status(), write.find());
		assertLogged(Pattern.quote(text(R.string.txt3_1)) + rate + Pattern.quote(text(R.string.txt3_2)));
		double writeRate = Double.parseDouble(write.group(1));
		// Maps the write rate to a class using thresholds 10, 6, 4 and 2, with anything below 2
		// giving the txt5 text; e.g. 7.3 gives "6".
		String speedClass = writeRate >= 10 ? "10" : writeRate >= 6 ? "6" : writeRate >= 4 ? "4"
			: writeRate >= 2 ? "2" : text(R.string.txt5);
		assertTrue(status(), status().contains(text(R.string.txt4) + speedClass + text(R.string.txt6)));
		assertFalse(status(), status().contains(text(R.string.txt8)));
		assertFalse(file.exists());
		assertTrue(startButton().isEnabled());
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertFalse(dialog.isShowing());
		// A finished run leaves the dialog dismissed with its progress at the maximum.
		assertEquals(dialog.getMax(), dialog.getProgress());
	}

	@Test
	public void readOnlyCardRunsNoTest()
	{
		// Changed after launch, so the refusal must come from a check made at click time.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		startButton().performClick();
		// idle runs only what the click posted, which is enough because no run is expected to
		// start.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(status().contains(text(R.string.txt1)));
		assertTrue(startButton().isEnabled());
		assertEquals(text(R.string.startTestButton_text2), startButton().getText().toString());
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(file.exists());
	}

	@Test
	public void rotationKeepsTheLogAndTheButtons()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		startButton().performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(landscape);
		// assertSame holds only if the activity is kept rather than recreated for this change.
		assertSame(activity, controller.get());

		startButton().performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// split with limit -1 keeps trailing empty pieces, so exactly two occurrences of txt1 give
		// three pieces. That means the message from before rotation survived and the second click
		// added another.
		assertEquals(status(), 3, status().split(Pattern.quote(text(R.string.txt1)), -1).length);
		assertEquals(text(R.string.startTestButton_text2), startButton().getText().toString());
	}

	@Test
	public void cancellingTheDialogStopsTheRun() throws Exception
	{
		// The write takes under a second here, so its thread is held where it opens the file until
		// the dialog has been cancelled.
		Semaphore opened = new Semaphore(0);
		SecurityManager previous = System.getSecurityManager();
		// checkPermission does nothing, so setting and restoring the manager is allowed.
		// checkWrite parks only the write thread until the semaphore is released.
		System.setSecurityManager(new SecurityManager()
		{
			@Override
			public void checkPermission(Permission permission)
			{
			}

			@Override
			public void checkWrite(String name)
			{
				if (Thread.currentThread() instanceof WriteSpeedTesterThread)
					opened.acquireUninterruptibly();
			}
		});
		Dialog dialog;
		try
		{
			startButton().performClick();
			// The main looper keeps running while the write thread is parked, so the dialog can
			// appear and be cancelled before any byte is written.
			stepUntil(() -> ShadowDialog.getLatestDialog() != null);
			dialog = ShadowDialog.getLatestDialog();
			dialog.cancel();
		}
		finally
		{
			// Releasing in finally means the write thread is never left blocked if the steps above
			// throw.
			opened.release();
			System.setSecurityManager(previous);
		}

		stepUntilLogged(R.string.txt10);
		// txt11 must have been toasted at some point, while txt9 must be the latest toast.
		assertTrue(ShadowToast.showedToast(text(R.string.txt11)));
		assertEquals(text(R.string.txt9), ShadowToast.getTextOfLatestToast());
		assertTrue(startButton().isEnabled());
		assertFalse(dialog.isShowing());
		// The run stopped before removing the file, and the end-of-run text txt7 never appears.
		assertTrue(file.exists());
		assertFalse(status().contains(text(R.string.txt7)));
	}

	@Test
	public void failedTestsAreLoggedAndTheRunGoesOn() throws Exception
	{
		// A directory at the file's path makes opening it fail with FileNotFoundException.
		assertTrue(new File(file, "inside").mkdirs());
		startButton().performClick();

		stepUntilLogged(R.string.txt7);
		String failure = Pattern.quote(text(R.string.txt8)) + "\\s*java.io.FileNotFoundException";
		// (?s) lets .* cross line breaks, so this requires at least two failure entries anywhere
		// in the log.
		assertLogged(failure + "(?s).*" + failure);
		// Even with failures, a class line is still printed, using the below-2 text.
		assertTrue(status().contains(text(R.string.txt5)));
		assertTrue(startButton().isEnabled());
	}

	@Test
	public void exitEndsTheProcessWithStatusZero()
	{
		SecurityManager previous = System.getSecurityManager();
		// An array so the anonymous manager can store the status it saw.
		int[] exitStatus = {-1};
		System.setSecurityManager(new SecurityManager()
		{
			@Override
			public void checkPermission(Permission permission)
			{
			}

			@Override
			public void checkExit(int status)
			{
				exitStatus[0] = status;
				// Throwing stops the exit, so the test JVM keeps running and the exception
				// surfaces from performClick.
				throw new SecurityException("exit");
			}
		});
		try
		{
			activity.findViewById(R.id.exitButton).performClick();
			fail("System.exit was not called");
		}
		catch (SecurityException expected)
		{
		}
		finally
		{
			System.setSecurityManager(previous);
		}
		assertEquals(0, exitStatus[0]);
	}
}
