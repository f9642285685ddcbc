/*
 * Checks the plug-in core in a test workspace. Each test makes a project on the classic sample
 * profile through JavaCardTestSupport and often builds it. It then reads back OJCFCore's markers
 * by message and severity, the entries of the Java Card Libraries container, or whether a unit
 * counts as an applet. Later steps of a test change the AIDs or the project properties and build
 * again, so each assertion depends on the state the steps before it left.
 */
package com.sylario.ndk.ojcf.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sylario.ndk.ojcf.core.OJCFCore;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.JavaCore;
import org.junit.Test;

/**
 * The Java Card builder's markers, the Java Card Libraries container and applet detection.
 */
public class CoreTest extends JavaCardTestSupport {

    /**
     * Only markers of exactly OJCFCore.MARKER_TYPE on the resource itself count (no subtypes,
     * DEPTH_ZERO), so a marker on a package folder does not show up in the project's list.
     */
    private static List<String> markers(IResource resource) throws Exception {
        List<String> messages = new ArrayList<String>();
        for (IMarker marker : resource.findMarkers(OJCFCore.MARKER_TYPE, false, IResource.DEPTH_ZERO))
            messages.add((String) marker.getAttribute(IMarker.MESSAGE));
        return messages;
    }

    /**
     * Returns the severity of the first such marker with exactly this message. It gives -1 both
     * when no marker matches and when the marker has no severity attribute.
     */
    private static int severity(IResource resource, String message) throws Exception {
        for (IMarker marker : resource.findMarkers(OJCFCore.MARKER_TYPE, false, IResource.DEPTH_ZERO))
            if (message.equals(marker.getAttribute(IMarker.MESSAGE)))
                return marker.getAttribute(IMarker.SEVERITY, -1);
        return -1;
    }

    @Test
    public void containerHoldsTheProfileClasspathAndAppletsCompile() throws Exception {
        IJavaProject project = createProject("container", CLASSIC);
        IClasspathEntry[] entries = JavaCore.getClasspathContainer(new Path(OJCFCore.JCDK_CONTAINER_PATH), project).getClasspathEntries();
        assertEquals(1, entries.length);
        // The container's only entry must be the first classpath element of the project's card
        // profile.
        assertEquals(OJCFCore.getCardProfile(project.getProject(), false).getClasspath().get(0), entries[0].getPath().toOSString());
        ICompilationUnit applet = createApplet(createPackage(project, "a.b"), "Wallet");
        build(project);
        // All problem markers, subtypes included, minus the OJCFCore ones must be zero, so any
        // problem from another builder, such as a compile error in the applet, fails the test.
        assertEquals(0, project.getProject().findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE).length
                - project.getProject().findMarkers(OJCFCore.MARKER_TYPE, false, IResource.DEPTH_INFINITE).length);
        assertTrue(project.getProject().getFile("bin/a/b/Wallet.class").exists());
        assertTrue(OJCFCore.isJavacardApplet(applet));
    }

    @Test
    public void abstractAppletIsNoApplet() throws Exception {
        IJavaProject project = createProject("abstract", CLASSIC);
        // An abstract subclass of Applet must not count as an applet.
        ICompilationUnit unit = createPackage(project, "a").createCompilationUnit("Base.java",
                "package a;\npublic abstract class Base extends javacard.framework.Applet {}\n", true, null);
        assertFalse(OJCFCore.isJavacardApplet(unit));
    }

    @Test
    public void builderMarksDuplicateAndMissingAIDs() throws Exception {
        IJavaProject project = createProject("markers", CLASSIC);
        IPackageFragment first = createPackage(project, "one");
        IPackageFragment second = createPackage(project, "two");
        createApplet(first, "First");
        ICompilationUnit applet = createApplet(second, "Second");
        assertTrue(OJCFCore.setPackageAID(first, "01 02 03 04 05").isOK());
        // The two strings differ as text but give the same five bytes, which the builder is
        // expected to mark as a duplicate on both packages and the project.
        assertTrue(OJCFCore.setPackageAID(second, "01 02 03 04 5").isOK());
        build(project);
        assertTrue(markers(project.getProject()).contains("Duplicate AID"));
        assertTrue(markers(first.getResource()).contains("Duplicate AID:1:2:3:4:5"));
        assertTrue(markers(second.getResource()).contains("Duplicate AID:1:2:3:4:5"));
        assertTrue(markers(applet.getResource()).contains("Applet has no AID"));
        // A missing applet AID is expected only as an info marker, not a warning.
        assertEquals(IMarker.SEVERITY_INFO, severity(applet.getResource(), "Applet has no AID"));

        assertTrue(OJCFCore.setAppletAID(applet, "01 02 03 04 05 01").isOK());
        Properties props = OJCFCore.loadProjectProperties(project.getProject());
        // Removing the profile ID and adding an AID for a class that does not exist sets up the
        // next build. That build should raise the missing-profile warning, and the later rebuild
        // should drop the unknown entry.
        props.remove("card_profile_id");
        props.setProperty("gone.Nothing", "01 02 03 04 05 02");
        OJCFCore.saveProjectProperties(project.getProject(), props);
        build(project);
        assertTrue(markers(applet.getResource()).isEmpty());
        assertTrue(markers(project.getProject().getFile(".jcproject")).contains("markers has no card profile ID."));
        assertEquals(IMarker.SEVERITY_WARNING, severity(project.getProject().getFile(".jcproject"), "markers has no card profile ID."));

        OJCFCore.setProfileID(project, CLASSIC);
        build(project);
        assertTrue(markers(project.getProject().getFile(".jcproject")).isEmpty());
        // By now the entry for the missing class gone.Nothing must have been removed from the
        // stored properties.
        assertNull(OJCFCore.loadProjectProperties(project.getProject()).getProperty("gone.Nothing"));
    }
}
