/*
 * Runs WriteSpeedTesterThread and ReadSpeedTesterThread directly on a temporary file and records
 * every listener callback. A full run must report begin then end, progress that reaches the file
 * length and a positive, finite rate. A stop requested before start must give begin then abort,
 * and running with no listener must throw. The read half reads the file the write half just
 * filled, so that order matters.
 */
package br.com.zalredor.sdcardspeedtester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Drives the test threads as a caller does: setListener, start, stopTest and getRate.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedTesterThreadsTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Keeps the lifecycle and message callbacks in order, but only the latest progress pair; -1
	 * shows bytesProcessed was never called.
	 */
	private static class Recorder implements ISpeedTestListener
	{
		final List<String> events = new ArrayList<>();
		int done = -1;
		int total = -1;

		public void testBegin()
		{
			events.add("begin");
		}

		public void testEnd()
		{
			events.add("end");
		}

		public void testAbort()
		{
			events.add("abort");
		}

		public void testFailed(Exception e)
		{
			events.add("failed " + e);
		}

		public void newMessage(String message)
		{
			events.add(message);
		}

		public void bytesProcessed(int bytesWrittenTotal, int bytesTotal)
		{
			done = bytesWrittenTotal;
			total = bytesTotal;
		}
	}

	/**
	 * The listener is set, and the optional stop requested, before start; join makes the recorded
	 * events final before they are read.
	 */
	private static Recorder run(Thread thread, boolean stop) throws InterruptedException
	{
		Recorder recorder = new Recorder();
		((ITestThread) thread).setListener(recorder);
		if (stop)
			((ITestThread) thread).stopTest();
		thread.start();
		thread.join();
		return recorder;
	}

	private static void assertWholeRun(Thread thread, File file) throws InterruptedException
	{
		Recorder recorder = run(thread, false);
		assertEquals(Arrays.asList("begin", "end"), recorder.events);
		assertEquals(file.length(), recorder.total);
		assertEquals(recorder.total, recorder.done);
		double rate = ((ITestThread) thread).getRate();
		assertTrue("rate " + rate, rate > 0 && !Double.isInfinite(rate));
	}

	@Test
	public void writeThenReadReachTheTotalWithARate() throws Exception
	{
		File file = folder.newFile("speed.tst");
		assertWholeRun(new WriteSpeedTesterThread(file), file);
		// 300 MiB, 314,572,800 bytes, is the size the write is expected to leave.
		assertEquals(300 * 1024 * 1024, file.length());
		assertWholeRun(new ReadSpeedTesterThread(file), file);
	}

	@Test
	public void stopGivesAnAbortAndNoEnd() throws Exception
	{
		File file = folder.newFile("speed.tst");
		// With stopTest called before start, each thread still reports begin, then abort instead
		// of end.
		for (Thread thread : new Thread[] {new WriteSpeedTesterThread(file), new ReadSpeedTesterThread(file)})
			assertEquals(Arrays.asList("begin", "abort"), run(thread, true).events);
	}

	@Test
	public void noListenerIsRefused()
	{
		File file = new File(folder.getRoot(), "speed.tst");
		for (Thread thread : new Thread[] {new WriteSpeedTesterThread(file), new ReadSpeedTesterThread(file)})
			assertTrue(assertThrows(RuntimeException.class, thread::run).getMessage().startsWith("No listener"));
	}
}
