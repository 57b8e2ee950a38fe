/*
 * Installs itself in front of the previous default handler on construction. uncaughtException
 * writes the record to mPath while holding ANRWatchCat.mSync, restarts when mExit is positive,
 * then hands on to that previous handler if there is one. setInfo, setFlags and exit change only
 * what the next record shows and whether a restart follows.
 */
package com.tordavan;

import java.io.PrintWriter;
import java.util.Locale;

/**
 * WatcherThread's sibling for Java exceptions that no code catches: installed as the default
 * handler, it writes an "EXCEPTION" report, restarts the app, then hands the exception on.
 */
public class UnhandledExceptionHandler implements Thread.UncaughtExceptionHandler {
	private int mReporters;
	private int mDepth;
	private int mExit;
	private int mRetry;
	private String mPath;
	private String mVer;

	private String mInfo;

	private boolean mIsExit = false;
	private boolean mPaused = false;
	private boolean mSuspended = false;
	/**
	 * Starts true, so a record shows "offline":true until setFlags clears bit 8.
	 */
	private boolean mOffline = true;

	private Thread.UncaughtExceptionHandler mPrevious;

	public UnhandledExceptionHandler(int reporters, int depth, int exit, int retry, int ctrl, String path, String ver) {
		mReporters = reporters;
		mDepth = depth;
		mExit = exit;
		mRetry = retry;
		mPath = path;
		mVer = ver;

		mPrevious = Thread.getDefaultUncaughtExceptionHandler();
		// Each new instance wraps whatever is the default now, so constructing twice chains the
		// second in front of the first.
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	public void uncaughtException(Thread th, Throwable e) {
		if(mReporters != 0) {
			synchronized(ANRWatchCat.mSync) {
				// Opening truncates any earlier report at mPath; if it fails, nothing is written
				// and the restart and hand-on still happen.
				try (PrintWriter out = new PrintWriter(mPath)) {
					// Before setInfo, mInfo is null and prints as "info":"null".
					out.printf(Locale.US, "{\"title\":\"ANR Report\",\"ver\":\"%s\",\"device\":\"X\"%s%s%s,\"retry\":%d,\"cpu\":\"X\",\"type\":\"EXCEPTION\",\"info\":\"%s\",\"callstacks\":[",
						mVer, mIsExit ? ",\"onexit\":true" : "", mPaused ? (mSuspended ? ",\"paused\":2" : ",\"paused\":1") : "",
						mOffline ? ",\"offline\":true" : "", mRetry, mInfo);
					out.printf(Locale.US, "{\"name\":\"%s\",\"state\":\"%s\",\"exception\":\"%s\",\"callstack\":[", th.getName(), th.getState(), e);

					StackTraceElement[] st = e.getStackTrace();
					// Caps frames at mDepth: 35 frames with depth 20 write 20, and depth 0 writes
					// an empty callstack.
					int max = st.length < mDepth ? st.length : mDepth;
					for(int i = 0; i < max; i++) {
						if(i != 0)
							out.print(",");
						StackTraceElement ste = st[i];
						if(ste.isNativeMethod())
							out.printf(Locale.US, "{\"func\":\"%s.%s [native]\"}", ste.getClassName(), ste.getMethodName());
						else
							out.printf(Locale.US, "{\"func\":\"%s.%s [%s:%d]\"}", ste.getClassName(), ste.getMethodName(), ste.getFileName(), ste.getLineNumber());
					}
					out.print("]}]}");
					out.flush();
				} catch(Exception ex) {}
			}
		}

		// exit() sets mExit to 0, so no restart follows an exception after exit.
		if(mExit > 0)
			ANRWatchCat.restartApp();

		if(mPrevious != null)
			mPrevious.uncaughtException(th, e);
	}

	synchronized void exit() { mExit = 0; mIsExit = true; }
	void setInfo(String info) { mInfo = info; }

	/**
	 * Bit 2 means paused, 4 means suspended and 8 means offline.
	 */
	void setFlags(int flags) {
		mPaused = (flags & 2) != 0;
		mSuspended = (flags & 4) != 0;
		mOffline = (flags & 8) != 0;
	}
}
