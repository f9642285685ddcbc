package com.sylario.ndk.ojcf.core;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Plug-in activator of the Java Card core; its preference store holds the workspace Java Card
 * preferences.
 */
public class ActivatorCore extends AbstractUIPlugin
{
   private static ActivatorCore plugin;

   public void start(BundleContext context) throws Exception
   {
      super.start(context);
      plugin = this;
   }

   public void stop(BundleContext context) throws Exception
   {
      plugin = null;
      super.stop(context);
   }

   public static ActivatorCore getDefault()
   {
      return plugin;
   }
}
