package com.sylario.ndk.ojcf.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sylario.ndk.ojcf.core.CardProfile;
import com.sylario.ndk.ojcf.core.CardProfileManager;
import com.sylario.ndk.ojcf.core.OJCFCore;
import com.sylario.ndk.ojcf.core.launchers.options.OptionsPreparer;
import com.sylario.ndk.ojcf.core.preferences.JCPreferenceConstants;
import com.sylario.ndk.ojcf.core.preferences.JCProperty;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.junit.Test;

/**
 * Card profile files, card profile validation, the project's profile ID and tool options.
 */
public class PreferencesTest extends JavaCardTestSupport {

    private static final String SAMPLE = System.getProperty("ojcf.cprofile");

    @Test
    public void profileFileRoundTripKeepsPathsRelativeToTheFile() throws Exception {
        CardProfileManager cpm = CardProfileManager.getInstance(SAMPLE, true);
        CardProfile classic = cpm.getCardProfile(CLASSIC);
        assertEquals("Card Profile is OK.", classic.getStatus().getMessage());
        assertEquals(IStatus.OK, cpm.getCardProfile(CONNECTED).getStatus().getSeverity());
        assertTrue(cpm.getCardProfile(CONNECTED).isConnectedEdition());

        CardProfile copy = new CardProfile("copy", "Copy", "A copy", classic.getJCDKPath(), classic.getConverter(),
                classic.getClasspath(), classic.getExportpath());
        assertTrue(CardProfileManager.addCardProfile("copy", copy).isOK());
        File stored = new File(Files.createTempDirectory("profiles").toFile(), "sub/stored.cprofile");
        stored.getParentFile().mkdirs();
        assertTrue(cpm.store(stored.getPath()).isOK());
        String xml = new String(Files.readAllBytes(stored.toPath()));
        assertTrue(xml, xml.contains("<jcdkpath>../../") && !xml.contains("<jcdkpath>/"));

        CardProfileManager reloaded = CardProfileManager.getInstance(stored.getPath(), true);
        assertSame(cpm, reloaded);
        assertEquals(3, reloaded.getProfileIDs().size());
        assertEquals(new File(classic.getJCDKPath()).getCanonicalPath(), new File(reloaded.getCardProfile("copy").getJCDKPath()).getCanonicalPath());
        assertEquals(IStatus.OK, reloaded.getCardProfile("copy").getStatus().getSeverity());
        CardProfileManager.getInstance(SAMPLE, true);
    }

    @Test
    public void kitMissingAToolIsRefusedAndMissingExportFilesWarned() throws Exception {
        CardProfile classic = CardProfileManager.getInstance(SAMPLE).getCardProfile(CLASSIC);
        File kit = Files.createTempDirectory("kit").toFile();
        FileUtils.copyDirectory(new File(classic.getJCDKPath()), kit);
        File tools = new File(kit, "lib/jctools.jar");
        File original = new File(classic.getJCDKPath(), "lib/jctools.jar");
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(original));
                ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tools))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                if (!entry.getName().startsWith("com/sun/javacard/capdump/")) {
                    out.putNextEntry(new ZipEntry(entry.getName()));
                    in.transferTo(out);
                }
            }
        }
        CardProfile broken = new CardProfile("broken", "Broken", "No capdump", kit.getPath(), classic.getConverter(),
                classic.getClasspath(), classic.getExportpath());
        assertEquals(IStatus.ERROR, broken.getStatus().getSeverity());
        assertEquals("Capdump is not found", broken.getStatus().getMessage());
        assertEquals(CardProfile.NO_JC_VERSION, broken.getJavaCardToolsVersion());

        // a classes directory on the classpath, its export file on the export path
        IJavaProject project = createProject("extlib", CLASSIC);
        IPackageFragment pkg = createPackage(project, "com.acme.extlib");
        OJCFCore.setAppletAID(createApplet(pkg, "Extlib"), "01 02 03 04 05 06 07 08 09 00 01");
        OJCFCore.setPackageAID(pkg, "01 02 03 04 05 06 07 08 09");
        build(project);
        File exp = new File(OJCFCore.convertPackage(classic, pkg, new String[] { "-out CAP EXP" }).getMessage().replace(".cap", ".exp"));
        ArrayList<String> classpath = new ArrayList<String>(classic.getClasspath());
        classpath.add(project.getProject().getFolder("bin").getLocation().toOSString());
        ArrayList<String> exportpath = new ArrayList<String>(classic.getExportpath());
        exportpath.add(project.getProject().getFolder("deployed").getLocation().toOSString());
        CardProfile extlib = new CardProfile("extlib", "Extlib", "External library", classic.getJCDKPath(), classic.getConverter(), classpath, exportpath);
        assertEquals("Card Profile is OK.", extlib.getStatus().getMessage());
        assertTrue(exp.delete());
        extlib.setExportpath(exportpath);
        assertEquals(IStatus.WARNING, extlib.getStatus().getSeverity());
        assertTrue(extlib.getStatus().getMessage(), extlib.getStatus().getMessage().endsWith("\nextlib.exp of package com.acme.extlib not found.\n"));
    }

    @Test
    public void profileIDIsKeptInJcprojectAndProjectPreferences() throws Exception {
        IJavaProject project = createProject("ids", null);
        assertEquals(IStatus.WARNING, OJCFCore.getProfileID(project).getSeverity());
        assertTrue(OJCFCore.setProfileID(project, CONNECTED).isOK());
        assertEquals(CONNECTED, OJCFCore.getProfileID(project).getMessage());
        assertEquals(CONNECTED, new JCProperty(project.getProject()).getProfileID());
        assertTrue(OJCFCore.getCardProfile(project.getProject(), false).isConnectedEdition());
    }

    @Test
    public void toolOptionsFollowTheStoredSettings() throws Exception {
        IJavaProject project = createProject("options", CLASSIC);
        CardProfile profile = OJCFCore.getCardProfile(project.getProject(), false);
        assertEquals(Arrays.asList("-p 9025", "-t0"), Arrays.asList(OptionsPreparer.prepareAPDUToolOptions(project.getProject(), profile)));
        assertEquals(Arrays.asList("-out CAP EXP JCA"), Arrays.asList(OptionsPreparer.prepareConverterOptions(project.getProject(), profile)));

        JCProperty property = new JCProperty(project.getProject());
        property.getStore().setValue(JCPreferenceConstants.CREF_CL_OPTIONS_p, "9400");
        property.getStore().setValue(JCPreferenceConstants.CREF_CL_OPTIONS_b, true);
        property.getStore().setValue(JCPreferenceConstants.CONVERTER_CL_OPTIONS_debug, true);
        property.getStore().setValue(JCPreferenceConstants.CONVERTER_CL_OPTIONS_out_exp, false);
        property.getStore().setValue(JCPreferenceConstants.JCWDE_CL_OPTIONS_t0, false);
        property.save();
        List<String> cref = Arrays.asList(OptionsPreparer.prepareCREFOptions(project.getProject(), profile));
        assertEquals(Arrays.asList("-p 9400", "-b"), cref);
        assertArrayEquals(new String[] { "-debug", "-out CAP JCA" }, OptionsPreparer.prepareConverterOptions(project.getProject(), profile));
        assertArrayEquals(new String[] { "-p 9025" }, OptionsPreparer.prepareJCWDEOptions(project.getProject(), profile));
        assertEquals(0, OptionsPreparer.prepareCREFOptions(project.getProject(), null).length);
    }
}
