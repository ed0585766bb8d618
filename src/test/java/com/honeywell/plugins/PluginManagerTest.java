/*
 * Checks, under Robolectric, how the static PluginManager drives SwiftPlugin subclasses. The inner
 * Plugin appends each lifecycle and decode callback to the shared events string, and each test
 * compares that string, and the shared TestBarcodes.Monitor, with the expected sequence. The
 * manager's state outlives a test, so tearDown stops and removes every plugin and unregisters the
 * monitor after each one.
 */
package com.honeywell.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.honeywell.TestBarcodes;
import com.honeywell.barcode.HSMDecodeResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PluginManagerTest
{
	private final TestBarcodes.Monitor monitor = new TestBarcodes.Monitor();
	private final StringBuilder events = new StringBuilder();

	private class Plugin extends SwiftPlugin
	{
		Plugin() { super(RuntimeEnvironment.getApplication()); }

		@Override protected void onStart() { events.append("start "); }
		@Override protected void onStop() { events.append("stop "); }
		@Override protected void onDestroy() { events.append("destroy "); }
		/**
		 * Finishing inside the first decode is what the first test relies on: after it, the plugin
		 * gets no events until startPlugins runs again.
		 */
		@Override protected void onDecode(HSMDecodeResult[] results) { events.append("decode "); finish(); }
		@Override protected void onDecodeFailed() { events.append("failed "); }
	}

	@After
	public void tearDown()
	{
		// Stopping before removing lets each plugin get its stop before destroy, as removePlugin
		// does in the first test.
		PluginManager.stopPlugins();
		PluginManager.removeAllPlugins();
		PluginManager.removePluginMonitorEventListener(monitor);
	}

	@Test
	public void pluginsGetEventsOnlyWhileRunningAndUntilTheyFinish()
	{
		Plugin plugin = new Plugin();
		PluginManager.addPlugin(plugin);
		PluginManager.onDecodeFailed();
		PluginManager.startPlugins();
		PluginManager.onDecodeFailed();
		// An empty result array still counts as a decode and reaches the plugin.
		PluginManager.onDecode(new HSMDecodeResult[0]);
		PluginManager.onDecodeFailed();
		PluginManager.startPlugins();
		PluginManager.onDecodeFailed();
		PluginManager.removePlugin(plugin);
		PluginManager.onDecodeFailed();
		// Trace: the failure before startPlugins is dropped; then start, failed and decode, which
		// finishes the plugin; the next failure is dropped; the second startPlugins restarts it
		// and gives start and failed; removePlugin gives stop then destroy; the last failure
		// reaches nobody.
		assertEquals("start failed decode start failed stop destroy ", events.toString());
	}

	@Test
	public void monitorsSeeEveryPluginAndThoseAddedWhileRunningStartAtOnce()
	{
		Plugin first = new Plugin();
		PluginManager.addPlugin(first);
		PluginManager.addPluginMonitorEventListener(monitor);
		// A monitor added after a plugin is still told about that plugin.
		assertEquals(1, monitor.plugins.size());
		PluginManager.startPlugins();
		Plugin second = new Plugin();
		PluginManager.addPlugin(second);
		assertEquals(2, monitor.plugins.size());
		// The second plugin starts at once because plugins are already running, so there are two
		// starts.
		assertEquals("start start ", events.toString());

		second.signalResultFound(0);
		assertEquals(0, monitor.resultsFound);
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		// The result signal reaches the monitor only once the main looper runs, so the count is 0
		// before idle and 1 after.
		assertEquals(1, monitor.resultsFound);
		PluginManager.removeAllPlugins();
		assertTrue(monitor.plugins.isEmpty());
	}
}
