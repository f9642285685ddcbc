/*
 * Runs the Java Card tool operations offered by OJCFCore on a freshly built applet project. These
 * are conversion to CAP, EXP and JCA, package versions and AIDs, script generation, capdump, the
 * verifiers, deployment to a running CREF and normalizing. appletProject must run first: it builds
 * the a.b.wallet package and its Wallet applet with package and applet AIDs and fills the shared
 * fields the helpers use. Tools that start a process are followed by waitForLastProcess to check
 * their exit value. One test answers the package version dialogs from a timer on the UI thread.
 */
package com.sylario.ndk.ojcf.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sylario.ndk.ojcf.core.CardProfile;
import com.sylario.ndk.ojcf.core.OJCFCore;
import com.sylario.ndk.ojcf.core.launchers.options.OptionsPreparer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISources;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.Test;

/**
 * The tool jobs through OJCFCore and the tool launchers, on a real project and the stand-in kit.
 */
public class ToolsTest extends JavaCardTestSupport {

    /**
     * Set by appletProject before each test uses them.
     */
    private IJavaProject project;
    private IPackageFragment pkg;
    private ICompilationUnit applet;
    private CardProfile profile;

    private void appletProject(String profileID) throws Exception {
        appletProject(profileID, null);
    }

    /**
     * The one-argument form passes a null location; the conversion test passes a folder outside
     * the workspace.
     */
    private void appletProject(String profileID, IPath location) throws Exception {
        project = createProject("tools", profileID, location);
        pkg = createPackage(project, "a.b.wallet");
        applet = createApplet(pkg, "Wallet");
        OJCFCore.setPackageAID(pkg, "01 02 03 04 05 06 07 08 09");
        OJCFCore.setAppletAID(applet, "01 02 03 04 05 06 07 08 09 00 01");
        build(project);
        profile = OJCFCore.getCardProfile(project.getProject(), false);
    }

    /**
     * Converts with the options stored for the project and returns the status message, which on
     * success is the written CAP file's path.
     */
    private String convert() {
        IStatus status = OJCFCore.convertPackage(profile, pkg, OptionsPreparer.prepareConverterOptions(project.getProject(), profile));
        assertTrue(status.getMessage(), status.isOK());
        return status.getMessage();
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void convertWritesCapExpJcaAndIncrementsTheVersion() throws Exception {
        // a project stored outside the workspace folder
        appletProject(CLASSIC, new Path(Files.createTempDirectory("outside").toString()).append("tools"));
        String cap = convert();
        // The CAP is written under the project's deployed folder, inside a folder named after the
        // kit, then the package path and a javacard folder.
        assertTrue(cap.endsWith("deployed/Stand-in JCDK 2.2.2/a/b/wallet/javacard/wallet.cap"));
        assertEquals("a/b/wallet", OJCFCore.getPackagesFromCapFile(new File(cap)));
        assertTrue(new File(cap.replace(".cap", ".exp")).isFile());
        // After this conversion the package is at version 1.1.
        assertEquals("1", OJCFCore.getMajorVersion(pkg).getMessage());
        assertEquals("1", OJCFCore.getMinorVersion(pkg).getMessage());

        // Rebuilds a CAP from the JCA file the conversion wrote; the status message is the new
        // CAP's path.
        IStatus status = OJCFCore.generateCAP(profile, cap.replace(".cap", ".jca"), cap.replace("wallet.cap", "walletfromJCA.cap"), null);
        assertTrue(status.getMessage(), status.isOK());
        assertEquals("a/b/wallet", OJCFCore.getPackagesFromCapFile(new File(status.getMessage())));
    }

    @Test
    public void versionWrapsFromMinor99ToNextMajor() throws Exception {
        appletProject(CLASSIC);
        // From 1.99, one increment carries into the major version and resets the minor one, giving
        // 2.0.
        OJCFCore.setMajorVersion(pkg, 1);
        OJCFCore.setMinorVersion(pkg, 99);
        OJCFCore.incrementPackageVersion(pkg);
        assertEquals("2", OJCFCore.getMajorVersion(pkg).getMessage());
        assertEquals("0", OJCFCore.getMinorVersion(pkg).getMessage());
    }

    @Test
    public void setPackageVersionAsksAgainAfterAnEmptyVersion() throws Exception {
        appletProject(CLASSIC);
        Display display = Display.getCurrent();
        // the dialogs as they open: the version dialog with an empty major version, the error,
        // the version dialog again with 3.4
        List<String> answers = new ArrayList<String>(Arrays.asList("", "Error", "3"));
        // Runs every 100 ms on the UI thread. The head of answers names the dialog it expects,
        // Error or the version dialog, and only a visible shell with that title is answered. In
        // the version dialog the first styled text gets the answer as major version and the second
        // gets 4 as minor. OK is then pressed and the answer is used up, and the runnable
        // schedules itself again until all three are used.
        Runnable answer = new Runnable() {
            public void run() {
                for (Shell shell : display.getShells()) {
                    String next = answers.isEmpty() ? null : answers.get(0);
                    if (next != null && shell.isVisible() && shell.getText().equals(next.equals("Error") ? "Error" : "Set Package Version")) {
                        answers.remove(0);
                        if (!next.equals("Error")) {
                            find(shell, StyledText.class).get(0).setText(next);
                            find(shell, StyledText.class).get(1).setText("4");
                        }
                        check(shell, "OK");
                        // One dialog per tick, since pressing OK changes the shell list.
                        break;
                    }
                }
                if (!answers.isEmpty())
                    display.timerExec(100, this);
            }
        };
        display.timerExec(100, answer);
        // The command runs with the package as current selection and returns only after its
        // dialogs close, which the timer above answers; so afterwards all answers are used and the
        // version is 3.4.
        IHandlerService handlers = PlatformUI.getWorkbench().getService(IHandlerService.class);
        IEvaluationContext context = handlers.createContextSnapshot(false);
        context.addVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME, new StructuredSelection(pkg));
        ICommandService commands = PlatformUI.getWorkbench().getService(ICommandService.class);
        handlers.executeCommandInContext(new ParameterizedCommand(commands.getCommand("com.sylario.ndk.ojcf.commands.setPackageVersion"), null), null, context);
        assertTrue(answers.isEmpty());
        assertEquals("3", OJCFCore.getMajorVersion(pkg).getMessage());
        assertEquals("4", OJCFCore.getMinorVersion(pkg).getMessage());
    }

