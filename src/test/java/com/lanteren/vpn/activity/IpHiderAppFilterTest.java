/*
 * Tests the IP hider screen and the per-app filter as the app joins them to home and the VPN, with
 * the same replacement server and ss-server. Before each test the prepare result is cleared,
 * VpnManager is reset and the test waits for the public IP, the iphiderna_enable flag and a
 * non-empty server list. runVpn runs the service the app started and waits until it connects.
 * filter opens the filter screen and waits for its two rows.
 */
package com.lanteren.vpn.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.ads.AdLoader;
import app.ads.IpHiderAdCache;
import app.prefs.AppRepository;
import app.prefs.RemoteConfig;
import app.vpn.common.tunnel.LocalVpnService;
import com.google.android.gms.ads.InterstitialAd;
import com.lanteren.vpn.utils.IpLocator;
import com.lanteren.vpn.utils.VpnManager;
import free.vpn.unblock.proxy.hypernet.R;
import java.lang.reflect.Field;
import java.util.*;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowVpnService;
import stubs.server.ReplacementServer;
import stubs.server.ShadowsocksServer;
import stubs.vpn.ShadowVpnBuilder;

// The IP hider and the app filter, as the app joins them, against the replacement server and ss-server.
@RunWith(RobolectricTestRunner.class)
public class IpHiderAppFilterTest {
  /**
   * Expected IP, country, region, city, latitude and longitude; they match before and after
   * connecting because both servers run on 127.0.0.1.
   */
  private static final List<String> AMSTERDAM =
      Arrays.asList("127.0.0.1", "Netherlands", "North Holland", "Amsterdam", "52.3676", "4.9041");
  /**
   * The map URL is expected to use the same latitude and longitude as AMSTERDAM.
   */
  private static final String MAP = "https://www.google.com/maps/search/?api=1&query=52.3676,4.9041";
  private final VpnManager vpn = VpnManager.getInstance();

  @BeforeClass
  public static void servers() throws Exception {
    ReplacementServer.start(18080);
    ShadowsocksServer.start();
  }

  // BaseApplication fetches the config, the server list and the public IP as it starts.
  @Before
  public void ready() throws Exception {
    // A null prepare result lets connects skip the consent screen.
    ShadowVpnService.setPrepareResult(null);
    vpn.setListener(null);
    vpn.setServer(null);
    await(() -> IpLocator.getInstance().publicIp != null && RemoteConfig.getBoolean("iphiderna_enable", false)
        && !RemoteConfig.getString("server_data_key", "").isEmpty());
  }

  @After
  public void stop() {
    vpn.stop(false);
    idle();
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void await(BooleanSupplier done) throws InterruptedException {
    // Up to 400 × 25 ms (10 s), idling each round; the final assert fails the test if the
    // condition never held.
    for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
      Thread.sleep(25);
      idle();
    }
    assertTrue(done.getAsBoolean());
  }

  /** Runs the VPN service that the app started, until the VPN is up. */
  private void runVpn() throws Exception {
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    Robolectric.buildService(LocalVpnService.class, started).create().startCommand(0, 0);
    await(vpn::isConnected);
  }

  private static List<String> texts(Activity a, int... ids) {
    List<String> texts = new ArrayList<>();
    for (int id : ids) {
      texts.add(((TextView) a.findViewById(id)).getText().toString());
    }
    return texts;
  }

  private static String map(Activity a) {
    return shadowOf(a.<WebView>findViewById(R.id.ip_web_view)).getLastLoadedUrl();
  }

  @Test
  public void ipHiderShowsIpInfoAndHideConnectsFromHome() throws Exception {
    // Home must exist already, so the hide intent can be delivered to it through newIntent.
    ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
    IpHiderActivity hider = Robolectric.setupActivity(IpHiderActivity.class);
    assertEquals(AMSTERDAM, texts(hider, R.id.ip1, R.id.country1, R.id.region1, R.id.city1, R.id.latitude1,
        R.id.longitude1));
    assertEquals(MAP, map(hider));
    // The second set of fields stays empty until the VPN is up.
    assertEquals("", texts(hider, R.id.ip2).get(0));

    hider.findViewById(R.id.hide_button).performClick();
    Intent intent = shadowOf(hider).getNextStartedActivity();
    assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
    assertTrue(hider.isFinishing());
    // Delivering the hide intent to home starts the VPN service, which runVpn then runs.
    home.newIntent(intent);
    runVpn();

    IpHiderActivity connected = Robolectric.setupActivity(IpHiderActivity.class);
    // The IP seen through the tunnel is looked up after the screen opens, so the test waits for
    // the field to fill.
    await(() -> !texts(connected, R.id.ip2).get(0).isEmpty());
    assertEquals(AMSTERDAM, texts(connected, R.id.ip2, R.id.country2, R.id.region2, R.id.city2, R.id.latitude2,
        R.id.longitude2));
    assertEquals(AMSTERDAM.get(0), texts(connected, R.id.ip1).get(0));
    assertEquals(MAP, map(connected));
    assertEquals(View.GONE, connected.findViewById(R.id.hide_button).getVisibility());
  }

