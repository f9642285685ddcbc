/*
 * Checks card profile files and their validation, the profile ID a project keeps, and how stored
 * project settings become tool command-line options. Profiles come from the file named by the
 * ojcf.cprofile system property. They are loaded into a CardProfileManager that getInstance
 * returns as one shared object, so a test that loads another file reloads the sample before it
 * ends. Other tests derive profiles from the sample's classic profile with a changed kit,
 * classpath or export path and read their status. Some write project properties through JCProperty
 * and compare the options OptionsPreparer derives, and one fills the masked fields of the tools
 * property page.
 */
package com.sylario.ndk.ojcf.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sylario.ndk.ojcf.core.CardProfile;
import com.sylario.ndk.ojcf.core.CardProfileManager;
import com.sylario.ndk.ojcf.core.ExternalAPICore;
import com.sylario.ndk.ojcf.core.OJCFCore;
import com.sylario.ndk.ojcf.core.launchers.arguments.ArgumentsPreparer;
import com.sylario.ndk.ojcf.core.launchers.options.OptionsPreparer;
import com.sylario.ndk.ojcf.core.preferences.JCPreferenceConstants;
import com.sylario.ndk.ojcf.core.preferences.JCProperty;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.Test;

/**
 * Card profile files, card profile validation, the project's profile ID and tool options.
 */
public class PreferencesTest extends JavaCardTestSupport {

    /**
     * Path of the sample card profile file, from the ojcf.cprofile system property; every test
     * starts from it.
     */
    private static final String SAMPLE = System.getProperty("ojcf.cprofile");

