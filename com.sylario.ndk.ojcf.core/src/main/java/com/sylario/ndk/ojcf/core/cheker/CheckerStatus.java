package com.sylario.ndk.ojcf.core.cheker;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.MultiStatus;

/**
 * Checker status; children added with add() are marked by the builder on their own resources.
 */
public class CheckerStatus extends MultiStatus implements ICheckerStatus
{
    private IResource resource;

    public CheckerStatus( int severity, String message )
    {
        this( severity, message, null );
    }

    public CheckerStatus( int severity, String message, IResource resource )
    {
        super( "com.sylario.ndk.ojcf.core", 0, message, null );
        // MultiStatus starts OK and only raises its severity with its children.
        setSeverity( severity );
        this.resource = resource;
    }

    public IResource getResource()
    {
        return resource;
    }

    public int getCharStart()
    {
        return -1;
    }

    public int getCharEnd()
    {
        return -1;
    }
}
