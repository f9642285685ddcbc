/*
 * Drives the new Java Card project and applet wizards in a live workbench dialog, just as a user
 * would. Each test opens a wizard without blocking and fills its widgets. It checks that the page
 * stays incomplete for bad input and completes for good input. It then presses Finish and inspects
 * the project, classpath, generated sources and stored AIDs left in the workspace.
 */
package com.sylario.ndk.ojcf.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sylario.ndk.ojcf.core.OJCFCore;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.ui.wizards.NewTypeWizardPage;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

/**
 * The new Java Card project and applet wizards, driven through their own pages.
 */
public class WizardTest extends JavaCardTestSupport {

    /**
     * Looks the wizard up by id in the workbench new-wizard registry and initialises it with the
     * selection, as the New menu would, so the wizard can prefill fields from a selected package.
     */
    private WizardDialog open(String id, StructuredSelection selection) throws Exception {
        INewWizard wizard = (INewWizard) PlatformUI.getWorkbench().getNewWizardRegistry().findWizard(id).createWizard();
        wizard.init(PlatformUI.getWorkbench(), selection);
        WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
        // Without this, open() would run the dialog's event loop until it closed, and the test
        // could never reach the widgets.
        dialog.setBlockOnOpen(false);
        dialog.open();
        return dialog;
    }

    /** Presses Finish. */
    private static void finish(WizardDialog dialog) throws Exception {
        // Asserting canFinish first makes a disabled Finish fail here with a clear message,
        // instead of as a wrong return code below.
        assertTrue(dialog.getCurrentPage().getWizard().canFinish());
        // finishPressed is protected in WizardDialog, so reflection calls it just as a click on
        // the Finish button would.
        Method finishPressed = WizardDialog.class.getDeclaredMethod("finishPressed");
        finishPressed.setAccessible(true);
        finishPressed.invoke(dialog);
        // The return code is OK only once the wizard's finish step has succeeded and the dialog
        // has closed.
        assertEquals(Window.OK, dialog.getReturnCode());
    }

    @Test
    public void projectWizardMakesAJavaCardProject() throws Exception {
        // Stops the IDE from switching perspective, or asking to, when the project is created, so
        // no extra dialog opens during the test.
        InstanceScope.INSTANCE.getNode("org.eclipse.ui.ide").put("SWITCH_PERSPECTIVE_ON_PROJECT_CREATION", "never");
        WizardDialog dialog = open("com.sylario.ndk.ojcf.wizards.jcproject.NewJCProjectWizard", StructuredSelection.EMPTY);
        // The first Text and Combo in the shell are taken to be the project name and the profile
        // chooser, so this relies on the page's layout order.
        Text name = find(dialog.getShell(), Text.class).get(0);
        Combo profiles = find(dialog.getShell(), Combo.class).get(0);
        // A slash is not allowed in a project name, so the page must stay incomplete even after a
        // valid profile is chosen.
        name.setText("bad/name");
        profiles.select(Arrays.asList(profiles.getItems()).indexOf("Stand-in JCDK 2.2.2"));
        // Combo.select() sends no selection event, so the event is sent by hand for the page to
        // record the chosen profile.
        profiles.notifyListeners(SWT.Selection, new Event());
        assertFalse(dialog.getCurrentPage().isPageComplete());
        name.setText("wizproject");
        assertTrue(dialog.getCurrentPage().isPageComplete());
        dialog.showPage(dialog.getCurrentPage().getNextPage());
        finish(dialog);

        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("wizproject");
        assertTrue(project.hasNature(JavaCore.NATURE_ID) && project.hasNature(OJCFCore.NATURE_ID));
        List<String> builders = new ArrayList<String>();
        for (ICommand command : project.getDescription().getBuildSpec())
            builders.add(command.getBuilderName());
        assertTrue(builders.contains(OJCFCore.BUILDER_ID));
        assertTrue(project.getFolder("src").exists());
        List<String> classpath = new ArrayList<String>();
        for (IClasspathEntry entry : JavaCore.create(project).getRawClasspath())
            classpath.add(entry.getPath().toString());
        // The raw classpath must hold exactly the src folder and the JCDK container, in that
        // order, with no other entries.
        assertEquals(Arrays.asList("/wizproject/src", OJCFCore.JCDK_CONTAINER_PATH), classpath);
        assertEquals(CLASSIC, OJCFCore.getProfileID(project).getMessage());
    }