    @Test
    public void profileFileRoundTripKeepsPathsRelativeToTheFile() throws Exception {
        // The sample must hold a valid classic profile and a connected-edition profile with OK
        // severity.
        CardProfileManager cpm = CardProfileManager.getInstance(SAMPLE, true);
        CardProfile classic = cpm.getCardProfile(CLASSIC);
        assertEquals("Card Profile is OK.", classic.getStatus().getMessage());
        assertEquals(IStatus.OK, cpm.getCardProfile(CONNECTED).getStatus().getSeverity());
        assertTrue(cpm.getCardProfile(CONNECTED).isConnectedEdition());

        // A copy of the classic profile under a new ID, with the same kit, converter, classpath
        // and export path.
        CardProfile copy = new CardProfile("copy", "Copy", "A copy", classic.getJCDKPath(), classic.getConverter(),
                classic.getClasspath(), classic.getExportpath());
        assertTrue(CardProfileManager.addCardProfile("copy", copy).isOK());
        // The stored file sits two folders below a new temporary folder, so the kit path is
        // written relative to it, starting with ../../, and never as an absolute path.
        File stored = new File(Files.createTempDirectory("profiles").toFile(), "sub/stored.cprofile");
        stored.getParentFile().mkdirs();
        assertTrue(cpm.store(stored.getPath()).isOK());
        String xml = new String(Files.readAllBytes(stored.toPath()));
        assertTrue(xml, xml.contains("<jcdkpath>../../") && !xml.contains("<jcdkpath>/"));

        // Loading the stored file returns the same manager object, now with three profile IDs
        // including the copy. The copy's kit path, read back from its relative form, resolves to
        // the same canonical folder as the classic one.
        CardProfileManager reloaded = CardProfileManager.getInstance(stored.getPath(), true);
        assertSame(cpm, reloaded);
        assertEquals(3, reloaded.getProfileIDs().size());
        assertEquals(new File(classic.getJCDKPath()).getCanonicalPath(), new File(reloaded.getCardProfile("copy").getJCDKPath()).getCanonicalPath());
        assertEquals(IStatus.OK, reloaded.getCardProfile("copy").getStatus().getSeverity());
        // Once removed, the copy is no longer a valid ID; the remaining profiles are then stored
        // to a relative path in the working directory, and that file is deleted.
        assertTrue(reloaded.removeCardProfile("copy").isOK());
        assertFalse(reloaded.getValidProfileIDs().contains("copy"));
        File bare = new File("bare.cprofile");
        assertTrue(reloaded.store(bare.getPath()).isOK());
        assertTrue(bare.delete());

        // a file loaded with no profile, then given profiles, is read again
        File empty = new File(stored.getParentFile(), "empty.cprofile");
        // A file with an empty profiles element loads with no IDs.
        Files.write(empty.toPath(), "<profiles/>".getBytes());
        assertTrue(CardProfileManager.getInstance(empty.getPath(), true).getProfileIDs().isEmpty());
        Files.copy(stored.toPath(), empty.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The copied file may keep a time stamp close to the first load; moving it 10 seconds on
        // makes the one-argument getInstance see a changed file and read it again, giving three
        // IDs.
        assertTrue(empty.setLastModified(empty.lastModified() + 10000));
        assertEquals(3, CardProfileManager.getInstance(empty.getPath()).getProfileIDs().size());
        // Reloads the sample so later tests see its profiles in the shared manager.
        CardProfileManager.getInstance(SAMPLE, true);
    }

    @Test
    public void externalAPIZipBecomesAnAPIJar() throws Exception {
        CardProfile classic = CardProfileManager.getInstance(SAMPLE).getCardProfile(CLASSIC);
        File dir = Files.createTempDirectory("api").toFile();
        File zip = new File(dir, "vendor.zip");
        // Builds vendor.zip from three entries. extra.jar is a jar with no manifest holding one
        // framework class copied from the classic profile's first classpath archive. src/Good.java
        // compiles with a deprecation note, and src/Bad.java does not compile.
        try (ZipFile api = new ZipFile(classic.getClasspath().get(0));
                ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // a jar without manifest holding one class
            java.io.ByteArrayOutputStream jar = new java.io.ByteArrayOutputStream();
            // The inner stream is closed before its bytes are copied, so the nested jar is
            // complete, central directory included.
            try (ZipOutputStream in = new ZipOutputStream(jar)) {
                in.putNextEntry(new ZipEntry("javacard/framework/AID.class"));
                api.getInputStream(api.getEntry("javacard/framework/AID.class")).transferTo(in);
            }
            out.putNextEntry(new ZipEntry("extra.jar"));
            out.write(jar.toByteArray());
            // sources: one that compiles with a note (deprecated API), one that does not compile
            out.putNextEntry(new ZipEntry("src/Good.java"));
            out.write("package com.vendor; public class Good { Object date = new java.util.Date(100, 1, 1); }".getBytes());
            out.putNextEntry(new ZipEntry("src/Bad.java"));
            out.write("package com.vendor; public class Bad { Missing missing; }".getBytes());
        }
        File output = new File(dir, "out");
        output.mkdir();
        // The output is named after the zip, vendor.zip giving vendor_api.jar, and is the only
        // classpath entry reported.
        ExternalAPICore core = new ExternalAPICore(classic.getJavaCardToolsClassLoader(), zip.getPath(), output.getPath(), false);
        core.run(new NullProgressMonitor());
        File apiJar = new File(output, "vendor_api.jar");
        assertEquals(Arrays.asList(apiJar), core.getClasspaths());
        // The API jar holds both the class from the nested jar and the class compiled from
        // Good.java; the failing Bad.java does not stop the run.
        try (ZipFile built = new ZipFile(apiJar)) {
            assertNotNull(built.getEntry("javacard/framework/AID.class"));
            assertNotNull(built.getEntry("com/vendor/Good.class"));
        }
    }

    @Test
    public void kitMissingAToolIsRefusedAndMissingExportFilesWarned() throws Exception {
        CardProfile classic = CardProfileManager.getInstance(SAMPLE).getCardProfile(CLASSIC);
        // A copy of the classic kit whose lib/jctools.jar is rewritten without any entry under
        // com/sun/javacard/capdump/.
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
        // The profile built on that kit is refused with an error naming capdump, and no Java Card
        // tools version is read from it.
        assertEquals(IStatus.ERROR, broken.getStatus().getSeverity());
        assertEquals("Capdump is not found", broken.getStatus().getMessage());
        assertEquals(CardProfile.NO_JC_VERSION, broken.getJavaCardToolsVersion());

        // a classes directory on the classpath, its export file on the export path
        IJavaProject project = createProject("extlib", CLASSIC);
        IPackageFragment pkg = createPackage(project, "com.acme.extlib");
        OJCFCore.setAppletAID(createApplet(pkg, "Extlib"), "01 02 03 04 05 06 07 08 09 00 01");
        OJCFCore.setPackageAID(pkg, "01 02 03 04 05 06 07 08 09");
        build(project);
        // Converting with -out CAP EXP puts an export file beside the CAP; its path is the
        // returned CAP path with .cap changed to .exp.
        File exp = new File(OJCFCore.convertPackage(classic, pkg, new String[] { "-out CAP EXP" }).getMessage().replace(".cap", ".exp"));
        // The project's bin folder joins the classpath and its deployed folder joins the export
        // path, so the classes found on the classpath have their export file on the export path.
        ArrayList<String> classpath = new ArrayList<String>(classic.getClasspath());
        classpath.add(project.getProject().getFolder("bin").getLocation().toOSString());
        ArrayList<String> exportpath = new ArrayList<String>(classic.getExportpath());
        exportpath.add(project.getProject().getFolder("deployed").getLocation().toOSString());
        CardProfile extlib = new CardProfile("extlib", "Extlib", "External library", classic.getJCDKPath(), classic.getConverter(), classpath, exportpath);
        assertEquals("Card Profile is OK.", extlib.getStatus().getMessage());
        // With the export file deleted, setting the same export path again makes the profile check
        // again and report a warning naming the missing file.
        assertTrue(exp.delete());
        extlib.setExportpath(exportpath);
        assertEquals(IStatus.WARNING, extlib.getStatus().getSeverity());
        assertTrue(extlib.getStatus().getMessage(), extlib.getStatus().getMessage().endsWith("\nextlib.exp of package com.acme.extlib not found.\n"));
    }

    @Test
    public void profileIDIsKeptInJcprojectAndProjectPreferences() throws Exception {
        // A project created with no profile has no profile ID, which is reported as a warning.
        IJavaProject project = createProject("ids", null);
        assertEquals(IStatus.WARNING, OJCFCore.getProfileID(project).getSeverity());
        assertTrue(OJCFCore.setProfileID(project, CONNECTED).isOK());
        assertEquals(CONNECTED, OJCFCore.getProfileID(project).getMessage());
        assertEquals(CONNECTED, new JCProperty(project.getProject()).getProfileID());
        // An unknown ID is refused with an error and leaves the stored CONNECTED ID in place.
        assertEquals(IStatus.ERROR, OJCFCore.setProfileID(project, "unknown").getSeverity());
        assertEquals(CONNECTED, OJCFCore.getProfileID(project).getMessage());

        // the workspace's profile file wins over an installed default
        DefaultScope.INSTANCE.getNode("com.sylario.ndk.ojcf.core").put("CARD_PROFILE_PATH", "/nowhere/java_card_default.cprofile");
        try {
            assertTrue(OJCFCore.getCardProfile(project.getProject(), false).isConnectedEdition());
        } finally {
            DefaultScope.INSTANCE.getNode("com.sylario.ndk.ojcf.core").remove("CARD_PROFILE_PATH");
        }

        // With .jcproject overwritten by plain text, setting the profile ID fails with an error.
        project.getProject().getFile(".jcproject").setContents(new java.io.ByteArrayInputStream("damaged".getBytes()), true, false, null);
        assertEquals(IStatus.ERROR, OJCFCore.setProfileID(project, CLASSIC).getSeverity());
    }

    /**
     * Walks the widget tree depth first, in child order, and collects each Text with an echo
     * character, which is how a masked field shows.
     */
    private static List<Text> masked(Control control) {
        List<Text> found = new ArrayList<Text>();
        if (control instanceof Text && ((Text) control).getEchoChar() != '\0')
            found.add((Text) control);
        if (control instanceof Composite)
            for (Control child : ((Composite) control).getChildren())
                found.addAll(masked(child));
        return found;
    }

    @Test
    public void signingPasswordsAreMaskedAndKeptOutOfTheProjectSettings() throws Exception {
        IJavaProject project = createProject("signing", CONNECTED);
        JCProperty property = new JCProperty(project.getProject());
        // Signing is switched on with a keystore and alias but no passwords; those are typed into
        // the dialog below.
        property.getStore().setValue(JCPreferenceConstants.CONVERTER_CL_OPTIONS_sign, true);
        property.getStore().setValue(JCPreferenceConstants.CONVERTER_CL_OPTIONS_keystore, "card.ks");
        property.getStore().setValue(JCPreferenceConstants.CONVERTER_CL_OPTIONS_alias, "card");
        property.save();
        PreferenceDialog dialog = PreferencesUtil.createPropertyDialogOn(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                project.getProject(), "com.sylario.ndk.ojcf.property.pages.JCToolsPropertyPage", null, null);
        // Not blocking lets the test reach the open dialog's widgets. okPressed is private in
        // PreferenceDialog, so it is invoked by reflection to save the page as the OK button
        // would.
        dialog.setBlockOnOpen(false);
        dialog.open();
        try {
            List<Text> passwords = masked(dialog.getShell());
            // Exactly two masked fields are expected. In widget order the first takes the keystore
            // password and the second the key password, matching where store-secret and key-secret
            // appear in the expected converter option.
            assertEquals(2, passwords.size());
            passwords.get(0).setText("store-secret");
            passwords.get(1).setText("key-secret");
            Method okPressed = PreferenceDialog.class.getDeclaredMethod("okPressed");
            okPressed.setAccessible(true);
            okPressed.invoke(dialog);
        } finally {
            dialog.close();
        }
        // The project settings file keeps the keystore name but neither password, yet the
        // converter options built afterwards still carry both.
        String settings = new String(Files.readAllBytes(project.getProject().getFile(".settings/com.sylario.ndk.ojcf.core.prefs").getLocation().toFile().toPath()));
        assertTrue(settings, settings.contains("card.ks") && !settings.contains("secret"));
        CardProfile profile = OJCFCore.getCardProfile(project.getProject(), false);
        assertTrue(Arrays.asList(OptionsPreparer.prepareConverterOptions(project.getProject(), profile))
                .contains("-sign -keystore card.ks -storepass store-secret -alias card -passkey key-secret "));
    }

    @Test
    public void toolOptionsFollowTheStoredSettings() throws Exception {
        IJavaProject project = createProject("options", CLASSIC);
        CardProfile profile = OJCFCore.getCardProfile(project.getProject(), false);
        // Defaults for a fresh classic project: apdutool on port 9025 with -t0, and the converter
        // writing CAP, EXP and JCA.
        assertEquals(Arrays.asList("-p 9025", "-t0"), Arrays.asList(OptionsPreparer.prepareAPDUToolOptions(project.getProject(), profile)));
        assertEquals(Arrays.asList("-out CAP EXP JCA"), Arrays.asList(OptionsPreparer.prepareConverterOptions(project.getProject(), profile)));

        JCProperty property = new JCProperty(project.getProject());
        property.getStore().setValue(JCPreferenceConstants.CREF_CL_OPTIONS_p, "9400");
        property.getStore().setValue(JCPreferenceConstants.CREF_CL_OPTIONS_b, true);
        property.getStore().setValue(JCPreferenceConstants.CONVERTER_CL_OPTIONS_debug, true);
        property.getStore().setValue(JCPreferenceConstants.CONVERTER_CL_OPTIONS_out_exp, false);
        property.getStore().setValue(JCPreferenceConstants.JCWDE_CL_OPTIONS_t0, false);
        property.save();
        // The stored CREF options give its port and -b. The converter gains -debug and drops EXP
        // from its outputs. JCWDE keeps its default port but loses -t0 once it is switched off.
        List<String> cref = Arrays.asList(OptionsPreparer.prepareCREFOptions(project.getProject(), profile));
        assertEquals(Arrays.asList("-p 9400", "-b"), cref);
        assertArrayEquals(new String[] { "-debug", "-out CAP JCA" }, OptionsPreparer.prepareConverterOptions(project.getProject(), profile));
        assertArrayEquals(new String[] { "-p 9025" }, OptionsPreparer.prepareJCWDEOptions(project.getProject(), profile));
        // With no profile, no CREF options are produced.
        assertEquals(0, OptionsPreparer.prepareCREFOptions(project.getProject(), null).length);
        // output files named without a folder
        assertEquals("-o \"bare.vjc\" ", ArgumentsPreparer.prepareCREFArguments("bare", null));
        // Names without a folder stay bare: the CREF image name gets .vjc appended, and apdutool
        // quotes the output file before the script, each followed by a space.
        assertEquals("-o \"bare.out\" \"a.script\" ", ArgumentsPreparer.prepareAPDUToolArguments("a.script", "bare.out", null));
    }
}
