/*
 * A single no-argument callback; proxyCallbackRuns expects InvokeProxyCB to run it before
 * returning.
 */
package com.tordavan;

/**
 * The game hands in its implementation; InvokeProxyCB runs it.
 */
public interface ProxyCallback {
	void cb();
}