    @Test
    public void invalidOrMissingAIDsStopTheConversion() throws Exception {
        appletProject(CLASSIC);
        // Four bytes are refused as an applet AID, and GG as a package AID byte is refused too,
        // leaving the earlier package AID in place.
        assertEquals(IStatus.ERROR, OJCFCore.setAppletAID(applet, "01 02 03 04").getSeverity());
        assertEquals(IStatus.ERROR, OJCFCore.setPackageAID(pkg, "01 02 03 04 GG").getSeverity());
        assertEquals("01 02 03 04 05 06 07 08 09", OJCFCore.getPackageAID(pkg).getMessage());

        // A missing applet AID turns the conversion into a warning, and a missing package AID
        // stops it as well. No deployed folder is created, so list returns null.
        OJCFCore.removeAppletAID(applet);
        IStatus status = OJCFCore.convertPackage(profile, pkg, null);
        assertEquals(IStatus.WARNING, status.getSeverity());
        assertEquals("Wallet.java has not Applet AID.", status.getMessage());
        OJCFCore.removePackageAID(pkg);
        assertEquals("a.b.wallet has no Package AID.", OJCFCore.convertPackage(profile, pkg, null).getMessage());
        assertTrue(new File(project.getProject().getLocation() + "/deployed").list() == null);
    }

    @Test
    public void missingProfileOrFailingToolGiveErrors() throws Exception {
        appletProject(CLASSIC);
        // A null profile is an error before anything is converted.
        IStatus status = OJCFCore.convertPackage(null, pkg, null);
        assertEquals(IStatus.ERROR, status.getSeverity());
        assertEquals(OJCFCore.CARD_PROFILE_ERROR, status.getMessage());

        // A package with an AID but no classes fails with an error naming the package.
        IPackageFragment empty = createPackage(project, "a.b.empty");
        OJCFCore.setPackageAID(empty, "01 02 03 04 05 06 07 08 0A");
        status = OJCFCore.convertPackage(profile, empty, null);
        assertEquals(IStatus.ERROR, status.getSeverity());
        assertTrue(status.getMessage(), status.getMessage().contains("no class files of package a.b.empty"));
    }

