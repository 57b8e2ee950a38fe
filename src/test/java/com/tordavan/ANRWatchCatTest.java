/*
 * Drives ANRWatchCat's Java side under Robolectric, with its native calls recorded by
 * ShadowANRWatchCat. setUp launches the activity through GameExample.launch, re-initializes both
 * handlers on one report file, resets ctrl and flags and clears the recorded calls. Report text is
 * checked by calling the watcher's private getReport reflectively for the main looper's thread
 * with type TIMEOUT, so no real stall is needed. Time-dependent checks pump the main looper
 * through pumpUntil.
 */
package com.tordavan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static androidx.preference.PreferenceCategory$$ExternalSyntheticApiModelOutline0.*;
import static okio.NioSystemFileSystemExternalSyntheticApiModelOutline0.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Shader;
import android.os.Looper;


import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

/** One Robolectric sandbox keeps ANRWatchCat's statics from test to test: each test sets what it needs. */
@RunWith(RobolectricTestRunner.class)
public class ANRWatchCatTest {
	/**
	 * One fixed file in the temp directory, shared by every test and deleted in setUp.
	 */
	private static final File REPORT = new File(System.getProperty("java.io.tmpdir"), "anrwatchcat-test.json");
	private Activity activity;
	private ShadowApplication app;

	@Before
	public void setUp() {
		activity = GameExample.launch();
		app = shadowOf(activity.getApplication());
		// The in-process watcher never times out: that would end the test JVM.
		ANRWatchCat.initJUE(1, 20, 1, 0, 0, REPORT.getPath(), "t");
		ANRWatchCat.initAnr(600, 0, 300, 0.05f, 1, 20, 1, 0, 0, REPORT.getPath(), "t");
		// Constructing a watcher sets the shared ctrl, so this resets it to 0 for each test.
		cat(0, 0);
		ANRWatchCat.setFlags(0);
		REPORT.delete();
		ShadowANRWatchCat.calls.clear();
	}

	/** A watcher of its own; its ctrl becomes ANRWatchCat's too. */
	private static ANRWatchCat cat(int ctrl, int retry) {
		return new ANRWatchCat(new int[] { 600000, 600000, 600000 }, 50, 1, 20, 1, retry, ctrl, REPORT.getPath(), "t");
	}

	private static String report(ANRWatchCat cat, int ue) throws Exception {
		// getReport is private and declared on the watcher's own class, hence the reflective
		// lookup.
		Method getReport = cat.mThread.getClass().getDeclaredMethod("getReport", Thread.class, String.class, int.class);
		getReport.setAccessible(true);
		return (String) getReport.invoke(cat.mThread, Looper.getMainLooper().getThread(), "TIMEOUT", ue);
	}

	private static String read(File file) throws Exception {
		// A missing file reads as "", so the contains checks fail instead of throwing.
		return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
	}

