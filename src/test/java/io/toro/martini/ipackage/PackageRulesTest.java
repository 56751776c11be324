/*
 * Tests descriptor reading, dependency checks, file system write rules and layered package
 * properties against the shared runtime. start boots it with package.prefix=dev and three loadable
 * packages. It then copies three more into the live packages folder, where they are seen only when
 * a test asks the manager for them. Tests read state through the package manager and the two
 * package file system beans. For properties, they edit files on disk and reread the same
 * properties object.
 */
package io.toro.martini.ipackage;

import io.toro.martini.MartiniRuntime;
import io.toro.martini.ipackage.exception.PackageLifeCycleException;
import io.toro.martini.ipackage.fs.PackageFileSystem;
import io.toro.martini.ipackage.fs.PackagePath;
import io.toro.martini.ipackage.fs.WriteOption;
import io.toro.properties.ToroProperties;

import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * Rules of the package system, with packages on disk (src/test/resources/packages/rules-*): rules-child depends on
 * rules-base 1.4.0 through {@code [1.0,2.0)}, rules-old has an old-form descriptor; rules-misnamed (descriptor
 * names another package), rules-unmatched (needs rules-base {@code 2.+}) and rules-orphan (needs a missing package)
 * are dropped into the packages folder after startup. {@code package.prefix=dev}.
 */
public class PackageRulesTest {

    private static PackageManager manager;
    private static Path packages;

    @BeforeClass
    public static void start() throws Exception {
        MartiniRuntime.start(Collections.singletonMap("package.prefix", "dev"), "rules-base", "rules-child", "rules-old");
        manager = MartiniRuntime.packageManager();
        packages = MartiniRuntime.home().resolve("packages");
        // Copied after start, so these packages are not loaded at boot and each test decides how
        // to try them.
        for (String name : new String[]{"rules-misnamed", "rules-unmatched", "rules-orphan"}) {
            FileUtils.copyDirectory(Paths.get("src/test/resources/packages", name).toFile(), packages.resolve(name).toFile());
        }
    }

    @Test
    public void descriptorIsReadUnderItsFolderNameAndOldFormIsRewritten() throws Exception {
        // the old form named another package: it is rebuilt under its folder name and written in the new form
        PackageConfig old = manager.getPackage("rules-old").get().getInfo().getConfig();
        assertEquals("old-id", old.getMarketplaceId());
        assertEquals("2.1", old.getVersion());
        String xml = read(packages.resolve("rules-old/package.xml"));
        assertTrue(xml, xml.contains("<package>") && xml.contains("<name>rules-old</name>")
                && xml.contains("<marketplace-id>old-id</marketplace-id>") && xml.contains("<version>2.1</version>")
                && xml.contains("<dependency name=\"rules-base\" version=\"1.+\"/>"));

        // Starting the misnamed package fails, and the name given in its descriptor is not
        // registered either.
        String message = assertThrows(PackageLifeCycleException.class, () -> manager.startPackage("rules-misnamed", true))
                .getMessage();
        assertTrue(message, message.endsWith("'rules-misnamed' does not exist"));
        assertFalse(manager.getPackage("rules-other").isPresent());
    }

    @Test
    public void dependencyVersionsDecideWhetherAPackageLoads() throws Exception {
        // rules-base 1.4.0 falls inside [1.0,2.0), so the child started at boot.
        assertEquals(PackageState.STARTED, manager.getPackage("rules-child").get().getState());
        for (String name : new String[]{"rules-unmatched", "rules-orphan"}) {
            String message = assertThrows(PackageLifeCycleException.class, () -> manager.startPackage(name, true)).getMessage();
            // The message names the missing package for rules-orphan and the unmet range for
            // rules-unmatched.
            assertTrue(message, message.contains(name.equals("rules-orphan") ? "'rules-gone', which does not exist" : "'2.+'"));
            // loading without the parents checks them as well
            assertThrows(PackageLifeCycleException.class, () -> manager.loadPackage(name, false));
            // A failed start or load leaves no registered package behind.
            assertFalse(manager.getPackage(name).isPresent());
        }
    }

