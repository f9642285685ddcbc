/*
 * Workbench early-startup hook whose callback performs no work.
 */
package com.sylario.ndk.ojcf.core;

import org.eclipse.ui.IStartup;

public class Startup implements IStartup{
    public void earlyStartup() 
    {
    }
}
