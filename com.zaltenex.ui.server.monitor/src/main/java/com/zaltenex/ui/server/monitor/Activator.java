/*
 * Holds the plugin's lifecycle: start stores the running instance in a static field for
 * getInstance, stop closes all server monitor views before clearing it, and getIcon reads images
 * from the shared registry under this plugin's ID.
 */
package com.zaltenex.ui.server.monitor;

import com.zaltenex.ImageRegistry;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class Activator extends AbstractUIPlugin
{
  public static final String PLUGIN_ID = "com.zaltenex.ui.server.monitor";

  private static Activator instance;


  public Activator()
  {
    super();
  }

  @Override
  public void start(BundleContext context) throws Exception
  {
    super.start(context);
    instance = this;
  }

  @Override
  public void stop(BundleContext context) throws Exception
  {
    // Views are closed first, while the instance is still set and before the superclass stops the
    // plugin.
    ServerMonitorView.closeAll();
    instance = null;
    super.stop(context);
  }

  public static Activator getInstance()
  {
    return instance;
  }


  public static ImageDescriptor getIcon(String path)
  {
    return ImageRegistry.getInstance().get(PLUGIN_ID, path);
  }

}
