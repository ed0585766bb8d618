/*
 * Lets screens follow which plugins exist and close when one of them reports a result.
 */
package com.honeywell.plugins;

/**
 * Receives the plugin manager's events: plugins added and removed, and a plugin having found its
 * result.
 */
public interface PluginMonitorEventListener
{
	void onPluginAdded(SwiftPlugin plugin);

	void onPluginRemoved(SwiftPlugin plugin);

	void onPluginResultFound();
}
