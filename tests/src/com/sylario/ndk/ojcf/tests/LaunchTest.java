/*
 * Drives the JCWDE, CREF and script launch types end to end on a freshly built applet project and
 * checks what the running simulator answers. Each test first calls appletProject with its own
 * port. That call fills the project, applet and profile fields every helper reads, and it points
 * all three tool port options at that port. The test then launches a working copy built by
 * configuration, waits for the port, and uses run to send scripts with apdutool and read back the
 * output file. One test instead builds the CREF and script tab groups inside a shell.
 */
package com.sylario.ndk.ojcf.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sylario.ndk.ojcf.core.CardProfile;
import com.sylario.ndk.ojcf.core.OJCFCore;
import com.sylario.ndk.ojcf.core.preferences.JCPreferenceConstants;
import com.sylario.ndk.ojcf.core.preferences.JCProperty;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.ui.ILaunchConfigurationTabGroup;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.debug.core.JDIDebugModel;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/**
 * The three Java Card launch types through their delegates, on real configurations.
 */
public class LaunchTest extends JavaCardTestSupport {

    /**
     * Set by appletProject; every helper and test below assumes it has already run.
     */
    private IJavaProject project;
    private ICompilationUnit applet;
    private CardProfile profile;

    /**
     * Gives the package and the Wallet applet their AIDs, then writes one port into the JCWDE,
     * CREF and apdutool options, so whichever simulator a test starts listens where run sends. The
     * options are saved before the build, and the profile is read last. Each test passes a
     * different port, 9311 to 9315, so simulators from separate tests do not collide.
     */
    private void appletProject(int port) throws Exception {
        project = createProject("launch", CLASSIC);
        IPackageFragment pkg = createPackage(project, "a.b.wallet");
        applet = createApplet(pkg, "Wallet");
        OJCFCore.setPackageAID(pkg, "01 02 03 04 05 06 07 08 09");
        OJCFCore.setAppletAID(applet, "01 02 03 04 05 06 07 08 09 00 01");
        JCProperty property = new JCProperty(project.getProject());
        property.getStore().setValue(JCPreferenceConstants.JCWDE_CL_OPTIONS_p, "" + port);
        property.getStore().setValue(JCPreferenceConstants.CREF_CL_OPTIONS_p, "" + port);
        property.getStore().setValue(JCPreferenceConstants.APDU_TOOL_CL_OPTIONS_p, "" + port);
        property.save();
        build(project);
        profile = OJCFCore.getCardProfile(project.getProject(), false);
    }

