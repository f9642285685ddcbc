package com.sylario.ndk.ojcf.core.builder;

import com.sylario.ndk.ojcf.core.builder.checkers.AppletAIDChecker;
import com.sylario.ndk.ojcf.core.builder.checkers.DuplicateAIDChecker;
import com.sylario.ndk.ojcf.core.builder.checkers.JCProjectPropertiesChecker;
import com.sylario.ndk.ojcf.core.builder.checkers.PackageAIDChecker;
import com.sylario.ndk.ojcf.core.cheker.IChecker;
import com.sylario.ndk.ojcf.core.cheker.ICheckerStatus;

import java.util.ArrayList;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Javacard builder entry point.
 */
public class JavacardBuilder extends IncrementalProjectBuilder
{
    /* (non-Javadoc)
     * Resource checkers list.
     */
    protected ArrayList< IChecker > checkers = new ArrayList< IChecker >();
    
    /**
     * Default constructor.
     */
    public JavacardBuilder()
    {
        // Runs from the constructor, so an overriding initializeCheckers executes before subclass
        // field initializers.
        initializeCheckers();       
    } 
    
    /**
     * Create checkers.
     */
    protected void initializeCheckers()
    {
        // This order is the order in which checkers run on each resource, and so the order their
        // markers are created.
        addChecker( new JCProjectPropertiesChecker() );
        addChecker( new DuplicateAIDChecker() );
        addChecker( new PackageAIDChecker() );
        addChecker( new AppletAIDChecker() );
    }
    
    /**
     * Add a new checker.
     * @param checker Checker.
     */
    protected void addChecker( IChecker checker )
    {
        checkers.add( checker );
    } 
    
    /**
     * Get builder marker identifier.
     * @return Marker identifier.
     */
    protected String getMarkerID()
    {
        // Markers are both created and deleted by this exact ID. build deletes without subtypes,
        // so markers under any other ID survive a rebuild.
        return "com.sylario.ndk.ojcf.core.problem";
    }

    /**
     * Check resource.
     * @param resource Resource.
     */
    private void checkResource( IResource resource ) throws CoreException
    {
        for ( int i = 0; i < checkers.size(); i++ )
        {
            // Each checker must return a non-null array; an empty array means nothing to report.
            ICheckerStatus[] stats = checkers.get( i ).check( resource );
            for ( int j = 0; j < stats.length; j++ )
            {
                // OK statuses produce no marker. Any other severity gives one marker on the
                // checked resource, plus one per child.
                if ( stats[ j ].getSeverity() != IStatus.OK )
                {
                    addMarker( resource, stats[ j ] );
                    
                    // create child markers on other resources.
                    IStatus[] children = stats[ j ].getChildren();
                    if ( children != null && children.length > 0 )
                    {
                        for ( int k = 0; k < children.length; k++ )
                        {
                            // Children must be ICheckerStatus instances, or this cast throws. Each
                            // child carries its own resource, so one problem found on the project
                            // can mark several packages or files.
                            addMarker( ( ( ICheckerStatus ) children[ k ] ).getResource(), ( ICheckerStatus ) children[ k ] );
                        }
                    }    
                }
            }            
        }
    }
    
    /**
     * Add a builder marker.
     * @param resource
     * @param status 
     */
    private void addMarker( IResource resource, ICheckerStatus status ) throws CoreException
    {
        // The casts pick the overload at compile time. Only files receive a character range;
        // projects, folders and other resources get a message and severity only. Status
        // severities (INFO 1, WARNING 2, ERROR 4) become marker severities (0, 1, 2).
        int severity = status.matches( IStatus.ERROR ) ? IMarker.SEVERITY_ERROR
                : status.matches( IStatus.WARNING ) ? IMarker.SEVERITY_WARNING : IMarker.SEVERITY_INFO;
        if ( resource instanceof IProject )
        {
            // it s a project
            addMarker( ( IProject ) resource, status.getMessage(), severity );
        }
        else if ( resource instanceof IFolder )
        {
            // it s a folder
            addMarker( ( IFolder ) resource, status.getMessage(), severity );
        }
        else if ( resource instanceof IFile )
        {
            // it s a file
            addMarker( ( IFile ) resource, status.getMessage(), status.getCharStart(), status.getCharEnd(), severity );
        }
        else
        {
            // it s a resource.
            addMarker( resource, status.getMessage(), severity );
        }
    }