    @Test
    public void scriptsCapDumpAndVerifiers() throws Exception {
        appletProject(CLASSIC);
        // Writes the download script and the per-applet create and select scripts to
        // deployed/Scripts.
        IStatus status = OJCFCore.generateScript(profile, pkg, OptionsPreparer.prepareConverterOptions(project.getProject(), profile), null);
        assertTrue(status.getMessage(), status.isOK());
        String scripts = project.getProject().getLocation() + "/deployed/Scripts/";
        assertTrue(read(scripts + "cap-download.script").contains("0x80 0xBA 0x00 0x00 0x00 0x7F;"));
        // The create command's data is 0xd bytes: the length byte 0xb, the 11 AID bytes and a
        // trailing 0x00.
        assertTrue(read(scripts + "create-Wallet.script")
                .contains("0x80 0xB8 0x00 0x00 0xd 0xb 0x01 0x02 0x03 0x04 0x05 0x06 0x07 0x08 0x09 0x00 0x01 0x00 0x7F;"));
        assertTrue(new File(scripts + "select-Wallet.script").isFile());

        // a CAP in a project with no deployed folder yet
        IJavaProject plain = createProject("plain", CLASSIC);
        File copy = new File(plain.getProject().getLocation().toFile(), "wallet.cap");
        // The CAP path is taken from the status message by dropping its first character and
        // stopping at the first comma. The copy is made known to the workspace before scripts are
        // generated from it, and generating them creates that project's deployed/Scripts folder.
        Files.copy(new File(status.getMessage().substring(1, status.getMessage().indexOf(','))).toPath(), copy.toPath());
        plain.getProject().refreshLocal(IResource.DEPTH_INFINITE, null);
        assertTrue(OJCFCore.generateScript(profile, copy.getPath(), null).isOK());
        assertTrue(new File(plain.getProject().getLocation() + "/deployed/Scripts/cap-download.script").isFile());

        String cap = status.getMessage().substring(1, status.getMessage().indexOf(','));
        assertTrue(OJCFCore.runCapdump(profile, cap).isOK());
        assertEquals(0, waitForLastProcess().getExitValue());
        List<String> exports = new ArrayList<String>();
        // Every .exp file found under the first export path goes to the CAP verifier, which then
        // exits 0. With no export files it exits 1; only the exit values are compared.
        for (File exp : OJCFCore.searchFile(profile.getExportpath().get(0), new String[] { "exp" }))
            exports.add(exp.getPath());
        assertTrue(OJCFCore.verifyCAP(profile, exports.toArray(new String[0]), cap, null).isOK());
        assertEquals(0, waitForLastProcess().getExitValue());
        OJCFCore.verifyCAP(profile, new String[0], cap, null);
        assertEquals(1, waitForLastProcess().getExitValue());
        assertTrue(OJCFCore.verifyEXP(profile, cap.replace(".cap", ".exp"), null).isOK());
        assertEquals(0, waitForLastProcess().getExitValue());
    }

    @Test
    public void deployPackageToRunningCref() throws Exception {
        appletProject(CLASSIC);
        File image = new File(project.getProject().getLocation() + "/card.vjc");
        // CREF starts on port 9301 with card.vjc as its image. Deployment sends the download to
        // that port and writes apdutool output to apdu.out.
        assertTrue(OJCFCore.startCREF(profile, image.getPath(), new String[] { "-p 9301" }).isOK());
        waitForPort(9301);
        File output = new File(project.getProject().getLocation() + "/apdu.out");
        IStatus status = OJCFCore.deployPackage(profile, pkg, null, null, new String[] { "-p 9301", "-o " + output });
        assertTrue(status.getMessage(), status.isOK());
        assertEquals(0, waitForLastProcess().getExitValue());
        // The 0xBA command from the download must get 90 00, and the image must then name the
        // package.
        assertTrue(read(output.getPath()).contains("CLA: 80, INS: ba, P1: 00, P2: 00, Lc: 00, Le: 00, SW1: 90, SW2: 00"));
        assertTrue(read(image.getPath()).contains("package a.b.wallet"));
    }

    @Test
    public void normalizeOnConnectedProfile() throws Exception {
        appletProject(CONNECTED);
        String cap = convert();
        // On a connected-edition profile the normalizer writes a jar beside the CAP, and the
        // profile reports no exception afterwards.
        assertTrue(OJCFCore.startNormalizer(profile, cap, OptionsPreparer.prepareNormalizeOptions()).isOK());
        assertEquals(0, waitForLastProcess().getExitValue());
        assertTrue(new File(cap.replace(".cap", ".jar")).isFile());
        assertNull(OJCFCore.getCardProfile(project.getProject(), false).getStatus().getException());
    }
}
