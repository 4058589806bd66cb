/*
 * Handler that, on any message, dismisses the purchase activity's dialog if there is one, then
 * relaunches the activity with its current intent and finishes the old instance.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import com.evneria.android.vending.PurchaseActivity;

/**
 * Dismisses the activity's dialog and restarts the activity.
 */
public final class PurchaseFinishHandler extends Handler {

  private PurchaseActivity activity;

  public PurchaseFinishHandler(PurchaseActivity activity) { this.activity = activity; }

  @Override
  public final void handleMessage(Message msg)
  {
    if(PurchaseActivity.getDialog(activity) != null) { PurchaseActivity.getDialog(activity).dismiss(); }

    activity.startActivity(activity.getIntent());
    activity.finish();
  }
}
