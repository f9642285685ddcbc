/*
 * Helpers shared by the plug-in tests. Before each test, the core preference for the card profile
 * path is set from the ojcf.cprofile system property. After each test, every launch is ended and
 * removed and every project is deleted with its contents. Projects get the Java and OJCF natures,
 * a src folder, an optional profile ID and a classpath of src plus the Java Card Libraries
 * container. A build runs a full build, waits for auto-build jobs and refreshes. The waiting
 * helpers pump the SWT event loop so UI tests go on, and the widget helpers search visible
 * controls of a tree.
 */
package com.sylario.ndk.ojcf.tests;

import com.sylario.ndk.ojcf.core.OJCFCore;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;

/**
 * Java Card projects in the test workspace, made as the new-project wizard makes them, on the
 * stand-in kit's sample card profile file.
 */
public abstract class JavaCardTestSupport {

    public static final String CLASSIC = "standin_classic_222";
    public static final String CONNECTED = "standin_connected_302";

    @Before
    public void useSampleProfiles() throws Exception {
        // The OSGi preferences API rejects a null value, so a test run without -Dojcf.cprofile
        // fails here.
        InstanceScope.INSTANCE.getNode("com.sylario.ndk.ojcf.core").put("CARD_PROFILE_PATH", System.getProperty("ojcf.cprofile"));
    }

    @After
    public void cleanUp() throws Exception {
        // Launches are ended before the projects are deleted, so no process started from a project
        // still runs while its files go.
        cleanLaunches();
        // The first true deletes the project's files on disk too; the second forces deletion even
        // when the workspace is out of sync with the disk.
        for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects())
            project.delete(true, true, null);
    }

    public static void cleanLaunches() throws Exception {
        for (ILaunch launch : DebugPlugin.getDefault().getLaunchManager().getLaunches()) {
            launch.terminate();
            // a launch with no process, such as that of a Java Card launch configuration, never ends
            while (launch.getProcesses().length > 0 && !launch.isTerminated())
                spin();
            // Removing every launch keeps waitForLastProcess in the next test from finding a
            // launch of an earlier test.
            DebugPlugin.getDefault().getLaunchManager().removeLaunch(launch);
        }
    }

    public static IJavaProject createProject(String name, String profileID) throws Exception {
        return createProject(name, profileID, null);
    }

    /** A project stored at the given location, or in the workspace folder when it is null. */
    public static IJavaProject createProject(String name, String profileID, IPath location) throws Exception {
        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        IProject project = root.getProject(name);
        IProjectDescription created = ResourcesPlugin.getWorkspace().newProjectDescription(name);
        created.setLocation(location);
        project.create(created, null);
        project.open(null);
        // The src folder must exist before setRawClasspath below, whose source entry points at
        // /name/src.
        project.getFolder("src").create(true, true, null);
        IProjectDescription description = project.getDescription();
        description.setNatureIds(new String[] { JavaCore.NATURE_ID, OJCFCore.NATURE_ID });
        project.setDescription(description, null);
        IJavaProject javaProject = JavaCore.create(project);
        if (profileID != null)
            OJCFCore.setProfileID(javaProject, profileID);
        // This classpath replaces the default one of a new Java project, in which the project root
        // is the source folder.
        javaProject.setRawClasspath(new IClasspathEntry[] { JavaCore.newSourceEntry(new Path("/" + name + "/src")),
                JavaCore.newContainerEntry(new Path(OJCFCore.JCDK_CONTAINER_PATH)) }, null);
        return javaProject;
    }

    public static IPackageFragment createPackage(IJavaProject project, String name) throws Exception {
        IFolder src = project.getProject().getFolder("src");
        return project.getPackageFragmentRoot(src).createPackageFragment(name, true, null);
    }

    /** An applet class whose process() answers 63 42 to the instruction 0x42. */
    public static ICompilationUnit createApplet(IPackageFragment pkg, String name) throws Exception {
        return pkg.createCompilationUnit(name + ".java", "package " + pkg.getElementName() + ";\n"
                + "import javacard.framework.*;\n"
                + "public class " + name + " extends Applet {\n"
                + "  private " + name + "() { register(); }\n"
                + "  public static void install(byte[] bArray, short bOffset, byte bLength) throws ISOException { new " + name + "(); }\n"
                + "  public void process(APDU apdu) throws ISOException {\n"
                + "    if (apdu.getBuffer()[1] == 0x42) ISOException.throwIt((short) 0x6342);\n"
                + "  }\n"
                + "}\n", true, null);
    }

    public static void build(IJavaProject project) throws Exception {
        project.getProject().build(IncrementalProjectBuilder.FULL_BUILD, null);
        // Waiting on the auto-build family covers builds triggered by the resource changes.
        // refreshLocal then brings in files written straight to disk, which the workspace would
        // otherwise not see.
        Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
        project.getProject().refreshLocal(IResource.DEPTH_INFINITE, null);
    }

    /** The process of the newest launch, once it has ended; the UI keeps running meanwhile. */
    public static IProcess waitForLastProcess() throws Exception {
        ILaunch[] launches = DebugPlugin.getDefault().getLaunchManager().getLaunches();
        // The newest launch is last in the array. With no launch, or one without a process, this
        // throws ArrayIndexOutOfBoundsException.
        IProcess process = launches[launches.length - 1].getProcesses()[0];
        long end = System.currentTimeMillis() + 60000;
        // After 60 seconds the process is returned even if it still runs, so callers must check
        // isTerminated themselves.
        while (!process.isTerminated() && System.currentTimeMillis() < end)
            spin();
        return process;
    }

    public static void waitForPort(int port) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            try (Socket socket = new Socket("localhost", port)) {
                return;
            } catch (Exception e) {
                spin();
            }
        }
        throw new AssertionError("nothing listens on port " + port);
    }

    public static <T extends Control> List<T> find(Control control, Class<T> type) {
        List<T> found = new ArrayList<T>();
        // isVisible is false also when an ancestor is hidden, so controls of a page not shown are
        // skipped even though the recursion still walks into them.
        if (type.isInstance(control) && control.isVisible())
            found.add(type.cast(control));
        if (control instanceof Composite)
            for (Control child : ((Composite) control).getChildren())
                found.addAll(find(child, type));
        return found;
    }

    public static Text textShowing(Control control, String value) {
        for (Text text : find(control, Text.class))
            if (text.getText().equals(value))
                return text;
        // The failure lists every visible field's text, to show what was there instead.
        List<String> shown = new ArrayList<String>();
        for (Text text : find(control, Text.class))
            shown.add(text.getText());
        throw new AssertionError("no field shows " + value + " in " + shown);
    }

    public static void check(Control control, String label) {
        for (Button button : find(control, Button.class)) {
            if (button.getText().equals(label)) {
                button.setSelection(true);
                // SWT's setSelection sends no event, so Selection is sent by hand for the
                // listeners to run. On a push button setSelection does nothing, but the listeners
                // still fire.
                button.notifyListeners(SWT.Selection, new Event());
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    public static void spin() throws InterruptedException {
        Display display = Display.getCurrent();
        // Display.getCurrent is null off the UI thread, and then only the sleep happens; on it,
        // every pending event is dispatched first.
        while (display != null && display.readAndDispatch())
            ;
        // The 50 ms pause keeps the waiting loops of the callers from busy-spinning.
        Thread.sleep(50);
    }
}
