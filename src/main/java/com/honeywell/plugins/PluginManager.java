/*
 * Keeps one static, process-wide registry of plugins and monitor listeners. The lists and the
 * running flag change on the calling thread, while lifecycle calls and camera events run on the
 * main thread. A plugin receives decode, failure and image events only while it is started and not
 * finished. Removing a plugin stops it, announces the removal and then destroys it, in that order.
 */
package com.honeywell.plugins;

import android.os.Handler;
import android.os.Looper;

import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.misc.HSMLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the registered plugins and monitor listeners, runs the plugins' lifecycle and hands the
 * camera's events to the running plugins on the main thread.
 */
public class PluginManager
{
	/**
	 * Copy-on-write lists let every loop iterate a snapshot, so removeAllPlugins can remove while
	 * iterating and a listener may unregister during a callback.
	 */
	private static final List<SwiftPlugin> plugins = new CopyOnWriteArrayList<SwiftPlugin>();
	private static final List<PluginMonitorEventListener> monitorListeners = new CopyOnWriteArrayList<PluginMonitorEventListener>();

	// True between startPlugins and stopPlugins
	private static boolean pluginsRunning = false;

	/**
	 * Registers a plugin once. It is shown by every monitor listener, and started at once if the
	 * plugins are running.
	 */
	public static void addPlugin(final SwiftPlugin plugin)
	{
		if (plugins.contains(plugin))
			return;
		// Added at once on the calling thread; the listener calls and the start follow on the main
		// thread, and the running flag is read only then.
		plugins.add(plugin);
		runOnMainThread(new Runnable()
		{
			public void run()
			{
				for (PluginMonitorEventListener listener : monitorListeners)
					listener.onPluginAdded(plugin);
				if (pluginsRunning)
					startPlugin(plugin);
			}
		});
	}

	/**
	 * Unregisters a plugin, stopping it first if it runs, and then destroys it.
	 */
	public static void removePlugin(final SwiftPlugin plugin)
	{
		// Removed from the list at once, so dispatch runnables that run later skip the plugin even
		// before it is stopped.
		if (!plugins.remove(plugin))
			return;
		runOnMainThread(new Runnable()
		{
			public void run()
			{
				stopPlugin(plugin);
				for (PluginMonitorEventListener listener : monitorListeners)
					listener.onPluginRemoved(plugin);
				plugin.onDestroy();
			}
		});
	}

	public static void removeAllPlugins()
	{
		for (SwiftPlugin plugin : plugins)
			removePlugin(plugin);
	}

	public static void startPlugins()
	{
		// Set before the posted loop runs; a plugin added in between may be started by both this
		// loop and addPlugin, and startPlugin's guard makes the second start do nothing.
		pluginsRunning = true;
		runOnMainThread(new Runnable()
		{
			public void run()
			{
				for (SwiftPlugin plugin : plugins)
					startPlugin(plugin);
			}
		});
	}

	public static void stopPlugins()
	{
		pluginsRunning = false;
		runOnMainThread(new Runnable()
		{
			public void run()
			{
				for (SwiftPlugin plugin : plugins)
					stopPlugin(plugin);
			}
		});
	}

	public static void onDecode(final HSMDecodeResult[] results)
	{
		runOnMainThread(new Runnable()
		{
			public void run()
			{
				for (SwiftPlugin plugin : plugins)
					if (isReceiving(plugin))
						plugin.onDecode(results);
			}
		});
	}

	public static void onDecodeFailed()
	{
		runOnMainThread(new Runnable()
		{
			public void run()
			{
				for (SwiftPlugin plugin : plugins)
					if (isReceiving(plugin))
						plugin.onDecodeFailed();
			}
		});
	}

	public static void onImage(final byte[] image, final int width, final int height)
	{
		runOnMainThread(new Runnable()
		{
			public void run()
			{
				for (SwiftPlugin plugin : plugins)
					if (isReceiving(plugin))
						plugin.onImage(image, width, height);
			}
		});
	}

	/**
	 * A listener added after plugins were registered gets onPluginAdded for each of them.
	 */
	public static void addPluginMonitorEventListener(PluginMonitorEventListener listener)
	{
		if (monitorListeners.contains(listener))
			return;
		monitorListeners.add(listener);
		// The replay runs on the calling thread and is not posted to the main thread.
		for (SwiftPlugin plugin : plugins)
			listener.onPluginAdded(plugin);
	}

	public static void removePluginMonitorEventListener(PluginMonitorEventListener listener)
	{
		monitorListeners.remove(listener);
	}

	/**
	 * After the delay, every monitor listener's onPluginResultFound runs on the main thread.
	 */
	static void signalResultFound(int delayMs)
	{
		// Always posted, even with a delay of 0, so the listeners run after the current
		// main-thread work, such as the rest of a plugin's onDecode.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
		{
			public void run()
			{
				for (PluginMonitorEventListener listener : monitorListeners)
					listener.onPluginResultFound();
			}
		}, delayMs);
	}

	private static boolean isReceiving(SwiftPlugin plugin)
	{
		return plugin.isStarted && !plugin.isFinished;
	}

	private static void startPlugin(SwiftPlugin plugin)
	{
		try
		{
			// A plugin that runs and has not finished is left as it is
			if (plugin.isStarted && !plugin.isFinished)
				return;
			// A finished plugin is started afresh: clearing isFinished lets it receive events
			// again, and an exception from onStart is logged so the other plugins still start.
			plugin.isFinished = false;
			plugin.isStarted = true;
			plugin.onStart();
		}
		catch (Exception e)
		{
			HSMLog.e(e);
		}
	}

	private static void stopPlugin(SwiftPlugin plugin)
	{
		try
		{
			if (plugin.isStarted)
			{
				// Cleared before onStop, so the plugin stops receiving events even if onStop
				// throws.
				plugin.isStarted = false;
				plugin.onStop();
			}
		}
		catch (Exception e)
		{
			HSMLog.e(e);
		}
	}

	private static void runOnMainThread(Runnable task)
	{
		// On the main thread, events run inline and synchronously; from other threads, such as
		// camera callbacks, they are queued in the order they were posted.
		if (Looper.myLooper() == Looper.getMainLooper())
			task.run();
		else
			new Handler(Looper.getMainLooper()).post(task);
	}
}
