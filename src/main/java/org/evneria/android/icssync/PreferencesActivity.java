package org.evneria.android.icssync;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Spinner;

import java.util.Collections;
import java.util.List;

import org.evneria.android.icssync.model.icssync.PreferencesDBAdapter;

/**
 * Edits the global auto-sync settings. Choices live in fields and reach PreferencesDBAdapter only
 * when OK is pressed; Cancel drops them.
 */
public class PreferencesActivity extends Activity {
	
	private static final String TAG = "PreferencesActivity";
	
	/**
	 * Not final, so it can be reassigned.
	 */
	public static String PREFERENCES_CHANGED = "preferences_changed"; 
	
	/**
	 * The option the user chose from all network options we offer
	 * (position in the network spinner).
	 */
	int networkOptions;
	
	/**
	 * If set to TRUE the gcf sync will only be executed for an awake device.
	 */
	Boolean onlySyncIfAwake;

	/**
	 * The chosen interval (in milliseconds) the gcf sync should have.
	 */
	long globalSyncInterval;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preferences);
        
        // fill the network spinner with its options and set chosen item 
        Spinner networkSpinner = (Spinner) findViewById(R.id.preferences_network_options);
        ArrayAdapter<CharSequence> networkSpinnerAdapter = ArrayAdapter.createFromResource(this, R.array.auto_sync_network_options, android.R.layout.simple_spinner_item);
        networkSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        networkSpinner.setAdapter(networkSpinnerAdapter);
		// The stored network option is the spinner position itself, so it must index
		// auto_sync_network_options.
		int networkOptionsSpinnerPosition = PreferencesDBAdapter.getGlobalAutoSyncNetworkOptions(getApplicationContext());
    	networkSpinner.setSelection(networkOptionsSpinnerPosition);
    	networkSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
				
				int itemPos = arg0.getSelectedItemPosition();
				
				Resources resources = getResources();
				Log.i(TAG, "networkSpinner: choosen item: itemPos=" + itemPos +
						", selected item: " + resources.getStringArray(R.array.auto_sync_network_options)[itemPos]);
				
				// Only positions inside the option array are kept.
				if(itemPos >= 0 && itemPos < resources.getStringArray(R.array.auto_sync_network_options).length)
					networkOptions = itemPos;
			}

			public void onNothingSelected(AdapterView<?> arg0) {
				// do nothing
			}
        	
        });
		
		// set chosen value of "sync only if wake" checkbox 
		CheckBox onlySyncIfAwakeCB = (CheckBox) findViewById(R.id.preferences_only_sync_if_awake);
		// Unboxed by setChecked and again when stored.
		onlySyncIfAwake = PreferencesDBAdapter.getOnlySyncIfAwake(getApplicationContext());
		onlySyncIfAwakeCB.setChecked(onlySyncIfAwake);
		onlySyncIfAwakeCB.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onlySyncIfAwake = isChecked;
			}
		});

    	// sort list and fill interval spinner with its options
		final List<Long> intervalList = TimeIntervals.INTERVAL_OPTIONS_TO_VALUES_GLOBAL_SETTINGS;
    	// This sorts the shared list itself, so every user of it sees it ascending. Position i of
    	// auto_sync_interval_options maps to the i-th smallest value, so that array must list
    	// intervals in ascending order.
    	Collections.sort(intervalList);
    	
        Spinner intervalSpinner = (Spinner) findViewById(R.id.preferences_repeat_interval);
        ArrayAdapter<CharSequence> intervalAdapter = ArrayAdapter.createFromResource(this, R.array.auto_sync_interval_options, android.R.layout.simple_spinner_item);
        intervalAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        intervalSpinner.setAdapter(intervalAdapter);
        
        // set chosen spinner position as selected in list
        long interval = PreferencesDBAdapter.getGlobalSyncInterval(getApplicationContext());
    	// indexOf gives -1 when the stored interval is not one of the options.
    	int intervalSpinnerPosition = intervalList.indexOf(interval);
    	intervalSpinner.setSelection(intervalSpinnerPosition);
    	intervalSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
				
				int itemPos = arg0.getSelectedItemPosition();
				
				Resources resources = getResources();
				Log.i(TAG, "intervalSpinner: choosen item: itemPos=" + itemPos +
						", selected item: " + resources.getStringArray(R.array.auto_sync_interval_options)[itemPos]);
				
				// important: we work from the interval list here, so the selected item is already the interval value in milliseconds
				if(itemPos >= 0 && itemPos < resources.getStringArray(R.array.auto_sync_interval_options).length)
					globalSyncInterval = intervalList.get(itemPos);
			}

			public void onNothingSelected(AdapterView<?> arg0) {
				// do nothing
			}
        	
        });
        
        
    	Log.i(TAG, "interval=" + interval +
    			", intervalSpinnerPosition=" + intervalSpinnerPosition +
    			", intervalList=" + intervalList);
    	
    	// log the gcd interval that is currently set for all feeds
    	long gcdSyncInterval = PreferencesDBAdapter.getSyncInterval(getApplicationContext());
    	
    	// Integer division truncates. For example, 3600000 ms gives 60 min and 90000 ms gives 1
    	// min.
    	Log.i(TAG, "gcd-syncInterval=" + gcdSyncInterval + " (" + gcdSyncInterval/1000/60 + " min)");
        
        Button ok = (Button) findViewById(R.id.preferences_okButton);
        ok.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				// Values are written before the result is set, so the caller reads stored
				// settings.
				storeValues();
				
				Intent intent = new Intent();
				
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
        });

        Button cancel = (Button) findViewById(R.id.preferences_cancelButton);
        cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Nothing was stored, so the edits are discarded.
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
        });
	}
	
	/**
	 * Stores all current values of the fields in the preferences.
	 */
	final void storeValues()
	{
		// The fields hold only what onCreate and the listeners set; unset ones keep their Java
		// defaults (0).
		Context context = getApplicationContext();
		
		PreferencesDBAdapter.setGlobalAutoSyncNetworkOptions(context, networkOptions);
		PreferencesDBAdapter.setOnlySyncIfAwake(context, onlySyncIfAwake);
		PreferencesDBAdapter.storeGlobalSyncInterval(context, globalSyncInterval);
		
		Log.i(TAG, "Store items: networkOptions=" + networkOptions +
				", onlySyncIfAwake=" + onlySyncIfAwake +
				", globalSyncInterval=" + globalSyncInterval);
		
    	// log the gcd interval that is currently set for all feeds
    	long gcdSyncInterval = PreferencesDBAdapter.getSyncInterval(getApplicationContext());
    	// Same truncating minute conversion as in onCreate.
    	Log.i(TAG, "gcd-syncInterval=" + gcdSyncInterval + " (" + gcdSyncInterval/1000/60 + " min)");
	}
	
}
