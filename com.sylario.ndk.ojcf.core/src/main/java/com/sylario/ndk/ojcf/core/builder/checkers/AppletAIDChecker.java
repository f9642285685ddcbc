/*
 * Records or repairs the AID of a Java Card applet source file. Only .java files that JavaCore
 * maps to a compilation unit and that OJCFCore treats as an applet are examined. The AID read from
 * the unit is copied into the file's RESOURCE_AID persistent property, which serves as the last
 * good value. When the AID cannot be read, that stored value is written back into the unit and
 * nothing is reported; only when no stored value exists is an INFO status returned.
 */
package com.sylario.ndk.ojcf.core.builder.checkers;

import com.sylario.ndk.ojcf.core.OJCFCore;
import com.sylario.ndk.ojcf.core.cheker.CheckerStatus;
import com.sylario.ndk.ojcf.core.cheker.IChecker;
import com.sylario.ndk.ojcf.core.cheker.ICheckerStatus;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.JavaCore;

/**
 * Applet aid checker.
 */
public class AppletAIDChecker implements IChecker
{
    public AppletAIDChecker()
    {
    }

    /* (non-Javadoc)
     * @see IChecker#check( org.eclipse.core.resources.IResource )
     */    
    public ICheckerStatus[] check( IResource resource ) throws CoreException
    {
        if ( !( resource instanceof IFile ) )
            return new ICheckerStatus[0];
        if ( !resource.getName().endsWith( ".java" ) )
            return new ICheckerStatus[0];
        IJavaElement elem = JavaCore.create( resource );
        if ( !( elem instanceof ICompilationUnit ) )
            return new ICheckerStatus[0]; 
        // evaluate if java file is an applet
        ICompilationUnit unit = ( ICompilationUnit ) elem;
        if ( !OJCFCore.isJavacardApplet( unit ) )
            return new ICheckerStatus[0];
        
        // javacard applet
        IStatus aidStatus = OJCFCore.getAppletAID( unit );
        // Read before the save below, so this holds the value kept by an earlier build, not the
        // current one.
        String oldAID = resource.getPersistentProperty( OJCFCore.RESOURCE_AID );
        if ( aidStatus.getSeverity() != IStatus.OK )
        {
            if ( oldAID != null )
            {
                // restore it
                OJCFCore.setAppletAID( unit, oldAID );
                // Restoring counts as success, so no marker is produced for this file.
                return new ICheckerStatus[0];
            }
            
            // error
            return new ICheckerStatus[] { new CheckerStatus( IStatus.INFO, "Applet has no AID" ) };
        }
        
        // save status
        resource.setPersistentProperty( OJCFCore.RESOURCE_AID, aidStatus.getMessage() );
        return new ICheckerStatus[0];
    }

}
