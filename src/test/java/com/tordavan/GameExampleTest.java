/*
 * Runs GameExample in a child JVM for calls that end the process. play passes a fresh report path
 * plus the method and its argument, collects all output, then requires that "the game ends" never
 * printed and that a restart intent was started; each test then checks the report file.
 */
package com.tordavan;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evrora.tileclub.BuildConfig;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The jobs that end the process, run through the start in a JVM of their own. */
public class GameExampleTest {
	private File report;
	private String output;

	private void play(String... call) throws Exception {
		// Creating then deleting the temp file gives a unique path that does not exist, so a file
		// there afterwards was written by the child.
		report = File.createTempFile("anr", ".json");
		report.delete();
		ProcessBuilder pb = new ProcessBuilder("java", "-Drobolectric.usePreinstrumentedJars=false", "-cp",
			System.getProperty("java.class.path"), "com.tordavan.GameExample", report.getPath());
		pb.command().addAll(java.util.Arrays.asList(call));
		Process p = pb.redirectErrorStream(true).start();
		// Reading to the end of the stream before waitFor keeps the child from blocking on a full
		// output pipe.
		output = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		assertFalse(output, output.contains("the game ends"));
		assertTrue(output, output.contains("restart: Intent { act=android.intent.action.MAIN"));
	}

	private String report() throws Exception {
		return new String(Files.readAllBytes(report.toPath()));
	}

	@Test
	public void stalledMainThreadIsReportedAndRestarted() throws Exception {
		play("createANR", "0");
		String json = report();
		assertTrue(json, json.startsWith("{\"title\":\"ANR Report\",\"ver\":\"" + BuildConfig.VERSION_NAME + "\",\"device\":\"X\",\"offline\":true,"));
		assertTrue(json, json.contains("\"type\":\"TIMEOUT\",\"info\":\"level3\""));
		assertTrue(json, json.contains("\"state\":\"BLOCKED\",\"callstack\":[{\"func\":\"com.tordavan.ANRWatchCat$4$2.run [ANRWatchCat.java:"));
	}

	@Test
	public void quitIsReportedAndRestarted() throws Exception {
		play("logQuit", "1");
		assertTrue(report(), report().contains("\"ue\":true,\"retry\":0,\"cpu\":\"X\",\"type\":\"QUIT\""));
	}

	@Test
	public void restartActivityRestartsAndEnds() throws Exception {
		play("restartActivity");
		assertFalse(report.exists());
	}
}
