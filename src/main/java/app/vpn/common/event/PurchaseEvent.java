package app.vpn.common.event;

/**
 * Posted by BillingManager with the billing response code of every purchase update.
 */
public class PurchaseEvent {
  public int responseCode;

  public PurchaseEvent(int responseCode) {
    this.responseCode = responseCode;
  }
}
