/*
 * Loads iCalendar data from an Android Intent and parses it into an ical4j Calendar. A byte-array
 * extra named "ics" takes precedence; otherwise the bytes come from the intent's data URI. File
 * and content URIs are opened through the ContentResolver, and any other URI through java.net.URL.
 */
package org.evneria.android.icssync.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Set;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.Calendar;

public class IntentCalendarDataUtil {
	
	private static final String TAG = IntentCalendarDataUtil.class.getSimpleName();
    /**
     * URI schemes opened through the ContentResolver rather than as a network URL.
     */
    private static Set<String> localSchemas = new HashSet<String>() {
       {
           add("file");
           add("content");
       }
    };
	
	private Context context;
	private Intent intent;
	
	public IntentCalendarDataUtil(Context context, Intent intent) {
		this.context = context;
		this.intent = intent;
	}
	
	public boolean isLocal() {
	     Uri uri = intent.getData();
	     // The extra is checked first, so an intent with an "ics" extra counts as local even
	     // without a data URI; without the extra, the intent must carry one.
	     return getDataInIntent() != null || localSchemas.contains(uri.getScheme());
	}
	
	public Calendar parseCalendar() throws IOException, ParserException {
       byte[] data =  getIntentData();
       CalendarBuilder builder = new CalendarBuilder();
       // Decodes with the device default charset, whatever charset the source declares.
       Reader reader = new InputStreamReader(new ByteArrayInputStream(data), Charset.defaultCharset());
       try {
           // The finally block closes the reader whether parsing succeeds or throws, and only logs
           // close errors.
           return builder.build(new CalCorrectionReader(reader));
       } finally {
           try {
               reader.close();
           } catch(IOException e) {
               Log.e(TAG, "Error closing reader: " + e.getMessage());
           }
       }
    }
	
	public byte[] getIntentData() throws IOException {
	       // Returns null when the intent has neither an "ics" extra nor a data URI.
	       byte[] result = getDataInIntent();
	       if(result == null) {
	           Uri uri = intent.getData();
	           if(uri != null) {
	               result = getUriData(uri);
	           }
	       }
	       return result;
	}
	
	private byte[] getDataInIntent() {
        return intent.getByteArrayExtra("ics");
    }
	
	private byte[] getUriData(Uri uri) throws IOException {
	       byte[] result = null;
	       InputStream is = null;
	       if(isLocal()) {
	           try {
	               is = context.getContentResolver().openInputStream(uri);
	           } catch(Exception e) {
	               Log.e(TAG, "Error getting uri content: " + e.getMessage(), e);
	               throw e;
	           }
	       } else {
	           try {
	               is = new URL(uri.toString()).openStream();
	           } catch(Exception e) {
	               Log.e(TAG, "Error opening url stream: " + e.getMessage(), e);
	               throw e;
	           }
	       }
	       if(is != null) {
	       try {
	           ByteArrayOutputStream os = new ByteArrayOutputStream();
	               byte[] buf = new byte[4096];
	               int size;
	               // Copies in 4096-byte chunks until read returns -1, so the whole body is held
	               // in memory.
	               while ((size = is.read(buf)) != -1)
	                   os.write(buf, 0, size);
	               result = os.toByteArray();
	       } catch (Exception e) {
	           Log.e(TAG, "Error reading InputStream: " + e.getMessage(), e);
	           throw e;
	       } finally {
	           if(is != null) {
	               try {
	                   is.close();
	               } catch (IOException e) {
	                   Log.e(TAG, "Could not close InputStream.", e);
	               }
	           }
	       }
	       }
	       return result;
	}
}
