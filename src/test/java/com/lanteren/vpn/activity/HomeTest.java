/*
 * Drives the app through its screens under Robolectric, from the splash to home and on to
 * connecting, disconnecting, the server sheet and list, the result page, the update prompt, ads
 * and the drawer with the back key. The replacement server and ss-server are started once for the
 * class. Before each test the shared VpnManager is reset, and the test waits until the
 * Application's start-up config and server-list fetch has finished. After each test the VPN stops
 * and every controller made through build is destroyed. Background threads are awaited with sleep
 * loops, and main-looper work is advanced with idle and later.
 */
package com.lanteren.vpn.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import app.ads.BackAdManager;
import app.ads.ConnectedAdCache;
import app.prefs.RemoteConfig;
import app.vpn.common.tunnel.LocalVpnService;
import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.lanteren.vpn.utils.ServerListLoader;
import com.lanteren.vpn.utils.VpnManager;
import com.lanteren.vpn.view.*;
import free.vpn.unblock.proxy.hypernet.R;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import stubs.server.ReplacementServer;
import stubs.server.ShadowsocksServer;

/** The app's jobs through its screens, with the replacement servers and ss-server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
  /**
   * The Robolectric application; its shadow records started activities and services, which next
   * and connected read.
   */
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * A singleton shared by all tests, so ready and stop reset it around each one.
   */
  private final VpnManager vpn = VpnManager.getInstance();
  /**
   * Holds every controller from build, so stop can destroy them all, including ones a test never
   * finished.
   */
  private final List<ActivityController<?>> screens = new ArrayList<>();
  /**
   * Set by home to the activity started right after HomeActivity.
   */
  private Intent trial;

  @BeforeClass
  public static void servers() throws Exception {
    // Started once for the class on port 18080, with ss-server beside it; the app's fetches and
    // tunnel reach them on 127.0.0.1.
    ReplacementServer.start(18080);
    ShadowsocksServer.start();
  }

  /** No server chosen by another test; the Application fetched the config and the list at its start. */
  @Before
  public void ready() throws Exception {
    vpn.setListener(null);
    vpn.setServer(null);
    // The first fetch is enough here; capsStopAdsUntilTheDailyReset waits for a second one after
    // it reruns onCreate.
    fetched(1);
  }

  /** Stops the VPN; destroying the screens takes them off the EventBus. */
  @After
  public void stop() {
    vpn.stop(false);
    idle();
    screens.forEach(ActivityController::destroy);
  }

  /**
   * Polls every 50 ms, at most 200 times (about 10 s), until the AnalyticsHelper tag has logged at
   * least the given number of messages starting with "requestcloud", server_data_key is non-empty
   * and the loader is no longer refreshing. It returns after the limit without failing, so later
   * asserts report a slow fetch.
   */
  private void fetched(int configs) throws Exception {
    for (int i = 0; i < 200 && (ShadowLog.getLogsForTag("AnalyticsHelper").stream()
        .filter(l -> l.msg.startsWith("requestcloud")).count() < configs
        || RemoteConfig.getString("server_data_key", "").isEmpty() || ServerListLoader.getInstance().refreshing); i++) {
      Thread.sleep(50);
    }
  }

  /**
   * Runs only the main-looper tasks already due; later also moves the clock forward, so delayed
   * posts fire.
   */
  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void later(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
  }

  /**
   * Idles after the click, so handlers the click posted have run before the caller asserts.
   */
  private static void click(Activity a, int id) {
    a.findViewById(id).performClick();
    idle();
  }

  private static String text(Activity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  /**
   * Gives the resource id the ImageView's drawable was made from, so it can be compared with an
   * R.drawable id.
   */
  private static int drawable(View image) {
    return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
  }

  /**
   * Each call takes one intent off the started-activity queue, so null means nothing further was
   * started.
   */
  private Intent next() {
    return shadowOf(app).getNextStartedActivity();
  }

  /**
   * setup takes the activity through create, start, resume and visible before the test touches it.
   */
  private <T extends Activity> ActivityController<T> build(Class<T> type, Intent intent) {
    ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
    screens.add(screen);
    return screen;
  }

  /** Opens the activity that was started last, which must be of this class. */
  private <T extends Activity> ActivityController<T> open(Class<T> type) {
    Intent intent = next();
    assertEquals(type.getName(), intent.getComponent().getClassName());
    return build(type, intent);
  }

  /** The launcher's splash, then home (a first run, so the free-trial offer is started too). */
  private ActivityController<HomeActivity> home() {
    // The splash must start nothing by 2900 ms and must start home by 3000 ms; the next assert
    // checks the window from both sides.
    build(GuidePolicyActivity.class, null);
    later(2900);
    assertNull(next());
    later(100);
    ActivityController<HomeActivity> home = open(HomeActivity.class);
    // On a first run the trial offer is started after home, so it is the next intent in the queue.
    trial = next();
    return home;
  }

  private void connect(Activity home) throws Exception {
    // A null prepare result means the VPN permission counts as granted, so the tap starts the
    // service without a consent screen.
    ShadowVpnService.setPrepareResult(null);
    click(home, R.id.connect_view);
    connected();
  }

  /** Runs the VPN service that VpnManager started until the server answers through it. */
  private void connected() throws Exception {
    // Robolectric does not run started services, so the one VpnManager asked for is built from its
    // intent and given create and startCommand here.
    Robolectric.buildService(LocalVpnService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 0);
    // Waits up to 400 × 25 ms (10 s), idling each round so callbacks the tunnel posts to the main
    // thread are delivered.
    for (int i = 0; i < 400 && !vpn.isConnected(); i++) {
      Thread.sleep(25);
      idle();
    }
    idle();
    assertTrue(vpn.isConnected());
  }

  private static void back(Activity home) {
    // Only the key-down is sent, which is enough for the activity's onKeyDown handling.
    home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
  }

  /** Robolectric draws nothing, so the drawer's slide is stepped here as a frame would. */
  private static void settle(DrawerLayout drawer) {
    // The extra second lets the drawer's timed work run; computeScroll then moves it to where its
    // scroller now is.
    later(1000);
    drawer.computeScroll();
    idle();
  }

  private static int background(Activity a) {
    // The root's background is a plain ColorDrawable, so its color shows the connection state.
    return ((ColorDrawable) a.findViewById(R.id.main).getBackground()).getColor();
  }

  @Test
  public void firstStartOffersTheFreeTrialOnce() {
    Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // The launcher entry is the splash, which the home helper builds first.
    assertEquals(GuidePolicyActivity.class.getName(), launcher.getComponent().getClassName());
    home();
    assertEquals(FreeTrailActivity.class.getName(), trial.getComponent().getClassName());
    build(FreeTrailActivity.class, trial);
    // A second HomeActivity must not start the offer again: the queue stays empty.
    build(HomeActivity.class, null);
    assertNull(next());
  }

  @Test
  public void connectFromHome() throws Exception {
    HomeActivity home = home().get();
    String list = RemoteConfig.getString("server_data_key", "");
    // With an empty server list the tap only shows the config_init toast; the list is then put
    // back.
    RemoteConfig.putString("server_data_key", "");
    click(home, R.id.connect_view);
    assertEquals(home.getString(R.string.config_init), ShadowToast.getTextOfLatestToast());
    RemoteConfig.putString("server_data_key", list);

    ViewGroup pager = home.findViewById(R.id.view_pager);
    ((ListView) pager.getChildAt(1)).performItemClick(null, 1, 1); // a server chosen on the sheet asks first
    idle();
    assertEquals(home.getString(R.string.connect_state_connecting), text(home, R.id.connect_button));
    // The intent taken here is the consent request; cancelling it must show ConnectFailDialog and
    // reset the button.
    shadowOf(home).receiveResult(next(), Activity.RESULT_CANCELED, null);
    assertTrue(ShadowDialog.getLatestDialog() instanceof ConnectFailDialog);
    assertEquals(home.getString(R.string.connect_state_off), text(home, R.id.connect_button));

    RemoteConfig.putBoolean("CONNECTED_ENABLE", false); // no connected ad to wait for (the ads test has one)
    ShadowVpnService.setPrepareResult(null);
    click(home, R.id.connect_view);
    assertEquals(home.getString(R.string.connect_state_connecting), text(home, R.id.connect_button));
    connected();
    // open asserts the result page was started, and the queue must then be empty.
    open(ConnectResultActivity.class);
    assertNull(next());
    assertEquals(home.getString(R.string.connect_state_on), text(home, R.id.connect_button));
    // The connected background is the green color; disconnecting returns it to main_color.
    assertEquals(home.getColor(R.color.color_52BE70), background(home));

    vpn.stop(false);
    // With the VPN stopped and no active network, the tap shows NetworkNoticeDialog instead of
    // connecting.
    shadowOf(home.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    click(home, R.id.connect_view);
    assertTrue(ShadowDialog.getLatestDialog() instanceof NetworkNoticeDialog);
  }

  @Test
  public void disconnectsOnTapAndAfterDisTime() throws Exception {
    HomeActivity home = home().get();
    connect(home);
    click(home, R.id.connect_view);
    assertFalse(vpn.isConnected());
    // A tap while connected stops the tunnel and clears the service's static instance.
    assertNull(LocalVpnService.instance);
    assertEquals(home.getString(R.string.connect_state_off), text(home, R.id.connect_button));
    assertEquals(home.getColor(R.color.main_color), background(home));

    connect(home);
    // The VPN must still be up 1 s before dis_time minutes and down at that mark, e.g. for 2
    // minutes up at 119000 ms and down at 120000 ms.
    later(RemoteConfig.getInt("dis_time", 0) * 60000L - 1000);
    assertTrue(vpn.isConnected());
    later(1000);
    assertFalse(vpn.isConnected());
  }

  @Test
  public void serversChosenOnTheSheetAndTheListScreen() throws Exception {
    // No stored list and a fetch under way as the sheet opens: when it ends, both tabs fill.
    RemoteConfig.putString("server_data_key", "");
    // Makes home see a fetch under way; the fetch forced next clears the flag, and fetched waits
    // for that before both tabs are checked.
    ServerListLoader.getInstance().refreshing = true;
    HomeActivity home = home().get();
    ServerListLoader.getInstance().refreshServerList(true);
    fetched(1);
    idle();
    ViewGroup pager = home.findViewById(R.id.view_pager);
    ListView premium = (ListView) pager.getChildAt(0);
    ListView free = (ListView) pager.getChildAt(1);
    // Two premium and three free servers come from the replacement server's list.
    assertEquals(2, premium.getCount());
    assertEquals(3, free.getCount());
    connect(home);
    // Picking another server while connected starts a new service, hence connected again.
    free.performItemClick(null, 1, 1);
    idle();
    connected();
    assertEquals("Germany", vpn.getServer().name);
    assertEquals("Germany", text(home, R.id.main_conn_region_name));
    // Rows are made again through getView; the chosen row shows selection_1 and the others show
    // selection.
    assertEquals(R.drawable.selection_1, drawable(free.getAdapter().getView(1, null, free).findViewById(R.id.selection)));
    assertEquals(R.drawable.selection, drawable(free.getAdapter().getView(0, null, free).findViewById(R.id.selection)));

    premium.performItemClick(null, 0, 0);
    // Without VIP a premium server opens the VIP screen instead of connecting.
    assertEquals(VipActivity.class.getName(), next().getComponent().getClassName());

    String servers = RemoteConfig.getString("server_data_key", "");
    // Only the first "vip": false in the list becomes true, leaving two free servers on the list
    // screen.
    RemoteConfig.putString("server_data_key", servers.replaceFirst("\"vip\": false", "\"vip\": true"));
    click(home, R.id.main_conn_group);
    ServerListActivity screen = open(ServerListActivity.class).get();
    ListView list = screen.findViewById(R.id.list_view);
    assertEquals(2, list.getCount()); // the free servers only: United States now needs VIP
    list.performItemClick(null, 1, 1);
    idle();
    // Choosing on the list screen finishes it and updates home's region name.
    assertTrue(screen.isFinishing());
    assertEquals("Japan", vpn.getServer().name);
    assertEquals("Japan", text(home, R.id.main_conn_region_name));

    // With is_vip set, a premium server connects instead of opening the VIP screen.
    RemoteConfig.putBoolean("is_vip", true);
    premium.performItemClick(null, 0, 0);
    idle();
    connected();
    premium.performItemClick(null, 0, 0); // the server already connected: nothing restarts
    idle();
    assertTrue(vpn.isConnected());
  }

  @Test
  public void resultPageStarsShareIpHiderAndClose() throws Exception {
    HomeActivity home = home().get();
    connect(home);
    ConnectResultActivity result = open(ConnectResultActivity.class).get();
    int[] stars = {R.id.iv_score1, R.id.iv_score2, R.id.iv_score3, R.id.iv_score4, R.id.iv_score5};
    // A tap on the fifth star right away starts nothing; after 1400 ms a tap fills the stars up to
    // the one tapped.
    click(result, stars[4]);
    assertNull(next());
    later(1400);
    click(result, stars[2]);
    for (int i = 0; i < 5; i++) {
      assertEquals(i <= 2 ? R.drawable.vpn_star_yellow : R.drawable.vpn_star_grey, drawable(result.findViewById(stars[i])));
    }
    click(result, stars[4]);
    assertEquals(R.drawable.vpn_star_yellow, drawable(result.findViewById(stars[4])));
    // The fifth star opens the app's market page.
    assertEquals("market://details?id=" + app.getPackageName(), next().getDataString());

    click(result, R.id.share_result_button);
    assertEquals(Intent.ACTION_CHOOSER, next().getAction());
    click(result, R.id.ip_result_button);
    assertEquals(IpHiderActivity.class.getName(), next().getComponent().getClassName());
    click(result, R.id.close);
    assertTrue(result.isFinishing());
  }

  @Test
  public void updatePromptIsForcedOrOncePerDay() {
    ActivityController<HomeActivity> home = home();
    Dialog prompt = ShadowDialog.getLatestDialog();
    // On home's first start the prompt shows and can be cancelled.
    assertTrue(prompt instanceof UpdateDialog && prompt.isShowing() && shadowOf(prompt).isCancelable());
    prompt.dismiss();
    home.pause().resume();
    assertFalse(prompt.isShowing());
    // With the stored show time a full day (86400000 ms) back, the next resume shows it again;
    // before that a resume does not.
    RemoteConfig.putLong("update_dialog_show_time", System.currentTimeMillis() - 86400000L);
    home.pause().resume();
    assertTrue(prompt.isShowing());
    prompt.dismiss();

    // A forced prompt cannot be cancelled, and its OK opens the store while the prompt stays up.
    RemoteConfig.putBoolean("is_force", true);
    home.pause().resume();
    assertTrue(prompt.isShowing() && !shadowOf(prompt).isCancelable());
    prompt.findViewById(R.id.dialog_ok).performClick();
    assertEquals("market://details?id=" + app.getPackageName(), next().getDataString());
    assertTrue(prompt.isShowing());
  }

  @Test
  public void adsShowWhereTheConfigTurnsThemOn() throws Exception {
    RemoteConfig.putBoolean("FREE_TRAIL_NEW_USER", true);
    ActivityController<GuidePolicyActivity> splash = build(GuidePolicyActivity.class, null);
    idle();
    View skip = splash.get().findViewById(R.id.skip_ad);
    // The splash skip button is disabled at first and enabled after 4000 ms.
    assertFalse(skip.isEnabled());
    later(4000);
    assertTrue(skip.isEnabled());
    skip.performClick();
    splash.pause().stop();
    ActivityController<HomeActivity> controller = open(HomeActivity.class);
    HomeActivity home = controller.get();
    idle();
    assertTrue(((ViewGroup) home.findViewById(R.id.home_ad_layout)).getChildAt(0) instanceof AdView);

    connect(home);
    // The connected ad is cached before the result page opens, and the page takes it, leaving one
    // child in its ad layout.
    assertTrue(ConnectedAdCache.getInstance().hasAd());
    ActivityController<ConnectResultActivity> result = open(ConnectResultActivity.class);
    idle();
    assertFalse(ConnectedAdCache.getInstance().hasAd());
    assertEquals(1, ((ViewGroup) result.get().findViewById(R.id.con_page_ad_layout)).getChildCount());
    assertTrue(BackAdManager.getInstance().ad.isLoaded());
    click(result.get(), R.id.close);
    // Closing the result page leaves BackAdManager without an ad.
    assertNull(BackAdManager.getInstance().ad);
    result.pause().stop();

    // The disconnecting tap shows ad_layout; its skip works after 4000 ms and hides it.
    click(home, R.id.connect_view);
    View ad = home.findViewById(R.id.ad_layout);
    assertEquals(View.VISIBLE, ad.getVisibility());
    later(4000);
    ad.findViewById(R.id.skip_ad).performClick();
    assertEquals(View.GONE, ad.getVisibility());

    controller.pause().stop();
    // Coming back to the foreground shows the ad layout again within 2000 ms, with a native
    // headline in it.
    controller.start().resume();
    later(2000);
    assertEquals(View.VISIBLE, ad.getVisibility());
    assertNotNull(ad.findViewById(R.id.ad_headline));
  }

  @Test
  public void capsStopAdsUntilTheDailyReset() throws Exception {
    RemoteConfig.putBoolean("FREE_TRAIL_NEW_USER", true);
    // One click below the cap, so clicking the splash ad reaches it and home then places no ad.
    RemoteConfig.setAdClickCountCurrent(RemoteConfig.getAdClickCount() - 1);
    ActivityController<GuidePolicyActivity> splash = build(GuidePolicyActivity.class, null);
    idle();
    splash.get().findViewById(R.id.ad_headline).performClick();
    later(4000);
    splash.get().findViewById(R.id.skip_ad).performClick();
    HomeActivity home = open(HomeActivity.class).get();
    idle();
    assertEquals(0, ((ViewGroup) home.findViewById(R.id.home_ad_layout)).getChildCount());

    RemoteConfig.setAdClickCountCurrent(0);
    // With the show count at its cap the splash has no skip_ad view at all.
    RemoteConfig.setAdShowCountCurrent(RemoteConfig.getAdShowCount());
    splash = build(GuidePolicyActivity.class, null);
    idle();
    assertNull(splash.get().findViewById(R.id.skip_ad));

    // A clear time a day back and a rerun of onCreate reset the counts; fetched(2) waits for the
    // second config fetch before ads are expected again.
    RemoteConfig.setAdClearTime(System.currentTimeMillis() - 86400000L);
    app.onCreate();
    fetched(2);
    splash = build(GuidePolicyActivity.class, null);
    idle();
    assertNotNull(splash.get().findViewById(R.id.skip_ad));
  }

  @Test
  public void drawerAndBackKey() {
    ActivityController<HomeActivity> controller = home();
    HomeActivity home = controller.get();
    assertEquals("1.0", text(home, R.id.version));
    click(home, R.id.privacy);
    Activity page = open(PrivacyPolicyActivity.class).get();
    assertEquals(home.getString(R.string.privacy_policy_title), text(page, R.id.policy_title));
    click(page, R.id.policy_back);
    assertTrue(page.isFinishing());
    click(home, R.id.teams);
    assertEquals(home.getString(R.string.terms_title), text(open(PrivacyPolicyActivity.class).get(), R.id.policy_title));
    click(home, R.id.share);
    Intent share = next().getParcelableExtra(Intent.EXTRA_INTENT);
    // Share starts a chooser whose wrapped intent carries the share link as text.
    assertEquals("https://share.example/app", share.getStringExtra(Intent.EXTRA_TEXT));

    DrawerLayout drawer = home.findViewById(R.id.main_drawer);
    BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(home.findViewById(R.id.bottom_sheet));
    // The sheet is expanded before the drawer opens, so the back presses below can be shown to
    // close one layer each.
    sheet.setState(BottomSheetBehavior.STATE_EXPANDED);
    click(home, R.id.setting);
    settle(drawer);
    assertTrue(drawer.isDrawerOpen(GravityCompat.START));
    // The first back closes only the drawer and leaves the sheet expanded.
    back(home);
    settle(drawer);
    assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
    // The second back collapses the sheet; only the third moves the task to the back.
    back(home);
    later(1000);
    assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.getState());
    assertFalse(shadowOf(home).isTaskMovedToBack());
    back(home);
    assertTrue(shadowOf(home).isTaskMovedToBack());
  }
}