    @Test
    public void appletWizardWritesTheAppletAndItsAIDs() throws Exception {
        // The wizard's package selection comes from a project already set to the CLASSIC profile.
        IJavaProject project = createProject("wizapplet", CLASSIC);
        IPackageFragment pkg = createPackage(project, "a.b");
        WizardDialog dialog = open("com.sylario.ndk.ojcf.wizards.jcapplet.NewJCAppletWizard", new StructuredSelection(pkg));
        NewTypeWizardPage page = (NewTypeWizardPage) dialog.getCurrentPage();
        // The AID fields are found by their default text; the applet default is the package
        // default plus two bytes.
        Text pkgAID = textShowing(dialog.getShell(), "01 02 03 04 05 06 07 08 09");
        Text appletAID = textShowing(dialog.getShell(), "01 02 03 04 05 06 07 08 09 00 00");
        page.setTypeName("Purse", true);
        // A two-byte applet AID is too short; the type name is set again after this edit, and the
        // page must then be incomplete.
        appletAID.setText("01 02");
        page.setTypeName("Purses", true);
        assertFalse(dialog.getCurrentPage().isPageComplete());
        appletAID.setText("01 02 03 04 05 06 07 08 09 00 07");
        // The package AID's last byte now differs from the applet AID's prefix, yet the page must
        // complete, so the applet AID need not begin with the package AID.
        pkgAID.setText("01 02 03 04 05 06 07 08 0A");
        page.setTypeName("Purse", true);
        assertTrue(dialog.getCurrentPage().isPageComplete());
        dialog.showPage(dialog.getCurrentPage().getNextPage());
        // Both options on the second page are ticked before Finish.
        check(dialog.getShell(), "Supports Java Card RMI");
        check(dialog.getShell(), "Supports Shareable Interfaces");
        finish(dialog);

        ICompilationUnit purse = pkg.getCompilationUnit("Purse.java");
        String source = purse.getSource();
        assertTrue(source, source.contains("extends Applet") && source.contains("public static void install(byte bArray[], short bOffset, byte bLength)")
                && source.contains("register();") && source.contains("process(APDU"));
        assertEquals("01 02 03 04 05 06 07 08 09 00 07", OJCFCore.getAppletAID(purse).getMessage());
        assertEquals("01 02 03 04 05 06 07 08 0A", OJCFCore.getPackageAID(pkg).getMessage());
        // Five units are expected, so Finish writes more files than Purse.java when both options
        // are ticked.
        assertEquals(5, pkg.getCompilationUnits().length);
        build(project);
        assertTrue(OJCFCore.isJavacardApplet(purse));
        // After a build, the project may hold warnings but no error markers.
        assertTrue(project.getProject().findMaxProblemSeverity(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE) < IMarker.SEVERITY_ERROR);

        // opened on a package that has an AID, the wizard keeps it
        WizardDialog again = open("com.sylario.ndk.ojcf.wizards.jcapplet.NewJCAppletWizard", new StructuredSelection(pkg));
        // The package AID field must now show the stored AID, ending in 0A, rather than the
        // default.
        textShowing(again.getShell(), "01 02 03 04 05 06 07 08 0A");
        ((NewTypeWizardPage) again.getCurrentPage()).setTypeName("Wallet", true);
        // The applet AID default is still built from the nine-byte default prefix, not from the
        // stored package AID.
        textShowing(again.getShell(), "01 02 03 04 05 06 07 08 09 00 00").setText("01 02 03 04 05 06 07 08 09 00 08");
        finish(again);
        assertEquals("01 02 03 04 05 06 07 08 0A", OJCFCore.getPackageAID(pkg).getMessage());
    }
}
