/*
 * Eclipse UI plugin activator that keeps the running instance in a static field, set in start and
 * cleared in stop, so static helpers can reach the bundle. getPluginURL and getSymbolicName read
 * from that instance and return null or an empty string while it is not started. getImage resolves
 * a path against the bundle root, builds an SWT image, and writes errors to the platform log.
 */
package com.sylario.ndk.ojcf.launching;

import java.net.URL;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class ActivatorLauncher extends AbstractUIPlugin
{
  private static ActivatorLauncher plugin;//singleton
  
  public ActivatorLauncher() {}
  
  public void start(BundleContext context)
    throws Exception
  {
    super.start(context);
    // Assigned only after super.start succeeds, so getDefault never exposes a half-started plugin.
    plugin = this;
  }

  public void stop(BundleContext context)
    throws Exception
  {
    // Cleared before super.stop, so helpers fall back to null or "" during shutdown.
    plugin = null;
    super.stop(context);
  }

  public static ActivatorLauncher getDefault() { 
    return plugin;
  }

  public static URL getPluginURL()
  {
    if (plugin != null) {
      return plugin.getBundle().getEntry("/");
    }
    return null;
  }
  
  public static String getSymbolicName()
  {
    if (plugin != null) {
      return plugin.getBundle().getSymbolicName();
    }
    return "";
  }
  
  public static void log(Status status)
  {
    ILog log = Platform.getLog(ActivatorLauncher.class);
    log.log(status);
  }

  public static Image getImage(String imagePath)
  {
    try
    {
      ImageDescriptor img = null;
      URL pluginURL = getPluginURL();
      if (pluginURL != null) {
        // The path is resolved relative to the bundle root, e.g. "icons/run.gif" becomes that
        // entry under "/".
        URL imgURL = new URL(pluginURL, imagePath);
        img = ImageDescriptor.createFromURL(imgURL);
        
        // Each call creates a new SWT Image, which the caller must dispose.
        return img.createImage();
      }
      
      log(new Status(IStatus.ERROR, getSymbolicName(), "Error getImage"));

    }
    catch (Exception ex)
    {
      log(new Status(IStatus.ERROR, getSymbolicName(), "Error ImageDescriptor", ex));
      ex.printStackTrace();
    }
    return null;
  }
}
