/*
 * Records or repairs the AID of each Java package folder. Only folders that JavaCore maps to a
 * package fragment are checked, and a fragment without Java resources has its AID information
 * removed. Otherwise the AID read from the fragment is stored in the folder's RESOURCE_AID
 * persistent property. When the AID cannot be read, the stored copy is written back silently, and
 * an INFO status is returned only if no copy exists.
 */
package com.sylario.ndk.ojcf.core.builder.checkers;

import com.sylario.ndk.ojcf.core.OJCFCore;
import com.sylario.ndk.ojcf.core.cheker.CheckerStatus;
import com.sylario.ndk.ojcf.core.cheker.IChecker;
import com.sylario.ndk.ojcf.core.cheker.ICheckerStatus;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.JavaCore;

/**
 * Check Package AID.
 */
public class PackageAIDChecker implements IChecker
{
    public PackageAIDChecker()
    {
    }

    /* (non-Javadoc)
     * @see IChecker#check( org.eclipse.core.resources.IResource )
     */    
    public ICheckerStatus[] check( IResource resource ) throws CoreException
    {
        if ( !( resource instanceof IFolder ) )
            return new ICheckerStatus[0];
        IFolder folder = ( IFolder ) resource;
        // ckeck if folder represents a package
        IJavaElement element = JavaCore.create( folder );
        if ( ! ( element instanceof IPackageFragment ) )
            return new ICheckerStatus[0];
        
        // package fragment
        IPackageFragment packFragment = ( IPackageFragment ) element;
        // Packages with no Java resources of their own, such as folders holding only subpackages,
        // are cleared rather than reported.
        if ( !packFragment.containsJavaResources() )
        {
            // remove package information
            OJCFCore.removePackageAID( packFragment );
            return new ICheckerStatus[0];
        }
        
        // javacard package
        IStatus aidStatus = OJCFCore.getPackageAID( packFragment );
        // Read before the save below, so this holds the value kept by an earlier build.
        String oldAID = resource.getPersistentProperty( OJCFCore.RESOURCE_AID );
        if ( aidStatus.getSeverity() != IStatus.OK )
        {
            if ( oldAID != null )
            {
                // restore it
                OJCFCore.setPackageAID( packFragment, oldAID );
                // Restoring counts as success, so no marker is produced for this folder.
                return new ICheckerStatus[0];
            }
            
            // error
            return new ICheckerStatus[] { new CheckerStatus( IStatus.INFO, "Package has no AID" ) };
        }
        
        // save status
        resource.setPersistentProperty( OJCFCore.RESOURCE_AID, aidStatus.getMessage() );
        return new ICheckerStatus[0];
    }
}