  @Test
  public void ipHiderShowsTheInterstitialOnceLoadedAndPlacesNativeAds() throws Exception {
    // Clearing the cached interstitial and releasing the loader makes this test load its own ads.
    IpHiderAdCache.getInstance().interstitial = null;
    AdLoader.getInstance().release();
    IpHiderActivity hider = Robolectric.setupActivity(IpHiderActivity.class);
    idle();
    InterstitialAd first = IpHiderAdCache.getInstance().interstitial;
    assertTrue(first.isLoaded());
    ViewGroup ad = hider.findViewById(R.id.ad_layout);
    assertEquals(1, ad.getChildCount());
    assertTrue(texts(hider, R.id.ad_headline).get(0).endsWith("1000000081"));
    // The native ad is taken out of the loader once placed, so the loader holds none.
    assertNull(AdLoader.getInstance().getNativeAd());

    hider = Robolectric.setupActivity(IpHiderActivity.class);
    // Opening the screen again shows the first interstitial, which is then no longer loaded, and a
    // new one is loaded.
    assertFalse(first.isLoaded()); // shown, so used up
    idle();
    assertTrue(IpHiderAdCache.getInstance().interstitial.isLoaded());
    assertNotSame(first, IpHiderAdCache.getInstance().interstitial);
    assertEquals(1, hider.<ViewGroup>findViewById(R.id.ad_layout).getChildCount());
  }

  @Test
  public void appFilterExcludesTheChosenAppsAfterAskingToReconnect() throws Exception {
    // Resets AppRepository's static instance by reflection so it is rebuilt against this test's
    // package manager; the end of the test resets it again.
    Field repository = AppRepository.class.getDeclaredField("instance"); // one for this test's app
    repository.setAccessible(true);
    repository.set(null, null);
    ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    // Two apps with launcher activities are registered so the filter has rows to show.
    for (String pkg : new String[] {"com.example.maps", "com.example.mail"}) {
      ComponentName main = new ComponentName(pkg, pkg + ".Main");
      IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
      filter.addCategory(Intent.CATEGORY_LAUNCHER);
      pm.addActivityIfNotPresent(main);
      pm.addIntentFilterForActivity(main, filter);
    }
    ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
    ViewGroup pager = home.get().findViewById(R.id.view_pager);
    ((ListView) pager.getChildAt(1)).performItemClick(null, 1, 1); // Germany on the sheet's FREE tab
    idle();
    runVpn();
    home.get().findViewById(R.id.apps).performClick(); // the drawer's entry opens the filter
    assertEquals(AppUsingVpnActivity.class.getName(),
        shadowOf(home.get()).getNextStartedActivity().getComponent().getClassName());
    // Home is paused while the filter screens run and resumed at the end.
    home.pause();

    AppUsingVpnActivity apps = filter(); // unchanged: back just leaves
    apps.onBackPressed();
    assertTrue(apps.isFinishing());
    apps = filter();
    toggle(apps, 0);
    // Toggling a row writes the package into DISPROXY_APPS at once.
    assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("shadowsocksProxyUrl", 0)
        .getString("DISPROXY_APPS", "").contains("com.example.mail"));
    apps.onBackPressed();
    // After a change, back asks instead of leaving; cancel leaves without reconnecting, so the VPN
    // stays up.
    assertFalse(apps.isFinishing());
    ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel).performClick(); // leave
    assertTrue(apps.isFinishing());
    assertTrue(vpn.isConnected());

    apps = filter();
    toggle(apps, 1);
    apps.onBackPressed();
    // OK reconnects: the VPN goes to connecting, and once it runs the builder excludes both apps
    // and this app's own package.
    ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick(); // reconnect
    idle();
    assertTrue(apps.isFinishing());
    assertTrue(vpn.isConnecting());
    runVpn();
    assertEquals(Arrays.asList("com.example.mail", "com.example.maps", apps.getPackageName()),
        ShadowVpnBuilder.disallowedApplications);
    home.resume();
    assertEquals("Germany", texts(home.get(), R.id.main_conn_region_name).get(0)); // the user's server kept
    repository.set(null, null);
  }

  /** Opens the app filter and waits for its list: the two apps above, not this one. */
  private static AppUsingVpnActivity filter() throws Exception {
    AppUsingVpnActivity apps = Robolectric.setupActivity(AppUsingVpnActivity.class);
    // Waits until exactly two rows exist, with the mail app listed before maps.
    await(() -> apps.<RecyclerView>findViewById(R.id.list).getChildCount() == 2);
    assertEquals(Arrays.asList("com.example.mail.Main", "com.example.maps.Main"),
        Arrays.asList(label(row(apps, 0)), label(row(apps, 1))));
    return apps;
  }

  private static View row(Activity apps, int i) {
    return apps.<RecyclerView>findViewById(R.id.list).getChildAt(i);
  }

  private static String label(View row) {
    return ((TextView) row.findViewById(R.id.tv_app_label)).getText().toString();
  }

  private static void toggle(Activity apps, int i) {
    // Tapping a row's choose-state icon toggles whether that app is excluded.
    row(apps, i).findViewById(R.id.iv_choose_state).performClick();
  }
}