    @Test
    public void clientFileSystemLeavesOnlyLoadedPackagesOtherThanDescriptorsWritable() throws Exception {
        PackageFileSystem client = (PackageFileSystem) MartiniRuntime.rootWebContext().getBean("clientFileSystem");
        PackageFileSystem server = MartiniRuntime.rootWebContext().getBean("packageFileSystem", PackageFileSystem.class);
        PackagePath descriptor = client.resolvePath("rules-child", "package.xml");
        // The client file system refuses to write a descriptor that the server file system leaves
        // writable.
        assertThrows(AccessDeniedException.class, () -> descriptor.write(new byte[0], WriteOption.REPLACE_EXISTING));
        assertFalse(server.resolvePath("rules-child", "package.xml").isReadOnly());
        // Writes into a package that is not loaded are refused, and nothing is created on disk.
        assertThrows(AccessDeniedException.class, () -> client.resolvePath("rules-orphan", "conf/a.txt").write(new byte[0]));
        assertFalse(Files.exists(packages.resolve("rules-orphan/conf/a.txt")));

        assertThrows(AccessDeniedException.class, () -> client.resolvePath("core", "conf/a.txt").write(new byte[0]));
        // Core is read-only for the client and its descriptor is read-only on the server, yet its
        // queries folder stays writable there.
        assertTrue(server.resolvePath("core", "package.xml").isReadOnly());
        assertFalse(server.resolvePath("core", "queries/a.sql").isReadOnly());
    }

    @Test
    public void packagePropertiesAreLayeredAndFollowTheirFiles() throws Exception {
        ToroProperties properties = manager.getPackage("rules-child").get().getInfo().getPackageProperties();
        // rules.own comes from the dev layer, rules.shared from the child overriding the base, and
        // rules.base from the base alone.
        assertEquals("dev", properties.getString("rules.own"));
        assertEquals("child", properties.getString("rules.shared"));
        assertEquals("base", properties.getString("rules.base"));
        assertEquals("xml", properties.getString("default.format"));
        assertEquals("api", properties.getString("api.prefix"));

        // The child's plain file is rewritten through the client file system and the base file
        // directly on disk, and the same properties object reflects both changes.
        client("rules-child", "conf/properties/package.properties").write("rules.own=own\n".getBytes(), WriteOption.REPLACE_EXISTING);
        Files.write(packages.resolve("rules-base/conf/properties/package.properties"), "rules.shared=base2\n".getBytes());
        // Still dev, because the prefixed layer wins over the rewritten plain file.
        assertEquals("dev", properties.getString("rules.own"));
        assertEquals("base2", properties.getString("rules.shared"));
        // rules.base was only in the old base file, so it is gone, and default.format falls back
        // to json once neither rewritten file defines it.
        assertNull(properties.getString("rules.base"));
        assertEquals("json", properties.getString("default.format"));

        // a changed package.prefix picks another file (here none) once the system properties are read again
        Path system = MartiniRuntime.home().resolve("core/conf/properties/system.properties");
        // This rewrites the shared runtime's system.properties, so the qa prefix stays in place
        // for later tests in this JVM.
        Files.write(system, read(system).replace("package.prefix=dev", "package.prefix=qa").getBytes(StandardCharsets.UTF_8));
        assertEquals("api", properties.getString("api.prefix"));
        // No qa file exists, so rules.own=own from the plain file now shows.
        assertEquals("own", properties.getString("rules.own"));
    }

    private static PackagePath client(String name, String path) {
        return ((PackageFileSystem) MartiniRuntime.rootWebContext().getBean("clientFileSystem")).resolvePath(name, path);
    }

    private static String read(Path file) throws Exception {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }
}
