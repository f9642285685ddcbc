/*
 * Finds AIDs shared by more than one package or applet in a Java Card project. It runs only when
 * handed a project with the javacard nature. It walks the project's source package fragments and
 * files each readable package AID and applet AID into one table keyed by a normalized form of the
 * AID. Any key with two or more entries yields one INFO child status per entry, pointing at that
 * package's or unit's resource. All children are grouped under one INFO parent on the project, so
 * the builder can mark every member as well as the project.
 */
package com.sylario.ndk.ojcf.core.builder.checkers;

import com.sylario.ndk.ojcf.core.OJCFCore;
import com.sylario.ndk.ojcf.core.cheker.CheckerStatus;
import com.sylario.ndk.ojcf.core.cheker.IChecker;
import com.sylario.ndk.ojcf.core.cheker.ICheckerStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;

/**
 * Search for duplicate aid.
 */
public class DuplicateAIDChecker implements IChecker
{
    /**
     * Default constructor.
     */
    public DuplicateAIDChecker()
    {
        super();
    }
    
    /* (non-Javadoc)
     * @see IChecker#check( org.eclipse.core.resources.IResource )
     */    
    public ICheckerStatus[] check( IResource resource ) throws CoreException
    {
        if ( !( resource instanceof IProject ) )
            return new ICheckerStatus[0];
        IProject project = ( IProject ) resource;
        if ( !project.hasNature( "com.sylario.ndk.ojcf.core.javacardNature" ) )
            return new ICheckerStatus[0];

        ArrayList<CheckerStatus> problems = new ArrayList<CheckerStatus>();        
        // get package fragments
        IJavaProject jproject = JavaCore.create( project );
        // The list includes binary fragments too; the K_SOURCE test below keeps only those backed
        // by source.
        IPackageFragment[] packagesFragments = jproject.getPackageFragments();        
        // create a hashtable. It holds aid and related packages or applets 
        Map<String, List<Object>> aidTable = new HashMap<String, List<Object>>();
        List<Object> aidList = null;
        IStatus status = null;
        String aid = null;
        for ( int i = 0; i < packagesFragments.length; i++ )
        {
            if ( packagesFragments[ i ].getKind() == IPackageFragmentRoot.K_SOURCE )
            {
                // get package information
                status = OJCFCore.getPackageAID( packagesFragments[ i ] );
                // A package whose AID cannot be read is left out of the table, but its compilation
                // units are still scanned below.
                if ( status.getSeverity() == IStatus.OK )
                {
                    // store it
                    aid = evalAID( status.getMessage() );
                    aidList = aidTable.get( aid );
                    if ( aidList == null )
                    {
                        aidList = new ArrayList<Object>();
                        aidList.add( packagesFragments[ i ] );
                        aidTable.put( aid, aidList );
                    }
                    else aidList.add( packagesFragments[ i ] );                   
                }
                    
                // analyze package content
                ICompilationUnit[] units = packagesFragments[ i ].getCompilationUnits();
                for ( int j = 0; j < units.length; j++ )
                {
                    // it s an applet ?
                    status = OJCFCore.getAppletAID( units[ j ] );
                    if ( status.getSeverity() == IStatus.OK )
                    {
                        // store it
                        aid = evalAID( status.getMessage() );
                        aidList = aidTable.get( aid );
                        if ( aidList == null )
                        {
                            aidList = new ArrayList<Object>();
                            aidList.add( units[ j ] );
                            aidTable.put( aid, aidList );
                        }
                        else aidList.add( units[ j ] );                   
                    }
                }
            }
        }      
        
        // find duplicate aid.
        for( Iterator<String> iter = aidTable.keySet().iterator(); iter.hasNext(); )
        {            
            aid = iter.next();
            aidList = aidTable.get( aid );
            // A single entry means the AID is unique; only lists of two or more are reported.
            if ( aidList.size() > 1 )
            {
                for ( Iterator<Object> iterator = aidList.iterator(); iterator.hasNext(); )
                {
                   Object element = iterator.next();
                   if ( element instanceof IPackageFragment )
                   {
                       IPackageFragment unit = ( IPackageFragment ) element;
                       problems.add( new CheckerStatus( IStatus.INFO, "Duplicate AID:" + aid, unit.getResource() ) );
                   }
                   else if ( element instanceof ICompilationUnit )
                   {
                       ICompilationUnit unit = ( ICompilationUnit ) element;
                       problems.add( new CheckerStatus( IStatus.INFO, "Duplicate AID:" + aid, unit.getResource() ) );
                   }
                }
            }
        }        
        
        // report a duplicate aid problem
        ICheckerStatus[] stats = new CheckerStatus[0];
        if ( problems.size() > 0 )
        {
            CheckerStatus stat = new CheckerStatus( IStatus.INFO, "Duplicate AID", project );
            for ( int i = 0; i < problems.size(); i++ )
                stat.add( problems.get( i ) );
            stats = new CheckerStatus[] { stat };
        }
        
        return stats;
    }

    /**
     * Tranfom aid to string
     */
    private String evalAID( String aid )
    {
        // Rebuilds the AID from the integers returned by parseAID, joined by colons; for example,
        // values 160, 0 and 1 give "160:0:1". Two AIDs written differently but parsed to the same
        // values therefore share one table key.
        int[] values = OJCFCore.parseAID( aid );
        StringBuffer buffer = new StringBuffer();
        for ( int i = 0; i < values.length; i++ )
        {
            buffer.append( values[ i ] + "" );
            // The check stops a colon from trailing the last value.
            if ( i < ( values.length - 1 ) )
                buffer.append( ":" );
        }
        
        return buffer.toString();
    }
}
