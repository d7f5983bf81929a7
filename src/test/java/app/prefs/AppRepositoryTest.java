/*
 * Checks that AppRepository persists its selection: one instance adds two apps and removes one,
 * and a second instance created afterwards must load just the remaining app with its label.
 */
package app.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import java.lang.reflect.Constructor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppRepositoryTest {
  /**
   * Goes through the private Context constructor by reflection, so each call gets a new instance
   * instead of going through getInstance.
   */
  private static AppRepository fresh() throws Exception {
    Constructor<AppRepository> c = AppRepository.class.getDeclaredConstructor(Context.class);
    c.setAccessible(true);
    return c.newInstance(RuntimeEnvironment.getApplication());
  }

  @Test
  public void addedAndRemovedAppsAreSavedAndRestored() throws Exception {
    AppRepository repo = fresh();
    for (String pkg : new String[] {"com.example.mail", "com.example.maps"}) {
      AppInfo app = new AppInfo();
      app.setPackageName(pkg);
      // substring(12) drops the 12-character "com.example." prefix, so the labels are mail and
      // maps, the latter checked after restore.
      app.setLabel(pkg.substring(12));
      repo.allApps.add(app);
      repo.addApp(pkg);
    }
    repo.removeApp("com.example.mail");

    // The second instance can only know the selection from what the first one saved.
    AppRepository restored = fresh();
    assertEquals(1, restored.selectedApps.size());
    assertEquals("maps", restored.selectedApps.get(0).getLabel());
    assertTrue(restored.isSelected("com.example.maps"));
    assertFalse(restored.isSelected("com.example.mail"));
  }
}
