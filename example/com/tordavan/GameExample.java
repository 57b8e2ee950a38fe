// The start: plays the Unity game's part under Robolectric, the Android host here. Unity and the
// plug-in's native library are not rebuilt: stubs/ stands in for both.
package com.tordavan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.evrora.tileclub.BuildConfig;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

/** Usage: GameExample REPORT_PATH METHOD [INT] */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
	/**
	 * JUnitCore builds the test itself and takes no arguments, so they travel in the game.args
	 * property.
	 */
	public static void main(String[] args) {
		// play() splits on single spaces, so an argument containing a space arrives as several.
		System.setProperty("game.args", String.join(" ", args));
		for(Failure f : JUnitCore.runClasses(GameExample.class).getFailures())
			System.out.println(f.getTrace());
		// Exits 0 even after failures, so callers judge the run by its output; exiting runs
		// play()'s shutdown hook.
		System.exit(0);
	}

	@Test
	public void play() throws Exception {
		// args[0] is the report path, args[1] the method name, and args[2] an int read only for a
		// method with parameters.
		String[] args = System.getProperty("game.args").split(" ");
		Activity activity = launch();
		// The process ends inside the plug-in; on the way out, say what reached the host.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			System.out.println("native calls: " + ShadowANRWatchCat.calls);
			System.out.println("restart: " + shadowOf(activity.getApplication()).peekNextStartedActivity());
		}));

		ANRWatchCat.initJUE(1, 20, 1, 0, 0, args[0], BuildConfig.VERSION_NAME);
		ANRWatchCat.initAnr(2, 0, 0, 0.5f, 1, 20, 1, 0, 0, args[0], BuildConfig.VERSION_NAME);
		ANRWatchCat.setID("player1");
		ANRWatchCat.setInfo("level3");
		ANRWatchCat.setFlags(8);
		ANRWatchCat.enable(1 | 2 | 8);
		ANRWatchCat.lateInit();
		ANRWatchCat.initUE();
		// Lets the main looper run for a second before the info thread's name is read.
		runMainLooper(1000);
		System.out.println("thread: " + ANRWatchCat.mInfoThread.getName());

		// The game's scripts call the plug-in from Unity's own thread.
		new Thread(() -> {
			for(Method m : ANRWatchCat.class.getMethods()) {
				if(!m.getName().equals(args[1]))
					continue;
				System.out.println("calling " + args[1]);
				try {
					// A missing or non-integer args[2] throws here outside the catch, ending
					// UnityMain uncaught.
					m.invoke(null, m.getParameterCount() == 0 ? new Object[0] : new Object[] { Integer.parseInt(args[2]) });
				} catch(ReflectiveOperationException e) {
					// The cause of an InvocationTargetException is what the called method threw.
					System.out.println("the caller sees: " + e.getCause());
				}
			}
		}, "UnityMain").start();
		// Reaching the next line means the call did not end the process, which GameExampleTest
		// counts as a failure.
		runMainLooper(5000);
		System.out.println("the game ends");
	}

	/** Unity's activity, registered as the package's launcher so that restartApp() finds it. */
	static Activity launch() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ComponentName launcher = activity.getComponentName();
		ShadowPackageManager pm = shadowOf(activity.getPackageManager());
		// Without the MAIN/LAUNCHER filter the shadow package manager has no launcher for the
		// package.
		pm.addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(launcher, filter);
		UnityPlayer.currentActivity = activity;
		return activity;
	}

	/** Android's main thread: runs what is due, in small steps of real time. */
	static void runMainLooper(long ms) throws InterruptedException {
		// Each step advances the looper clock by 10 ms and then sleeps 10 ms, so
		// runMainLooper(1000) makes at most about 100 steps.
		for(long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(10)) {
			try {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			} catch(Throwable e) {
				// A throwing task is reported to the default handler as a main-thread crash, and
				// pumping goes on.
				Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
			}
		}
	}
}
