/*
 * Watches the Android main thread for hangs and reports them before ending the process, and also
 * offers helpers for relaunching the app and for raising test faults. WatcherThread runs on a
 * single-thread executor. Each interval it posts a CallbackThread to the main looper and waits up
 * to a timeout chosen by the paused and suspended flags. If the main thread never runs the probe,
 * a JSON-style dump of selected thread stacks is written to a file, the app may be relaunched, and
 * the process exits. initAnr must run before enable or disable; setFlags and setInfo pass state on
 * to the watcher and the exception handler, and an idle thread publishes the flags, ID and info
 * through its own name.
 */
package com.tordavan;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ANRWatchCat {
	/**
	 * Held around every report-file write and app relaunch in this file, so a relaunch and a
	 * report write never interleave.
	 */
	public static Object mSync = new Object();

	/**
	 * Runs the callback synchronously on the caller's thread.
	 */
	public static void InvokeProxyCB(ProxyCallback cb) { cb.cb(); }

	/**
	 * Probe posted to the main looper. Because run is synchronized on the probe, it cannot start
	 * until the watcher's wait releases the probe's monitor, and its notifyAll then wakes that
	 * wait early.
	 */
	class CallbackThread implements Runnable {
		private boolean mDone;
		private long mTime;

		public synchronized void run() {
			mTime = System.currentTimeMillis();
			mDone = true;
			notifyAll();
		}

		/**
		 * Wall-clock moment run executed, or 0 if it never ran.
		 */
		long time() { return mTime; }
		synchronized boolean isDone() { return mDone; }
	}

	class WatcherThread implements Runnable {
		/**
		 * Wait limits in ms, indexed 0 normal, 1 paused, 2 suspended.
		 */
		private int[] mTimeout;
		private int mInterval;
		private int mReporters;
		private int mDepth;
		private int mExit;
		private int mRetry;
		/**
		 * Report control bits: the low two pick extra threads, 0x20 and 0x40 clear that choice for
		 * early retries, and 0x80 suppresses the report in one paused case.
		 */
		private int mCtrl;
		private String mPath;
		private String mVer;

		private Locale mLoc;

		private String mInfo;

		/**
		 * Longest round trip seen so far in ms; acbCall fires only when a round exceeds it.
		 */
		public long mTimeDiff;

		private boolean mShouldStop = false;
		/**
		 * Starts true so the first enable submits the loop.
		 */
		private boolean mHasStopped = true;
		private boolean mIsExit = false;
		private boolean mPaused = false;
		private boolean mSuspended = false;
		private boolean mOffline = true;

		private Handler mHandler = new Handler(Looper.getMainLooper());

		public WatcherThread(int[] timeout, int interval, int reporters, int depth, int exit, int retry, int ctrl, String path, String ver) {
			mTimeout = timeout;
			mInterval = interval;
			mReporters = reporters;
			mDepth = depth;
			mExit = exit;
			mRetry = retry;
			mCtrl = ctrl;
			mPath = path;
			mVer = ver;

			mLoc = Locale.US;
		}

		public void run() {
			mHasStopped = false;
			Thread.currentThread().setName("Watchcat");
			long lastTime = 0;
			while(true) {
				long time = 0;
				if(Thread.interrupted())
					break;
				try {
					// An interrupt here is swallowed and its status cleared, so it does not end
					// the loop.
					try { Thread.sleep(mInterval); } catch(InterruptedException e) {}

					CallbackThread cbt = new CallbackThread();

					// Posting while holding the probe's monitor means the probe cannot finish
					// before wait begins, so a fast main thread is never missed.
					synchronized(cbt) {
						mHandler.post(cbt);
						time = System.currentTimeMillis();
						// Suspended outranks paused: with timeouts {5000,8000,10000} and both
						// flags set, the wait is 10000 ms.
						int type = 0;
						if(mSuspended)
							type = 2;
						else if(mPaused)
							type = 1;
						cbt.wait(mTimeout[type]);
					}
					long timeCB = System.currentTimeMillis();

					// Elapsed ms from the post until the wait returned; roughly the timeout when
					// the main thread never ran.
					long timeout = timeCB - time;
					if(timeout > mTimeDiff) {
						mTimeDiff = timeout;
						acbCall(time, timeCB, lastTime, cbt.time(), mFlags);
					}

					if(!cbt.isDone()) {
						// With no reporters, no report is built and the process ends straight
						// away.
						if(mReporters != 0) {
							int ue = uepCall();
							String resp = getReport(mHandler.getLooper().getThread(), "TIMEOUT", ue);

							// Building the report takes time; if the main thread caught up
							// meanwhile, the hang is dropped and watching continues.
							if(cbt.isDone()) {
								lastTime = timeCB;
								continue;
							}

							// A null report writes nothing, but the process still exits below.
							// PrintWriter on a path truncates, so each report replaces the
							// previous file, and write failures are ignored.
							if(resp != null) {
								synchronized(mSync) {
									try (PrintWriter out = new PrintWriter(mPath)) {
										out.print(resp);
										out.flush();
									} catch(Exception e) {}
								}
							}
						}

						if(mExit > 0)
							restartApp();

						Runtime.getRuntime().exit(0);
						android.os.Process.killProcess(android.os.Process.myPid());
					}

					if(mShouldStop) {
						Thread.sleep(1000);
						// Deciding to stop and marking the loop stopped are one step against
						// enable(), which then either resumes this loop or submits a new one.
						synchronized(this) {
							if(mShouldStop) {
								mHasStopped = true;
								break;
							}
						}
					}
					lastTime = timeCB;
				} catch(InterruptedException e) {
					break;
				}
			}
			mHasStopped = true;
		}

		/**
		 * Writes a QUIT report and ends the process; it relaunches only when mExit is positive, so
		 * never after exit().
		 */
		public void logQuit(boolean restart, int ue) {
			String resp = getReport(mHandler.getLooper().getThread(), "QUIT", ue);

			if(resp != null) {
				synchronized(mSync) {
					try (PrintWriter out = new PrintWriter(mPath)) {
						out.print(resp);
						out.flush();
					} catch(Exception e) {}
				}
			}

			if(mExit > 0 && restart)
				restartApp();

			Runtime.getRuntime().exit(0);
			android.os.Process.killProcess(android.os.Process.myPid());
		}

		private String getReport(Thread handler, String type, int ue) {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			PrintStream out = new PrintStream(bout);
			Map<Thread, StackTraceElement[]> tl = Thread.getAllStackTraces();

			// Optional keys appear only when their condition holds, e.g. paused with suspended
			// gives "paused":2 and paused alone gives "paused":1.
			out.printf(mLoc, "{\"title\":\"ANR Report\",\"ver\":\"%s\",\"device\":\"X\"%s%s%s%s,\"retry\":%d,\"cpu\":\"X\",\"type\":\"%s\",\"info\":\"%s\",\"callstacks\":[",
				mVer, mIsExit ? ",\"onexit\":true" : "", mPaused ? (mSuspended ? ",\"paused\":2" : ",\"paused\":1") : "",
				mOffline ? ",\"offline\":true" : "", ue > 0 ? ",\"ue\":true" : "",
				mRetry, type, mInfo);

			// The check reads the copy taken on entry, but the clear of mCtrl persists: with 0x20
			// the extra-thread mode is dropped for retry 0 or 1, with 0x40 for retry below 3.
			int ctrl = mCtrl;
			// Budget for extra threads that may list non-native frames. It is decremented before
			// printing, so the first 79 extra threads keep their frames and from the 80th on only
			// native frames are printed.
			int ignore = 80;
			if((ctrl & 0x20) != 0 && mRetry < 2)
				mCtrl &= ~3;
			else if((ctrl & 0x40) != 0 && mRetry < 3)
				mCtrl &= ~3;

			boolean first = true;
			for(Thread th : tl.keySet()) {
				boolean show = false;
				int depth = mDepth;
				// The watched looper thread, threads named main or UnityMain, and any blocked
				// thread are listed at full depth mDepth.
				if(th == handler || th.getName().equals("main") || th.getName().equals("UnityMain") || th.getState() == Thread.State.BLOCKED)
					show = true;
				if(!show) {
					// Low two bits of mCtrl select which additional threads are reported
					int mode = mCtrl & 0x3;
					if(mode == 1) {
						StackTraceElement[] st = tl.get(th);
						for(int i = 0; i < st.length; i++) {
							if(st[i].getClassName().startsWith("com.tordavan.")) {
								show = true;
								ignore--;
								break;
							}
						}
					} else if(mode == 2) {
						if(th.getState() == Thread.State.RUNNABLE) {
							StackTraceElement[] st = tl.get(th);
							// A RUNNABLE thread whose top frame is nativePollOnce is idle in its
							// looper, so mode 2 skips it.
							if(st.length > 0 && !st[0].getMethodName().equals("nativePollOnce")) {
								show = true;
								depth = 4;
								ignore--;
							}
						}
					} else if(mode == 3) {
						show = true;
						depth = 2;
						ignore--;
					}
				}
				if(!show)
					continue;

				if(!first)
					out.print(",");
				else
					first = false;
				out.printf(mLoc, "{\"name\":\"%s\",\"state\":\"%s\"", th.getName(), th.getState());

				StackTraceElement[] st = tl.get(th);
				if(st.length > 0) {
					// With bit 0x80 set and the app paused but not suspended, a main thread caught
					// BLOCKED at the top of CallbackThread yields no report at all.
					if((mCtrl & 0x80) != 0 && mPaused && !mSuspended && th.getState() == Thread.State.BLOCKED && th.getName().equals("main") && st[0].getClassName().startsWith("com.tordavan.ANRWatchCat$CallbackThread"))
						return null;
					out.print(",\"callstack\":[");

					try {
						// Frames are capped at depth. Full-depth threads are recognised by depth
						// equal to mDepth and get file:line; the others get class.method only.
						int max = st.length < depth ? st.length : depth;
						int shown = 0;
						for(int i = 0; i < max; i++) {
							StackTraceElement ste = st[i];
							// A frame that is dropped below gets no separator either.
							if(!ste.isNativeMethod() && depth != mDepth && ignore <= 0)
								continue;
							if(shown++ != 0)
								out.print(",");
							if(ste.isNativeMethod())
								out.printf(mLoc,"{\"func\":\"%s.%s [native]\"}", ste.getClassName(), ste.getMethodName());
							else {
								if(depth == mDepth)
									out.printf(mLoc, "{\"func\":\"%s.%s [%s:%d]\"}", ste.getClassName(), ste.getMethodName(), ste.getFileName(), ste.getLineNumber());
								else if(ignore > 0)
									out.printf(mLoc, "{\"func\":\"%s.%s\"}", ste.getClassName(), ste.getMethodName());
							}
						}
					} catch(Exception e) {}

					out.print("]");
				}
				out.print("}");
			}

			out.print("]}");
			// Decodes with the platform default charset.
			return new String(bout.toByteArray());
		}

		synchronized void stop() { mShouldStop = true; }
		synchronized void resume() { mShouldStop = false; }
		/**
		 * Disables relaunch and tags later reports with onexit.
		 */
		synchronized void exit() { mExit = 0; mIsExit = true; }
		void setInfo(String info) { mInfo = info; }

		/**
		 * Bit 2 is paused, 4 suspended and 8 offline; any other bits are ignored here.
		 */
		void setFlags(int flags) {
			mPaused = (flags & 2) != 0;
			mSuspended = (flags & 4) != 0;
			mOffline = (flags & 8) != 0;
		}

		synchronized boolean isStopped() { return mHasStopped; }
	}

	public final WatcherThread mThread;

	/**
	 * Flag word published in the info thread's name: setFlags replaces it, exit() adds 1 and
	 * restartApp adds 0x10.
	 */
	private static int mFlags;
	/**
	 * Outer control bits: 0x100 forces restartApp, 0x200 turns off the info thread and 0x800
	 * blocks setID.
	 */
	private static int mCtrl;
	private ExecutorService mExecutor;

	/**
	 * Set by enable: bit 1 starts the watcher, bit 2 lets lateInit call anrCall, and bit 8 makes
	 * logQuit relaunch.
	 */
	private static int mMode;

	public static String mID = "";
	public static String mInfo = "";
	public static Thread mInfoThread;

	private static native int acbCall(long tsMono, long tsRt, long tsPrev, long tsExec, long flags);
	private static native void anrCall(int pause);
	private static native int uepCall();

	/**
	 * mCtrl is static, so each construction overwrites it. The executor has one thread, so at most
	 * one watcher loop runs at a time.
	 */
	public ANRWatchCat(int[] timeout, int interval, int reporters, int depth, int exit, int retry, int ctrl, String path, String ver) {
		mCtrl = ctrl;
		mExecutor = Executors.newSingleThreadExecutor();

		mThread = new WatcherThread(timeout, interval, reporters, depth, exit, retry, ctrl, path, ver);
	}

	static ANRWatchCat anrInstance;
	public static void initAnr(float timeout, float timeoutBG, float timeoutBGS, float interval, int reporters, int depth, int exit, int retry, int ctrl, String path, String ver) {
		// Only the first call takes effect. Seconds become ms, and background timeouts of zero or
		// less fall back to the foreground one: timeout 5, timeoutBG 0, timeoutBGS 12 give
		// {5000,5000,12000}.
		if(anrInstance == null) {
			int[] timeouts = new int[3];
			timeouts[0] = (int) (timeout * 1000);
			timeouts[1] = (int) ((timeoutBG > 0 ? timeoutBG : timeout) * 1000);
			timeouts[2] = (int) ((timeoutBGS > 0 ? timeoutBGS : timeout) * 1000);
			anrInstance = new ANRWatchCat(timeouts, (int) (interval * 1000), reporters, depth, exit, retry, ctrl, path, ver);
		}
	}

	public static void initUE() {
		runOnUiThread(new Runnable() {
			public void run() {
				anrCall(-1);
			}
		});
	}

	static UnhandledExceptionHandler ueInstance;
	public static void initJUE(int reporters, int depth, int exit, int retry, int ctrl, String path, String ver) {
		if(ueInstance == null)
			ueInstance = new UnhandledExceptionHandler(reporters, depth, exit, retry, ctrl, path, ver);
	}

	public static void restartApp() {
		// Unless forced by mCtrl, no restart while paused but not suspended
		if((mCtrl & 0x100) != 0 || ((mFlags & 2) == 0 || (mFlags & 4) != 0)) {
			// Marks the relaunch in the published flags before starting it.
			mFlags |= 0x10;
			refreshInfo();

			synchronized(mSync) {
				try {
					Context ctx = UnityPlayer.currentActivity.getApplicationContext();
					PackageManager pm = ctx.getPackageManager();
					Intent intent = pm.getLaunchIntentForPackage(ctx.getPackageName());
					if(intent != null) {
						// makeRestartActivityTask clears the current task and starts the launcher
						// activity as its root; any exception, such as one from a missing current
						// activity, is ignored.
						Intent mainIntent = Intent.makeRestartActivityTask(intent.getComponent());
						ctx.startActivity(mainIntent);
					}
				} catch(Exception e) {}
			}
		}
	}
	/**
	 * Relaunches if restartApp allows it, then ends the process either way.
	 */
	public static void restartActivity() {
		restartApp();
		Runtime.getRuntime().exit(0);
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public static void logQuit(int ue) {
		if(anrInstance != null)
			anrInstance.mThread.logQuit((mMode & 8) != 0, ue);
	}

	public static void setID(String id) {
		// Ignored when control bit 0x800 is set.
		if((mCtrl & 0x800) == 0) {
			mID = id;
			updateInfo();
		}
	}
	public static void setInfo(String info) {
		if(anrInstance != null)
			anrInstance.mThread.setInfo(info);
		if(ueInstance != null)
			ueInstance.setInfo(info);
		mInfo = info;
		updateInfo();
	}

	/**
	 * Lazily starts one thread that sleeps forever and renames itself each time it is interrupted.
	 * For example, flags 0x11, ID abc and info x give Infocat:11abc:x; refreshInfo triggers the
	 * rename.
	 */
	private static void updateInfo() {
		if((mCtrl & 0x200) == 0) {
			if(mInfoThread == null) {
				mInfoThread = new Thread(new Runnable(){
					public void run() {
						while(true) {
							mInfoThread.setName(String.format(Locale.US, "Infocat:%X%s:%s", mFlags, mID, mInfo));
							try { Thread.sleep(Long.MAX_VALUE); } catch(InterruptedException e) {}
						}
					}
				});
				mInfoThread.start();
			}
			refreshInfo();
		}
	}

	private static void refreshInfo() {
		if(mInfoThread != null)
			mInfoThread.interrupt();
	}

	public static void setFlags(int flags) {
		mFlags = flags;
		refreshInfo();
		if(anrInstance != null)
			anrInstance.mThread.setFlags(flags);
		if(ueInstance != null)
			ueInstance.setFlags(flags);
	}

	/**
	 * initAnr must have run first, because anrInstance is used without a null check.
	 */
	public static synchronized void enable(int mode) {
		mMode = mode;
		if((mode & 1) != 0) {
			synchronized(anrInstance.mThread) {
				if(anrInstance.mThread.isStopped())
					anrInstance.mExecutor.execute(anrInstance.mThread);
				// Clears an earlier stop, so a loop submitted again after disable() keeps running.
				anrInstance.mThread.resume();
			}
		}
	}

	/**
	 * The loop sees the stop only after its current round and a one-second pause, so it may keep
	 * running briefly after this returns.
	 */
	public static synchronized void disable() {
		anrCall(-2);
		anrInstance.mThread.stop();
	}

	public static synchronized void lateInit() {
		if((mMode & 2) != 0) {
			runOnUiThread(new Runnable() {
				public void run() {
					anrCall(mMode);
				}
			});
		}
	}

	public static synchronized void exit() {
		if(anrInstance != null)
			anrInstance.mThread.exit();
		if(ueInstance != null)
			ueInstance.exit();

		// Bit 1 in the published flags marks exit.
		mFlags |= 1;
		refreshInfo();
	}

	/**
	 * Resets the maximum, so the next round longer than 0 ms calls acbCall again.
	 */
	public static void cbTime() {
		if(anrInstance != null)
			anrInstance.mThread.mTimeDiff = 0;
	}

	private static void runOnUiThread(Runnable r) {
		if(UnityPlayer.currentActivity != null)
			UnityPlayer.currentActivity.runOnUiThread(r);
	}

	/**
	 * Test helper: after delay seconds, one thread holds anrInstance's monitor forever. A runnable
	 * posted to the main looper a second later blocks on that monitor, so the main thread hangs
	 * and the watcher times out.
	 */
	public static synchronized void createANR(final int delay) {
		new Thread(new Runnable() {
			public void run() {
				if(delay > 0) {
					try { Thread.sleep(delay * 1000); } catch (InterruptedException e) {}
				}
				Thread th = new Thread(new Runnable(){
					public void run() {
						synchronized(anrInstance) {
							while(true) {
								try {
									Thread.sleep(60000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					}
				});
				th.start();
				Handler handler = new Handler(Looper.getMainLooper());
				final Runnable r = new Runnable() {
					public void run() {
						synchronized(anrInstance) {
							throw new IllegalStateException();
						}
					}
				};
				handler.postDelayed(r, 1000);
			}
		}).start();
	}
	/**
	 * Reading element 2 of a one-element array throws ArrayIndexOutOfBoundsException on a new
	 * background thread.
	 */
	public static void throwBackgroundJavaException() {
		new Thread(new Runnable() {
			public void run() {
				int[] careful = new int[1];
				String str = String.valueOf(careful[2]);
			}
		}).start();
	}
	/**
	 * Raises the same exception on the UI thread, if a current activity exists.
	 */
	public static void throwUIThreadJavaException() {
		runOnUiThread(new Runnable() {
			public void run() {
				int[] careful = new int[1];
				String str = String.valueOf(careful[2]);
			}
		});
	}
	public static void throwRuntimeException() {
		throw new RuntimeException("Uncaught JVM exception");
	}
	/**
	 * Throws the same Java exception on the caller's thread; nothing native is involved.
	 */
	public static void throwNativeException() {
		int[] careful = new int[1];
		String str = String.valueOf(careful[2]);
	}

	private static native int gwpCall();
	public static void createGWP() {
		gwpCall();
	}
}
