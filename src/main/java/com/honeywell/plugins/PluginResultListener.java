package com.honeywell.plugins;

/**
 * Marker interface of every plugin result listener.
 */
public interface PluginResultListener
{
}
