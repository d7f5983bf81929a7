/*
 * Checks the app's paywall and VIP flow: the offer and VIP screens show the catalogue prices, a
 * purchase flow started from them ends unpaid, a paid purchase handed in through the app's billing
 * manager turns on VIP and premium servers, the success page shows the right dates, and a purchase
 * query without a paid purchase takes VIP away. Test code sets the purchases that queryPurchases
 * answers through the HeldPurchases shadow. Every activity is built through open(), so the
 * teardown after each test can destroy it. Both servers are started once for the whole class.
 */
package com.lanteren.vpn.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.ListView;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;
import app.prefs.RemoteConfig;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.lanteren.vpn.adapter.ServerViewPagerAdapter;
import com.lanteren.vpn.base.BaseApplication;
import com.lanteren.vpn.utils.VpnManager;
import free.vpn.unblock.proxy.hypernet.R;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;
import stubs.server.ReplacementServer;
import stubs.server.ShadowsocksServer;

/** The offer, VIP and success screens through the billing stand-in; test code alone hands in paid purchases. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class, shadows = VipTest.HeldPurchases.class)
public class VipTest {
  /**
   * This is the purchaseTime of every purchase built here, taken in the default time zone with a
   * zero-based month. vip_time must come back equal to it, and each success page date is counted
   * from it.
   */
  static final long JAN_15_2024 = new GregorianCalendar(2024, 0, 15, 12, 0).getTimeInMillis();
  static ReplacementServer server;
  /**
   * This list is static, so it must be emptied after each test, or controllers from one test would
   * be destroyed again in the next.
   */
  static final List<ActivityController<?>> opened = new ArrayList<>();

  /** Test code holds the purchases queryPurchases answers (the stand-in holds none); a shadow for this class alone. */
  @Implements(BillingClient.class)
  public static class HeldPurchases {
    /**
     * This list is static and shared by all tests, so the teardown clears it. An empty list makes
     * queryPurchases report no purchases at all.
     */
    static List<Purchase> held = new ArrayList<>();

    @Implementation
    protected Purchase.PurchasesResult queryPurchases(String type) throws Exception {
      java.lang.reflect.Constructor<Purchase.PurchasesResult> c =
          Purchase.PurchasesResult.class.getDeclaredConstructor(List.class);
      // setAccessible lets this shadow, which is in another package, call the List constructor
      // whatever its visibility.
      c.setAccessible(true);
      return c.newInstance(held);
    }
  }

  @BeforeClass
  public static void servers() throws Exception {
    // start() returns only once ss-server accepts connections. ReplacementServer.start hands back
    // the server that is already running, if there is one.
    ShadowsocksServer.start();
    server = ReplacementServer.start(18080);
  }

  @AfterClass
  public static void stopServer() {
    server.stop();
  }

  @After
  public void stopVpn() {
    // The purchases and VPN state are reset before the activities are destroyed. The idle() call
    // lets the stop work that was posted to the main looper finish first.
    HeldPurchases.held.clear();
    VpnManager.getInstance().setListener(null);
    VpnManager.getInstance().setServer(null);
    VpnManager.getInstance().stop(false);
    idle();
    for (ActivityController<?> c : opened) c.destroy();
    opened.clear();
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  static <T extends Activity> T open(Class<T> type, Intent intent) {
    idle(); // the app's billing connection is up
    ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
    opened.add(c);
    // The main looper is idled again so that answers the billing client posted during setup, such
    // as SKU details, have run before the caller reads the views.
    idle();
    return c.get();
  }

  static Intent next(Activity from, Class<?> to) {
    // This takes the next started intent off the queue, so each one can be checked only once. If
    // nothing was started it is null, and the next line throws.
    Intent i = shadowOf(from).getNextStartedActivity();
    assertEquals(to.getName(), i.getComponent().getClassName());
    return i;
  }

  static String text(Activity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  static boolean vip() {
    return RemoteConfig.getBoolean("is_vip", false);
  }

  static Purchase purchase(String sku, int state) throws Exception {
    return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseState\":" + state + ",\"purchaseTime\":"
        + JAN_15_2024 + ",\"purchaseToken\":\"t\",\"acknowledged\":false,\"autoRenewing\":true}");
  }

  /**
   * This calls the listener the way the billing library does after a flow completes: response code
   * 0 (OK) and a single purchase in state 1.
   */
  static void pay(String sku) throws Exception {
    BaseApplication.getInstance().getBillingManager().onPurchasesUpdated(
        BillingResult.newBuilder().setResponseCode(0).build(), Collections.singletonList(purchase(sku, 1)));
    idle();
  }

  @Test
  public void offersShowTheCatalogueAndAPurchaseThereEndsUnpaid() {
    FreeTrailActivity offer = open(FreeTrailActivity.class, null);
    assertEquals("3 days free, then $9.99 / month. Cancel anytime.", text(offer, R.id.price));
    assertEquals("TRY FREE 3-DAY TRIAL ", text(offer, R.id.enjoy_text));
    // The billing client answers the flow with BILLING_UNAVAILABLE and no purchase, so the asserts
    // below expect no VIP, no finish and no new screen.
    offer.findViewById(R.id.enjoy).performClick();
    idle();
    assertFalse(vip() || offer.isFinishing());
    assertNull(shadowOf(offer).getNextStartedActivity());

    ClickableSpan[] links = ((Spanned) ((TextView) offer.findViewById(R.id.privacy)).getText())
        .getSpans(0, 999, ClickableSpan.class);
    for (int i = 0; i < 2; i++) {
      links[i].onClick(null);
      assertEquals(offer.getString(i == 0 ? R.string.privacy_policy_title : R.string.terms_title),
          text(open(PrivacyPolicyActivity.class, next(offer, PrivacyPolicyActivity.class)), R.id.policy_title));
    }

    VipActivity vip = open(VipActivity.class, null);
    assertEquals("Try Free|3 days free|then $9.99 / month|Yearly, save 50%|$59.99|only $4.99 / month",
        String.join("|", text(vip, R.id.month_price), text(vip, R.id.month_title_1), text(vip, R.id.month_title_2),
            text(vip, R.id.year_title_1), text(vip, R.id.year_price), text(vip, R.id.year_title_2)));
    vip.findViewById(R.id.month_layout).performClick();
    vip.findViewById(R.id.year_layout).performClick();
    idle();
    assertFalse(vip() || vip.isFinishing());
    assertNull(shadowOf(vip).getNextStartedActivity());

    // With has_trail set to true, the monthly button shows the plain renewing price and no
    // free-trial wording.
    RemoteConfig.putBoolean("has_trail", true);
    vip = open(VipActivity.class, null);
    assertEquals("$9.99 / month|Automatically renew", text(vip, R.id.month_price) + "|" + text(vip, R.id.month_title_1));
  }

  @Test
  public void aPaidPurchaseMakesVipUnlocksPremiumAndDatesTheSuccessPage() throws Exception {
    // A null prepare result makes VpnService.prepare report that permission is already granted, so
    // the VPN start never stops for a consent screen.
    ShadowVpnService.setPrepareResult(null);
    // This waits up to about 10 seconds (100 × 100 ms) for the server list that the application
    // fetches in the background to be stored.
    for (int i = 0; i < 100 && RemoteConfig.getString("server_data_key", "").isEmpty(); i++) {
      Thread.sleep(100);
    }
    HomeActivity home = open(HomeActivity.class, null);
    // Home starts the offer screen as soon as it opens, while the user is not VIP, so that intent
    // is taken off the queue first.
    next(home, FreeTrailActivity.class);
    ListView premium = (ListView) ((ServerViewPagerAdapter) ((ViewPager) home.findViewById(R.id.view_pager))
        .getAdapter()).views.get(0);
    // A click on the first premium row, made while the user is not VIP, opens VipActivity rather
    // than choosing the server.
    premium.performItemClick(null, 0, 0);
    VipActivity vipScreen = open(VipActivity.class, next(home, VipActivity.class));

    pay("month_0618");
    assertTrue(vip() && RemoteConfig.getBoolean("is_3_day", false));
    assertEquals("month_0618", RemoteConfig.getString("vip_id", ""));
    assertEquals(JAN_15_2024, RemoteConfig.getLong("vip_time", 0));
    assertTrue(vipScreen.isFinishing());
    Intent success = next(vipScreen, VipSuccessActivity.class);
    // After payment, the same click starts no screen and instead sets a VIP server as the current
    // one.
    premium.performItemClick(null, 0, 0);
    idle();
    assertNull(shadowOf(home).getNextStartedActivity());
    assertTrue(VpnManager.getInstance().getServer().vip);
    assertEquals("United Kingdom", VpnManager.getInstance().getServer().name);

    // Only the inputs change between these checks. A first monthly purchase counts as the trial
    // (is_3_day), so the shown date is purchaseTime plus 3 days. After has_trail is set, the same
    // SKU gives purchaseTime plus one month, and the year SKU gives plus one year, each in MM / dd
    // / yyyy.
    assertEquals("01 / 18 / 2024", text(open(VipSuccessActivity.class, success), R.id.date));
    RemoteConfig.putBoolean("has_trail", true);
    pay("month_0618");
    assertEquals("02 / 15 / 2024", text(open(VipSuccessActivity.class, success), R.id.date));
    pay("year_0618");
    assertEquals("01 / 15 / 2025", text(open(VipSuccessActivity.class, success), R.id.date));
  }

  @Test
  public void queryPurchasesWithoutAPaidPurchaseTakesVipAway() throws Exception {
    // Only state 1 must leave VIP on. In this test, opening VipSuccessActivity is what leads the
    // app to query purchases.
    for (int state : new int[] {1, 2, 0}) { // paid, pending, none held
      HeldPurchases.held.clear();
      if (state > 0) HeldPurchases.held.add(purchase("month_0618", state));
      // The flag is set to true on each round, so a false result can only come from the purchase
      // query.
      RemoteConfig.putBoolean("is_vip", true);
      open(VipSuccessActivity.class, null);
      assertEquals(state == 1, vip());
    }
  }
}