    /**
     * Add a generic builder marker.
     * @param res resource to mark.
     * @param message Marker message.
     * @param severity Marker severity.
     * @exception CoreException.
     */
    private void addMarker( IResource res, String message, int severity )
            throws CoreException
    {
        IMarker marker = res.createMarker( getMarkerID() );
        
        marker.setAttribute( IMarker.MESSAGE, message );
        marker.setAttribute( IMarker.SEVERITY, severity );
    }
    
    /**
     * Add a project builder marker.
     * @param res Resource to mark.
     * @param message Marker message.
     * @param severity Marker Severity.
     * @exception CoreException.
     */
    private void addMarker( IProject res, String message, int severity )
            throws CoreException
    {
        IMarker marker = res.createMarker( getMarkerID() );
        marker.setAttribute( IMarker.MESSAGE, message );
        marker.setAttribute( IMarker.SEVERITY, severity );
    }
    
    /**
     * Add a folder builder marker.
     * @param res Resource to mark.
     * @param message Marker message.
     * @param severity Marker Severity.
     * @exception CoreException.
     */
    private void addMarker( IFolder res, String message, int severity )
            throws CoreException
    {
        IMarker marker = res.createMarker( getMarkerID() );
        marker.setAttribute( IMarker.MESSAGE, message );
        marker.setAttribute( IMarker.SEVERITY, severity );
    }

    /**
     * Add a file builder marker.
     * @param res File to mark.
     * @param message Marker message.
     * @param charStart Start offset of the marked text.
     * @param charEnd End offset of the marked text.
     * @param severity
     * @exception CoreException.
     */
    private void addMarker( IFile res, String message, int charStart, int charEnd, int severity )
            throws CoreException
    {
        IMarker marker = res.createMarker( getMarkerID() );
        marker.setAttribute( IMarker.MESSAGE, message );
        marker.setAttribute( IMarker.SEVERITY, severity );
        
        // The range is set only when start is non-negative and end lies past it. For example,
        // -1..10 or 5..5 gives a marker on the whole file.
        if ( charStart > -1 && charEnd > charStart )
        {
            marker.setAttribute( IMarker.CHAR_START, charStart );
            marker.setAttribute( IMarker.CHAR_END, charEnd );
        }
    }
   

    /* (non-Javadoc)
     * Build javacard resources.
     * @see org.eclipse.core.resources.IncrementalProjectBuilder#build(int, java.util.Map, org.eclipse.core.runtime.IProgressMonitor)
     */
    protected IProject[] build( int kind, 
                                Map<String, String> args, 
                                IProgressMonitor monitor ) throws CoreException
    {
        // remove markers from this project
        getProject().deleteMarkers( getMarkerID(), false, IResource.DEPTH_INFINITE );
        
        // visit project resources.
        getProject().accept( new ResourceVisitor() );        
                       
        // Every build is a full pass whatever the kind: all markers of this ID are removed first,
        // then the whole project tree is checked again. Returning null asks for no deltas of other
        // projects.
        return null;
    }

    /**
     * Resource visitor.
     */
    private class ResourceVisitor implements IResourceVisitor
    {
        /**
         * Check visited resource.
         * @param resource
         * @exception CoreException
         */
        public boolean visit( IResource resource ) throws CoreException
        {
            checkResource( resource );
            // Returning true descends into members, so the project is checked first, then every
            // folder and file beneath it.
            return true;
        }
    }
}
