/*
 * Validates and prunes the Java Card project settings stored in a project's .jcproject file. Only
 * .jcproject files in projects with the javacard nature are checked. A missing or empty
 * card_profile_id yields a WARNING and leaves the properties untouched. Otherwise every key that
 * names neither a package nor a type in the project, and is not a recognized setting, is dropped,
 * and the result is saved. Any exception becomes a WARNING carrying its message.
 */
package com.sylario.ndk.ojcf.core.builder.checkers;

import com.sylario.ndk.ojcf.core.OJCFCore;
import com.sylario.ndk.ojcf.core.cheker.CheckerStatus;
import com.sylario.ndk.ojcf.core.cheker.IChecker;
import com.sylario.ndk.ojcf.core.cheker.ICheckerStatus;

import java.util.Enumeration;
import java.util.Properties;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;

/**
 * JCProject properties resource checker.
 */
public class JCProjectPropertiesChecker implements IChecker
{
    public JCProjectPropertiesChecker()
    {
    }

    /* (non-Javadoc)
     * @see IChecker#check( org.eclipse.core.resources.IResource )
     */    
    public ICheckerStatus[] check( IResource resource ) throws CoreException
    {
        if ( !( resource instanceof IFile ) )
            return new ICheckerStatus[0];
        if ( !resource.getName().endsWith( ".jcproject" ) )
            return new ICheckerStatus[0];
        IFile file = ( IFile ) resource;
        IProject project = file.getProject();
        if ( !project.hasNature( "com.sylario.ndk.ojcf.core.javacardNature" ) )
            return new ICheckerStatus[0];
        
        // get project properties
        try
        {
            IJavaProject jproject = JavaCore.create( project );
            Properties props = OJCFCore.loadProjectProperties( project );
            
            // check card profile ID field
            String profileID = props.getProperty( "card_profile_id" );
            if ( profileID == null || profileID.equals( "" ))
                return new ICheckerStatus[]
                           { new CheckerStatus( IStatus.WARNING, project.getName() + " has no card profile ID." ) };
            
            // check entry to be sure they exist.
            for ( Enumeration<?> en = props.keys(); en.hasMoreElements(); )
            {
                String entry = ( String ) en.nextElement();                
                // Each key is tried both as a package path, with dots turned into slashes, and as
                // a fully qualified type name; for "com.foo.Wallet" the path is "com/foo/Wallet".
                IJavaElement packfrag = jproject.findElement( new Path ( entry.replace( '.', '/' ) ) );
                IType type = jproject.findType( entry );
                // A key such as "com.foo.minor_version" matches neither lookup but is kept because
                // isValidEntry accepts it.
                if ( packfrag == null && type == null )
                {
                    // the entry is not valid.
                    // delete it.
                    if ( !isValidEntry( entry ) )
                        props.remove( entry );
                }
            }
            
            // save changes
            OJCFCore.saveProjectProperties( project, props );
            // The properties are saved even when no key was removed.
            return new ICheckerStatus[0];
        }
        catch( Exception e )
        {
            return new ICheckerStatus[] { new CheckerStatus( IStatus.WARNING, e.getMessage() ) };
        }
    }
    
    
    /**
     * Accepts the card_profile_id key and any key containing minor_version or major_version; every
     * other unresolved key is removed by the caller.
     */
    private boolean isValidEntry( String entry )
    {
        if ( entry == null && "".equals( entry ) )
            return false;
        if ( "card_profile_id".equals( entry ) )
            return true;
        if ( entry.contains( "minor_version" ) )
            return true;
        if ( entry.contains( "major_version" ) )
            return true;
        
        return false;
    }
}
