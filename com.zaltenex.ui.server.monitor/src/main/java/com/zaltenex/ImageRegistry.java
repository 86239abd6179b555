package com.zaltenex;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceLocator;

/**
 * Cache of the image descriptors of the plug-ins' icons.
 */
public class ImageRegistry
{
  private static final ImageRegistry instance = new ImageRegistry();

  private final Map<String, ImageDescriptor> images = new HashMap<>();

  public static ImageRegistry getInstance()
  {
    return instance;
  }

  /**
   * The descriptor of <code>icons/path</code> in a plug-in, <code>null</code> if there is none.
   */
  public synchronized ImageDescriptor get(String pluginId, String path)
  {
    // The plug-in and path form the key. computeIfAbsent stores no null, so a missing icon is
    // looked up again on each call.
    return images.computeIfAbsent(pluginId + '/' + path,
        key -> ResourceLocator.imageDescriptorFromBundle(pluginId, "icons/" + path).orElse(null));
  }
}
