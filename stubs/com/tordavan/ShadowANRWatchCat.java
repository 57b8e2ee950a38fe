// Stand-in for the plug-in's native library, which is not rebuilt here: a Robolectric shadow of
// ANRWatchCat's four native methods. It records each call with its arguments and returns 0.
package com.tordavan;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ANRWatchCat.class)
public class ShadowANRWatchCat {
	public static final List<String> calls = new CopyOnWriteArrayList<>();

	@Implementation
	protected static int acbCall(long tsMono, long tsRt, long tsPrev, long tsExec, long flags) {
		calls.add("acbCall " + tsMono + " " + tsRt + " " + tsPrev + " " + tsExec + " " + flags);
		return 0;
	}

	@Implementation
	protected static void anrCall(int pause) {
		calls.add("anrCall " + pause);
	}

	@Implementation
	protected static int uepCall() {
		calls.add("uepCall");
		return 0;
	}

	@Implementation
	protected static int gwpCall() {
		calls.add("gwpCall");
		return 0;
	}
}
