/*
 * Displays a sync feed's last error in an editable text field. start() puts the feed in an Intent
 * extra under PARAM_NAME_FEED, and onCreate reads it back under the same key, then hides the soft
 * keyboard.
 */
package org.evneria.android.icssync;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import org.evneria.android.icssync.model.icssync.SyncFeed;

/**
 * Shows the {@link SyncFeed#getLastSyncError()} of a sync feed to the user in a text field.
 */
public class ShowSyncErrorActivity extends Activity {

  private EditText syncErr;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    SyncFeed feed = (SyncFeed) intent.getExtras().get(PARAM_NAME_FEED);
    // A missing extra yields null, so an empty feed is shown instead.
    if(feed == null) {
      feed = new SyncFeed();
    }

    setContentView(R.layout.sync_err);
    syncErr = (EditText)findViewById(R.id.syncErrorText);
    syncErr.setText(feed.getLastSyncError());
    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(syncErr.getWindowToken(), 0);
  }

  /**
   * The key is prefixed with the package name, and start() and onCreate must both use it.
   */
  public static final String PARAM_NAME_FEED = ShowSyncErrorActivity.class.getPackage().getName() + ".syncFeed";

  public static void start(Activity parent, SyncFeed syncFeed) {
    Intent i = new Intent();
    i.setClassName(parent, ShowSyncErrorActivity.class.getName());
    i.putExtra(PARAM_NAME_FEED, syncFeed);
    parent.startActivity(i);
  }
}
