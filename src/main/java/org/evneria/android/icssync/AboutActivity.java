/*
 * Shows the about screen: the app's version name is appended to the text view, and a button opens
 * the EULA.
 */
package org.evneria.android.icssync;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.evneria.android.icssync.alienutil.EULA;

public class AboutActivity extends Activity
{

    private static final String TAG = "AboutActivity";

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity_layout);

        TextView text = (TextView) findViewById(R.id.about_activity_texttextview);

        // If the package lookup fails, packageInfo stays null and an empty version is used, so
        // only a single space is appended.
        PackageInfo packageInfo = null;
        try
        {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_META_DATA);

        } catch (PackageManager.NameNotFoundException e)
        {
            Log.e(TAG, "Could not get packageInfo!");
        }
        String version = packageInfo != null ? packageInfo.versionName : "";

        SpannableStringBuilder sb = new SpannableStringBuilder();

        // The leading space separates the version name from whatever text the layout already put
        // in the view.
        sb.append(" " + version);
        text.append(sb.toString());

        Button button = (Button) findViewById(R.id.about_activity_eula_button);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The activity itself is passed as the context the EULA is shown from.
                EULA.justShow(AboutActivity.this);
            }
        });

    }
}