    /**
     * The working copy has no container, so it is a local configuration named after its type ID;
     * only the project attribute is set here.
     */
    private ILaunchConfigurationWorkingCopy configuration(String type) throws CoreException {
        ILaunchConfigurationWorkingCopy wc = DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurationType(type).newInstance(null, type);
        wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, project.getElementName());
        return wc;
    }

    /**
     * JCWDE launches take the applet's fully qualified class as the main type; one test replaces
     * it with a class that does not exist.
     */
    private ILaunchConfigurationWorkingCopy jcwde() throws CoreException {
        ILaunchConfigurationWorkingCopy wc = configuration("EclipseOJCF.JCWDE.launchConfigurationType");
        wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, "a.b.wallet.Wallet");
        return wc;
    }

    /** Runs a script with apdutool against the card on the port and returns its output. */
    private String run(String script, int port) throws Exception {
        // Every call writes to the same apdu.out, so the file holds only this run's output. The
        // script must start without error and its process must exit 0 before the file is read.
        File output = new File(project.getProject().getLocation() + "/apdu.out");
        assertTrue(OJCFCore.runScript(profile, script, new String[] { "-p " + port, "-o " + output }).isOK());
        assertEquals(0, waitForLastProcess().getExitValue());
        return new String(Files.readAllBytes(output.toPath()));
    }

    private String script(String text) throws Exception {
        File file = new File(project.getProject().getLocation() + "/test.script");
        // Wraps the commands between powerup and powerdown lines and overwrites test.script in the
        // project folder; the returned path is what run takes as the script.
        Files.write(file.toPath(), ("powerup;\n" + text + "\npowerdown;\n").getBytes());
        return file.getPath();
    }

    @Test
    public void jcwdeRunsTheAppletAndTheScriptLaunchTalksToIt() throws Exception {
        appletProject(9311);
        jcwde().launch("run", null);
        waitForPort(9311);
        // The expected line echoes the create command: Lc 0d is 13 bytes, made of the length byte
        // 0b, the 11 applet AID bytes and a trailing 00.
        assertTrue(run(OJCFCore.generateCreateAppletScript(applet).getMessage(), 9311).contains("INS: b8, P1: 00, P2: 00, Lc: 0d, 0b, 01, 02, 03, 04, 05, 06, 07, 08, 09, 00, 01, 00, Le: 00, SW1: 90, SW2: 00"));
        // The select script's path is kept because the script launch below reuses it as its file.
        String select = OJCFCore.generateSelectAppletScript(applet).getMessage();
        assertTrue(run(select, 9311).contains("SW1: 90, SW2: 00"));
        // Selects the applet by its 11-byte AID, then sends the 0x80 0x42 command and expects
        // status 63 42 back.
        assertTrue(run(script("0x00 0xA4 0x04 0x00 0x0b 0x01 0x02 0x03 0x04 0x05 0x06 0x07 0x08 0x09 0x00 0x01 0x7F;\n0x80 0x42 0x00 0x00 0x00 0x7F;"), 9311)
                .contains("INS: 42, P1: 00, P2: 00, Lc: 00, Le: 00, SW1: 63, SW2: 42"));

        // The script launch reads its script path from EclipseOJCF.SCRIPT.file and runs it against
        // the simulator still listening from the JCWDE launch.
        ILaunchConfigurationWorkingCopy wc = configuration("EclipseOJCF.SCRIPT.launchConfigurationType");
        wc.setAttribute("EclipseOJCF.SCRIPT.file", select);
        wc.launch("run", null);
        assertEquals(0, waitForLastProcess().getExitValue());
    }

    @Test
    public void jcwdeDebugStopsAtABreakpointInProcess() throws Exception {
        appletProject(9312);
        // Keeps the suspend at the breakpoint from switching or prompting for a perspective change
        // while the test polls.
        InstanceScope.INSTANCE.getNode("org.eclipse.debug.ui").put("org.eclipse.debug.ui.switch_perspective_on_suspend", "never");
        JDIDebugModel.createLineBreakpoint(applet.getResource(), "a.b.wallet.Wallet", 7, -1, -1, 0, true, null);
        jcwde().launch("debug", null);
        waitForPort(9312);
        assertTrue(run(OJCFCore.generateCreateAppletScript(applet).getMessage(), 9312).contains("SW1: 90, SW2: 00"));
        String script = script("0x00 0xA4 0x04 0x00 0x0b 0x01 0x02 0x03 0x04 0x05 0x06 0x07 0x08 0x09 0x00 0x01 0x7F;\n0x80 0x42 0x00 0x00 0x00 0x7F;");
        for (int attempt = 0; attempt < 3; attempt++) {
            OJCFCore.runScript(profile, script, new String[] { "-p 9312" });
            long end = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < end) {
                for (ILaunch launch : DebugPlugin.getDefault().getLaunchManager().getLaunches()) {
                    // A launch without a debug target has no threads to check.
                    if (launch.getDebugTarget() == null)
                        continue;
                    for (IThread thread : launch.getDebugTarget().getThreads()) {
                        if (thread.isSuspended() && thread.getTopStackFrame() != null && thread.getTopStackFrame().getLineNumber() == 7) {
                            DebugPlugin.getDefault().getBreakpointManager().removeBreakpoints(
                                    DebugPlugin.getDefault().getBreakpointManager().getBreakpoints(), true);
                            return;
                        }
                    }
                }
                spin();
            }
        }
        // Reached only when no try hit the breakpoint; lists each thread's name, suspension and
        // top frame in the failure message.
        StringBuilder state = new StringBuilder();
        for (ILaunch launch : DebugPlugin.getDefault().getLaunchManager().getLaunches())
            for (IThread thread : launch.getDebugTarget() == null ? new IThread[0] : launch.getDebugTarget().getThreads())
                state.append(thread.getName() + " suspended=" + thread.isSuspended() + " " + thread.getTopStackFrame() + "; ");
        fail("the breakpoint in process() was not hit: " + state);
    }

    @Test
    public void crefKeepsWhatWasInstalledInItsImage() throws Exception {
        appletProject(9313);
        // This image file is where CREF keeps the card's state between runs; the second launch
        // below depends on it.
        File image = new File(project.getProject().getLocation() + "/launch.vjc");
        ILaunchConfigurationWorkingCopy wc = configuration("EclipseOJCF.CREF.launchConfigurationType");
        wc.setAttribute("EclipseOJCF.CREF.file", image.getPath());
        wc.launch("run", null);
        waitForPort(9313);
        OJCFCore.deployPackage(profile, (IPackageFragment) applet.getParent(), null, null, new String[] { "-p 9313" });
        assertEquals(0, waitForLastProcess().getExitValue());
        assertTrue(run(OJCFCore.generateCreateAppletScript(applet).getMessage(), 9313).contains("SW1: 90, SW2: 00"));
        String image1 = new String(Files.readAllBytes(image.toPath()));
        // The instance entry lists the applet AID bytes in hex without leading zeros, so 01 … 09
        // 00 01 appears as 0x1:…:0x9:0x0:0x1.
        assertTrue(image1, image1.contains("package a.b.wallet") && image1.contains("instance 0x1:0x2:0x3:0x4:0x5:0x6:0x7:0x8:0x9:0x0:0x1"));

        // After the launches are cleared, the same configuration starts CREF again from the image;
        // the select only succeeds if the installed applet came back with it.
        cleanLaunches();
        wc.launch("run", null);
        waitForPort(9313);
        assertTrue(run(OJCFCore.generateSelectAppletScript(applet).getMessage(), 9313).contains("SW1: 90, SW2: 00"));
    }

    @Test
    public void jcwdeNeedsAnAppletAIDAndACardProfile() throws Exception {
        appletProject(9314);
        // Three checks in turn, each expecting the launch to throw: no applet AID, no card
        // profile, then a main type that does not exist.
        OJCFCore.removeAppletAID(applet);
        try {
            jcwde().launch("run", null);
            fail();
        } catch (CoreException e) {
            assertEquals("Wallet.java has not Applet AID.", e.getStatus().getMessage());
        }
        // The AID is set on both sides of deleting the project properties, so only the missing
        // card profile is left to fail this launch.
        OJCFCore.setAppletAID(applet, "01 02 03 04 05 06 07 08 09 00 01");
        OJCFCore.deleteProjectProperties(project.getProject());
        OJCFCore.setAppletAID(applet, "01 02 03 04 05 06 07 08 09 00 01");
        try {
            jcwde().launch("run", null);
            fail();
        } catch (CoreException e) {
            assertEquals(OJCFCore.CARD_PROFILE_ERROR, e.getStatus().getMessage());
        }
        // The missing type is reported even though the profile is still deleted, so the type
        // lookup comes before the profile check.
        ILaunchConfigurationWorkingCopy gone = jcwde();
        gone.setAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, "a.b.wallet.Gone");
        try {
            gone.launch("run", null);
            fail();
        } catch (CoreException e) {
            assertEquals("Applet a.b.wallet.Gone not found in launch", e.getStatus().getMessage());
        }
    }

    @Test
    public void fileTabsTakeAFileOutsideTheWorkspace() throws Exception {
        appletProject(9315);
        // Only the CREF and script tab groups are tried. Each file attribute name is the type ID
        // with launchConfigurationType replaced by file, for example EclipseOJCF.CREF.file. It
        // gets a path outside the workspace ending in .vjc or .script.
        for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.debug.ui.launchConfigurationTabGroups")) {
            String type = element.getAttribute("type");
            if (!type.equals("EclipseOJCF.CREF.launchConfigurationType") && !type.equals("EclipseOJCF.SCRIPT.launchConfigurationType"))
                continue;
            ILaunchConfigurationWorkingCopy wc = configuration(type);
            wc.setAttribute(type.replace("launchConfigurationType", "file"), "/outside/file" + (type.contains("CREF") ? ".vjc" : ".script"));
            // The group is built from its extension's class and only its first tab is created, in
            // a fresh shell that is disposed in finally even when a step fails.
            ILaunchConfigurationTabGroup group = (ILaunchConfigurationTabGroup) element.createExecutableExtension("class");
            group.createTabs(null, "run");
            Shell shell = new Shell();
            try {
                group.getTabs()[0].createControl(shell);
                shell.open();
                group.getTabs()[0].initializeFrom(wc);
                // The tab must still show the project's port, 9315 from appletProject, after being
                // initialized from a configuration whose file lies outside the workspace.
                textShowing(shell, "9315");
            } finally {
                shell.dispose();
            }
        }
    }
}
