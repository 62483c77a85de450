/*
 * Checks that Resources.get returns a bundle's value or, for a missing key, the given default. A
 * fresh copy of the class loads through a loader that searches the temporary bundle before the
 * compiled classes. Its parent is the platform loader, so the copy the test was compiled against
 * is not reused.
 */
package com.gardaria.jloox.layout;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResourcesTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void getGivesTheBundleValueOrTheDefault() throws Exception {
    // A fresh copy of the class, loaded ahead of a bundle that holds one value.
    File bundle = new File(folder.getRoot(), "com/gardaria/jloox/layout/resources/Resources.properties");
    bundle.getParentFile().mkdirs();
    Files.write(bundle.toPath(), "settings-dialogApplyLabel=Appliquer\n".getBytes("ISO-8859-1"));
    URL classes = Resources.class.getProtectionDomain().getCodeSource().getLocation();
    try (URLClassLoader loader = new URLClassLoader(new URL[] { folder.getRoot().toURI().toURL(), classes },
        ClassLoader.getPlatformClassLoader())) {
      // Reflection is needed because this copy is a different class. get is static, so null is
      // passed as the target.
      Method get = loader.loadClass(Resources.class.getName()).getMethod("get", String.class, String.class);
      assertEquals("Appliquer", get.invoke(null, "settings-dialogApplyLabel", "Apply"));
      assertEquals("Close", get.invoke(null, "settings-dialogCloseLabel", "Close"));
    }
  }
}
