package com.zaltenex.plugin;

/**
 * A server plug-in, by its id.
 */
public class ServerPluginDescriptor
{
  private final String id;

  ServerPluginDescriptor(String id)
  {
    this.id = id;
  }

  /**
   * Null when the declaring element has no id attribute.
   */
  public String getID()
  {
    return this.id;
  }
}
