package com.zaltenex.plugin;

/**
 * A plug-in loaded in the designer and the server plug-in it serves.
 */
public class PluginDescriptor
{
  public final String symbolicName;

  public final ServerPluginDescriptor serverPluginDescriptor;

  /**
   * Package-private, so descriptors are created within this package, as PluginManager does.
   */
  PluginDescriptor(String symbolicName, ServerPluginDescriptor serverPluginDescriptor)
  {
    this.symbolicName = symbolicName;
    this.serverPluginDescriptor = serverPluginDescriptor;
  }
}
