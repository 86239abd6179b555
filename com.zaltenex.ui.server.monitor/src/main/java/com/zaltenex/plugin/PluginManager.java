package com.zaltenex.plugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

/**
 * The designer's plug-ins: each declares the server plug-in it serves in its plugin.xml, as a
 * <code>serverPlugin</code> element of the extension point of that name.
 */
public class PluginManager
{
  public static final String EXTENSION_POINT = "com.zaltenex.ui.server.monitor.serverPlugin";

  /** The loaded plug-ins that declare a server plug-in. */
  public static List<PluginDescriptor> getPlugins()
  {
    // Builds a new list on every call by reading the extension registry again. An element without
    // an id attribute gives a descriptor with a null id.
    List<PluginDescriptor> plugins = new ArrayList<>();
    // The symbolic name is the name of the contributor that declared the element.
    for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT))
      plugins.add(new PluginDescriptor(element.getContributor().getName(), new ServerPluginDescriptor(element.getAttribute("id"))));
    return plugins;
  }
}