	private static void pumpUntil(BooleanSupplier done) throws Exception {
		// Each step takes at least 10 ms of real time, so the wait gives up after ten seconds or
		// more.
		for(int i = 0; i < 1000 && !done.getAsBoolean(); i++)
			GameExample.runMainLooper(10);
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void watcherStopsAndResumes() throws Exception {
		ANRWatchCat.WatcherThread watcher = ANRWatchCat.anrInstance.mThread;
		ANRWatchCat.enable(1);
		// Waits until the watcher has reached the native acbCall at least once.
		pumpUntil(() -> ShadowANRWatchCat.calls.stream().anyMatch(c -> c.startsWith("acbCall")));
		ANRWatchCat.cbTime();
		// Right after cbTime the watcher is expected to measure no delay.
		assertEquals(0, watcher.mTimeDiff);
		ANRWatchCat.disable();
		// disable is expected to pass -2 to the native side before it returns.
		assertTrue(ShadowANRWatchCat.calls.contains("anrCall -2"));
		pumpUntil(watcher::isStopped);
		ANRWatchCat.enable(1);
		GameExample.runMainLooper(1500);
		assertFalse(watcher.isStopped());
		ANRWatchCat.disable();
		pumpUntil(watcher::isStopped);
	}

	@Test
	public void initAnrTakesSecondsAndFallsBackToForeground() throws Exception {
		Field timeout = ANRWatchCat.WatcherThread.class.getDeclaredField("mTimeout");
		timeout.setAccessible(true);
		// initAnr takes seconds: 600 and 300 become 600000 and 300000 ms, and the 0 in second
		// place takes the first value, 600000.
		assertArrayEquals(new int[] { 600000, 600000, 300000 }, (int[]) timeout.get(ANRWatchCat.anrInstance.mThread));
	}

	@Test
	public void watcherWaitsTheTimeoutOfItsState() throws Exception {
		// The main thread answers after a second: a watcher on a 200 ms slot would end this JVM.
		for(int flags : new int[] { 2, 2 | 4 }) {
			int[] timeouts = { 200, 200, 200 };
			// Flags 2 lengthen slot 1 and flags 6 lengthen slot 2, leaving the other slots at 200
			// ms, so reading any slot but the state's own would fire.
			timeouts[flags == 2 ? 1 : 2] = 600000;
			ANRWatchCat cat = new ANRWatchCat(timeouts, 50, 1, 20, 0, 0, 0, REPORT.getPath(), "t");
			cat.mThread.setFlags(flags);
			new Thread(cat.mThread).start();
			// The main looper is not pumped for this second, so the watcher sees no answer; it
			// must measure at least 500 ms without firing.
			Thread.sleep(1000);
			pumpUntil(() -> cat.mThread.mTimeDiff >= 500);
			cat.mThread.stop();
			pumpUntil(cat.mThread::isStopped);
		}
	}

	@Test
	public void gameStateNamesInfoThreadAndFillsReport() throws Exception {
		ANRWatchCat.setID("a");
		ANRWatchCat.setInfo("b");
		ANRWatchCat.setFlags(2 | 8);
		// The name carries the ID and the info; after exit the letter after the colon changes from
		// A to B.
		pumpUntil(() -> ANRWatchCat.mInfoThread.getName().equals("Infocat:Aa:b"));
		// Flags 2|8 give "paused":1 and then "offline":true, right after device.
		assertTrue(report(ANRWatchCat.anrInstance, 0).contains("\"device\":\"X\",\"paused\":1,\"offline\":true,\"retry\":0,\"cpu\":\"X\",\"type\":\"TIMEOUT\",\"info\":\"b\""));
		ANRWatchCat.exit();
		pumpUntil(() -> ANRWatchCat.mInfoThread.getName().equals("Infocat:Ba:b"));
		assertTrue(report(ANRWatchCat.anrInstance, 0).contains("\"device\":\"X\",\"onexit\":true,"));
	}

	@Test
	public void reportShowsFlags() throws Exception {
		ANRWatchCat cat = cat(0, 0);
		// A new watcher's flags start offline.
		assertTrue(report(cat, 0).contains("\"X\",\"offline\":true,\"retry\""));
		cat.mThread.setFlags(2 | 4);
		// Flags 6 show "paused":2, and a nonzero ue adds "ue":true before retry.
		assertTrue(report(cat, 1).contains("\"X\",\"paused\":2,\"ue\":true,\"retry\""));
	}

	@Test
	public void ctrlChoosesExtraThreads() throws Exception {
		Runnable sleep = () -> {
			try { Thread.sleep(Long.MAX_VALUE); } catch(InterruptedException e) {}
		};
		Thread bystander = new Thread(sleep, "bystander");
		bystander.start();
		// Waits until the bystander sleeps, so its thread state is settled before reports are
		// taken.
		pumpUntil(() -> bystander.getState() == Thread.State.TIMED_WAITING);
		String shown = "{\"name\":\"bystander\"";
		// Expected: ctrl 0 leaves extra threads out and 1 adds them; 0x20 adds them from retry 2
		// and 0x40 from retry 3.
		assertFalse(report(cat(0, 0), 0).contains(shown));
		assertTrue(report(cat(1, 0), 0).contains(shown));
		assertFalse(report(cat(0x20 | 3, 1), 0).contains(shown));
		assertTrue(report(cat(0x20 | 3, 2), 0).contains(shown));
		assertFalse(report(cat(0x40 | 3, 2), 0).contains(shown));
		assertTrue(report(cat(0x40 | 3, 3), 0).contains(shown));
		// Past 80 extra threads, reduced-depth stacks drop their Java frames and stay valid JSON.
		List<Thread> more = new ArrayList<>();
		for(int i = 0; i < 100; i++) {
			more.add(new Thread(sleep));
			more.get(i).start();
		}
		String many = report(cat(3, 0), 0);
		// An empty element or a stray comma would show as "[,", ",," or ",]".
		assertFalse(many.contains("[,") || many.contains(",,") || many.contains(",]"));
		// Interrupting ends the long sleeps so the threads finish.
		more.forEach(Thread::interrupt);
		bystander.interrupt();
	}

	@Test
	public void ctrl80GivesNoReportWhileMainWaitsOnCallback() throws Exception {
		ANRWatchCat cat = cat(0x80, 0);
		ANRWatchCat.CallbackThread cbt = cat.new CallbackThread();
		Thread main = new Thread(cbt, "main");
		// While this lock is held the thread named main is expected to block, which pumpUntil
		// waits for.
		synchronized(cbt) {
			main.start();
			pumpUntil(() -> main.getState() == Thread.State.BLOCKED);
			cat.mThread.setFlags(2);
			// With ctrl 0x80 a paused-only state gives no report; adding suspension gives one.
			assertNull(report(cat, 0));
			cat.mThread.setFlags(2 | 4);
			assertNotNull(report(cat, 0));
		}
		// Leaving the lock lets the thread go on; join waits for it to end.
		main.join();
	}

	@Test
	public void restartWaitsWhilePausedUnlessSuspendedOrForced() {
		ANRWatchCat.restartApp();
		Intent restart = app.getNextStartedActivity();
		assertEquals(activity.getComponentName(), restart.getComponent());
		// The restart starts the launcher activity in a new, cleared task.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
		ANRWatchCat.setFlags(2);
		ANRWatchCat.restartApp();
		// Paused alone holds the restart back; suspension or ctrl 0x100 lets it through.
		assertNull(app.getNextStartedActivity());
		ANRWatchCat.setFlags(2 | 4);
		ANRWatchCat.restartApp();
		assertNotNull(app.getNextStartedActivity());
		cat(0x100, 0);
		ANRWatchCat.setFlags(2);
		ANRWatchCat.restartApp();
		assertNotNull(app.getNextStartedActivity());
	}

	@Test
	public void ctrlFreezesIdAndTurnsInfoThreadOff() {
		ANRWatchCat.setID("kept");
		cat(0x800 | 0x200, 0);
		// Cleared so the check below shows that setInfo creates no new info thread under these
		// ctrl bits.
		ANRWatchCat.mInfoThread = null;
		ANRWatchCat.setID("frozen");
		ANRWatchCat.setInfo("x");
		assertEquals("kept", ANRWatchCat.mID);
		assertNull(ANRWatchCat.mInfoThread);
	}

	@Test
	public void uncaughtJavaExceptionIsReported() throws Exception {
		ANRWatchCat.throwBackgroundJavaException();
		pumpUntil(() -> {
			// The report counts as written only once its closing "]}]}" is there.
			try { return read(REPORT).endsWith("]}]}"); } catch(Exception e) { return false; }
		});
		assertTrue(read(REPORT).contains("\"type\":\"EXCEPTION\",\"info\":"));
		assertTrue(read(REPORT).contains(",\"state\":\"RUNNABLE\",\"exception\":\"java.lang.ArrayIndexOutOfBoundsException: Index 2 out of bounds for length 1\",\"callstack\":[{\"func\":\"com.tordavan.ANRWatchCat$5.run [ANRWatchCat.java:"));
	}

	@Test
	public void exceptionHandlerReportsRestartsAndHandsOn() throws Exception {
		// The handler's constructor replaces the process-wide default, so the old one is restored
		// in finally.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		List<Throwable> handedOn = new ArrayList<>();
		File path = new File(REPORT.getPath() + ".ue");
		path.delete();
		Exception e = new Exception("x");
		try {
			Thread.setDefaultUncaughtExceptionHandler((t, x) -> handedOn.add(x));
			// Reporters 0 writes no file but still restarts, as exit is 1.
			new UnhandledExceptionHandler(0, 20, 1, 0, 0, path.getPath(), "t").uncaughtException(Thread.currentThread(), e);
			assertFalse(path.exists());
			assertNotNull(app.getNextStartedActivity());
			// Reset so the next handler hands straight to the list instead of to the first
			// handler, which would restart again.
			Thread.setDefaultUncaughtExceptionHandler((t, x) -> handedOn.add(x));
			UnhandledExceptionHandler exited = new UnhandledExceptionHandler(1, 20, 1, 0, 0, path.getPath(), "t");
			// After exit the record shows "onexit":true and no restart follows.
			exited.exit();
			exited.uncaughtException(Thread.currentThread(), e);
			assertTrue(read(path).contains("\"device\":\"X\",\"onexit\":true,\"offline\":true,\"retry\":0,\"cpu\":\"X\",\"type\":\"EXCEPTION\""));
			assertNull(app.getNextStartedActivity());
			// Each handler hands the exception on exactly once.
			assertEquals(Arrays.asList(e, e), handedOn);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void nativeSideGetsCalls() {
		ANRWatchCat.initUE();
		ANRWatchCat.enable(2);
		ANRWatchCat.lateInit();
		ANRWatchCat.createGWP();
		// The exact list in this order, so lateInit is expected to make no native call here.
		assertEquals(Arrays.asList("anrCall -1", "anrCall 2", "gwpCall"), ShadowANRWatchCat.calls);
	}

	@Test
	public void callerSeesExceptions() {
		assertThrows(RuntimeException.class, ANRWatchCat::throwRuntimeException);
		assertThrows(ArrayIndexOutOfBoundsException.class, ANRWatchCat::throwNativeException);
	}

	@Test
	public void proxyCallbackRuns() {
		List<String> ran = new ArrayList<>();
		ANRWatchCat.InvokeProxyCB(() -> ran.add("cb"));
		assertEquals(Arrays.asList("cb"), ran);
	}

	@Test
	public void okioOutlineBuildsPlatformObjects() {
		long[] colors = { Color.pack(Color.RED), Color.pack(Color.BLUE) };
		assertNotNull(newRadialGradient(0, 0, 1, 0, 0, 2, colors, new float[] { 0, 1 }, Shader.TileMode.CLAMP));
		ClassValue<Object> cache = new ClassValue<Object>() {
			protected Object computeValue(Class<?> type) { return new Object(); }
		};
		assertSame(getCachedInstance(cache, String.class), getCachedInstance(cache, String.class));
		assertFalse(newCompletableFuture().isDone());
	}

	@Test
	public void preferenceOutlineBuildsPlatformObjects() {
		// The ad-selection objects keep the id passed in; the rest only have to be built.
		assertEquals(7, m(7L).getAdSelectionId());
		assertEquals(7, m(7L, "click", "{}", 1).build().getAdSelectionId());
		for(Object built : new Object[] { m(), m_3(), m_4(), m_5(), m_6(), m_7(), m_8(), m_9(), m_10(), m("sync") })
			assertNotNull(built);
	}
}
