/*
 * Debug screen, built entirely in code, that reads and deletes calendars, events, sync feeds and
 * sync entries and shows the outcome as text. The one numeric input field is shared by every
 * button that needs an id; depending on the button, the number is read as a calendar id or as a
 * SyncFeed id. Each read method fetches records from an adapter, turns each record's ContentValues
 * into "key = value" lines between dashed separators, and replaces the contents of the result
 * field. Every handler catches its own exceptions and shows them as a stack trace in that same
 * field, so a failed action never ends the activity. Both view fields are assigned in onCreate,
 * which Android runs before any click can reach the handlers.
 */
package org.evneria.android.icssync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map.Entry;

import org.evneria.android.icssync.model.ContentHandler;
import org.evneria.android.icssync.model.androidcal.AndroidCalendar;
import org.evneria.android.icssync.model.androidcal.AndroidEvent;
import org.evneria.android.icssync.model.androidcal.CalendarProviderAdapter;
import org.evneria.android.icssync.model.icssync.PreferencesDBAdapter;
import org.evneria.android.icssync.model.icssync.SyncEntry;
import org.evneria.android.icssync.model.icssync.SyncEntryDBAdapter;
import org.evneria.android.icssync.model.icssync.SyncFeed;
import org.evneria.android.icssync.model.icssync.SyncFeedDBAdapter;

/**
 * Each click handler overwrites the result field, so only the output of the last action is
 * visible.
 */
public class TestActivity extends Activity {
	private static final String TAG = "TestActivity";
	/**
	 * Holds the typed id. It is parsed with Long.parseLong on every click, so an empty field
	 * throws NumberFormatException, which the calling handler catches and displays.
	 */
	EditText editTextCalendar;
	/**
	 * Output area shared by all actions; it receives either the formatted records or the text from
	 * ex2String.
	 */
	EditText resultText;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Width is in pixels, not density-independent units, so the buttons using these params are
		// 400 px wide on every screen. The first two buttons are not given these params and keep
		// the layout's default size.
		LayoutParams params = new LayoutParams(400,
				LayoutParams.WRAP_CONTENT);
		Button readCalendars = new Button(this);
		readCalendars.setText("Read Calendars");
		readCalendars.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				readCalendars();
			}
		});
		Button readSyncFeeds = new Button(this);
		readSyncFeeds.setText("Read SyncFeeds");
		readSyncFeeds.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				readSyncFeeds();
			}
		});
		Button readPrefs = new Button(this);
		readPrefs.setText("Read ICSSyncPrefs");
		readPrefs.setLayoutParams(params);
		readPrefs.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				readICSSyncPrefs();
			}
		});
		Button readEvents = new Button(this);
		readEvents.setText("Read Events of calendar");
		readEvents.setLayoutParams(params);
		readEvents.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Parsing inside the try block means bad input goes to the catch below instead
					// of crashing the activity.
					long calendarID = Long.parseLong(editTextCalendar.getText()
							.toString());
					readEventsOfCalendar(calendarID);
				} catch (Exception e) {
					// Catches any exception, whether from parsing or from the provider query, and
					// shows it in place of the event list.
					resultText.setText(ex2String(e));
				}
			}
		});
		Button readEntries = new Button(this);
		readEntries.setText("Read All SyncEntries of SyncFeed");
		readEntries.setLayoutParams(params);
		readEntries.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					long syncFeedID = Long.parseLong(editTextCalendar.getText()
							.toString());
					readSyncEntriesOfSyncFeed(syncFeedID);
				} catch (Exception e) {
					resultText.setText(ex2String(e));
				}
			}
		});
		Button deleteCalendar = new Button(this);
		deleteCalendar.setText("Delete calendar");
		deleteCalendar.setLayoutParams(params);
		deleteCalendar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					long calendarID = Long.parseLong(editTextCalendar.getText()
							.toString());
					// delete all calendars with the given id
					CharSequence result = ContentHandler
							.deleteAllCalendarsWithId(getApplicationContext(),
									calendarID);
					resultText.setText(result);
				} catch (Exception e) {
					resultText.setText(ex2String(e));
				}
			}
		});
		Button deleteEventsOfCalendar = new Button(this);
		deleteEventsOfCalendar.setText("Delete all events of calendar");
		deleteEventsOfCalendar.setLayoutParams(params);
		deleteEventsOfCalendar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					long calendarID = Long.parseLong(editTextCalendar.getText()
							.toString());
					// delete all events of the given calendar
					CharSequence result = ContentHandler
							.deleteAllEventsOfCalendar(getApplicationContext(),
									calendarID);
					resultText.setText(result);
				} catch (Exception e) {
					resultText.setText(ex2String(e));
				}
			}
		});
		Button deleteEntriesOfSyncFeed = new Button(this);
		deleteEntriesOfSyncFeed.setText("Delete all SEs of SF");
		deleteEntriesOfSyncFeed.setLayoutParams(params);
		deleteEntriesOfSyncFeed.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					long syncFeedID = Long.parseLong(editTextCalendar.getText()
							.toString());
					// delete all sync entries of the given SyncFeed
					CharSequence result = ContentHandler
							.deleteAllSyncEntriesOfSyncFeed(
									getApplicationContext(), syncFeedID);
					resultText.setText(result);
				} catch (Exception e) {
					resultText.setText(ex2String(e));
				}
			}
		});
		Button deleteContentOfSyncFeed = new Button(this);
		deleteContentOfSyncFeed.setText("Delete content of SF");
		deleteContentOfSyncFeed.setLayoutParams(params);
		deleteContentOfSyncFeed.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					long syncFeedID = Long.parseLong(editTextCalendar.getText()
							.toString());
					// delete the content of the SyncFeed and its calendar
					CharSequence result = ContentHandler
							.deleteContentOfSyncFeedAndCompleteCalendar(
									getApplicationContext(), syncFeedID);
					resultText.setText(result);
				} catch (Exception e) {
					resultText.setText(ex2String(e));
				}
			}
		});

		// choose calendar
		TextView inputDescription = new TextView(this);
		inputDescription
				.append("Warning, use at your own risk! Press 'Read Calendars' to get the _id's of all calendars. Insert an _id to choose a calendar or a syncFeed! _id:");
		editTextCalendar = new EditText(this);
		// Android saves and restores a view's state, such as typed text, only if the view has an
		// id. A fixed id therefore keeps the input across a recreation such as a rotation.
		editTextCalendar.setId(1827528517); // random id
		editTextCalendar.setLayoutParams(new LayoutParams(70,
				LayoutParams.WRAP_CONTENT));
		// Limits the keyboard to digits, but the field can still be empty, so parsing can still
		// fail.
		editTextCalendar.setInputType(InputType.TYPE_CLASS_NUMBER);
		// hide keyboard, because it is the number keyboard "0123456789"
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// result
		resultText = new EditText(this);
		// Given an id for the same reason as the input field, so the shown result survives a
		// recreation of the activity.
		resultText.setId(1827528511); // random id
		resultText.setTextSize(12);
		LinearLayout l0 = new LinearLayout(this);
		l0.setOrientation(LinearLayout.VERTICAL);
		// The order of the addView calls sets the top-to-bottom order on screen: the read buttons,
		// then the id field and its hint, then the id-based actions, with the result text last.
		l0.addView(readCalendars);
		l0.addView(readSyncFeeds);
		l0.addView(readPrefs);
		l0.addView(editTextCalendar);
		l0.addView(inputDescription);
		l0.addView(readEvents);
		l0.addView(readEntries);
		l0.addView(deleteCalendar);
		l0.addView(deleteEventsOfCalendar);
		l0.addView(deleteEntriesOfSyncFeed);
		l0.addView(deleteContentOfSyncFeed);
		l0.addView(resultText);
		// The stacked buttons and the result text are taller than most screens. A ScrollView takes
		// only one child, so the LinearLayout is wrapped in it.
		ScrollView sv = new ScrollView(this);
		sv.addView(l0);
		setContentView(sv);
	}

	protected void readSyncFeeds() {
		try {
			// Reads every stored SyncFeed from the app's own database, not from the calendar
			// provider.
			Collection<SyncFeed> syncFeeds = SyncFeedDBAdapter
					.getSyncFeeds(getApplicationContext());
			StringBuilder resultTextBuilder = new StringBuilder();
			// Output layout: one separator first, then each record followed by a separator. Two
			// feeds give separator, feed 1, separator, feed 2, separator.
			if (syncFeeds.size() > 0) {
				resultTextBuilder.append("\n----------\n");
				for (SyncFeed syncFeed : syncFeeds) {
					addSyncFeedValues(resultTextBuilder, syncFeed);
					resultTextBuilder.append("----------\n");
				}
			} else {
				resultTextBuilder.append("No calendars found");
			}
			resultText.setText(resultTextBuilder.toString());
		} catch (Exception e) {
			resultText.setText(ex2String(e));
		}
	}

	final void readCalendars() {
		try {
			// Queries the system calendar provider. The _id values shown here are what the user
			// types into the id field.
			List<AndroidCalendar> calendars = CalendarProviderAdapter
					.getCalendars(this);
			StringBuilder resultTextBuilder = new StringBuilder();
			if (calendars.size() > 0) {
				resultTextBuilder.append("\n----------\n");
				for (AndroidCalendar calendar : calendars) {
					addCalendarValues(resultTextBuilder, calendar);
					resultTextBuilder.append("----------\n");
				}
			} else {
				resultTextBuilder.append("No calendars found");
			}
			resultText.setText(resultTextBuilder.toString());
		} catch (Exception e) {
			resultText.setText(ex2String(e));
		}
	}

	final void readEventsOfCalendar(long calendarId) {
		try {
			// The calendar is looked up first. If no calendar has that id, nothing is written and
			// the result field keeps its previous text.
			AndroidCalendar calendar = CalendarProviderAdapter.getCalendar(
					this, calendarId);
			if (calendar != null) {
				List<AndroidEvent> events = CalendarProviderAdapter.getEvents(
						this, calendar.get_id());
				StringBuilder resultTextBuilder = new StringBuilder();
				if (events.size() > 0) {
					resultTextBuilder.append("\n----------\n");
					for (AndroidEvent event : events) {
						addEventValues(resultTextBuilder, event);
						resultTextBuilder.append("----------\n");
						// For better readability: divide each event in a new
						// row
						Log.i(TAG, event.toString().replaceAll(", ", ",\n"));
					}
				} else {
					resultTextBuilder.append("No events found");
				}
				resultText.setText(resultTextBuilder.toString());
			}
		} catch (Exception e) {
			resultText.setText(ex2String(e));
		}
	}

	final void readSyncEntriesOfSyncFeed(long syncFeedID) {
		try {
			// Lists the entries of the SyncFeed whose id was typed.
			Collection<SyncEntry> syncEntries = SyncEntryDBAdapter
					.getSyncEntries(this, syncFeedID, null);
			StringBuilder resultTextBuilder = new StringBuilder();
			if (syncEntries.size() > 0) {
				resultTextBuilder.append("\n----------\n");
				for (SyncEntry syncEntry : syncEntries) {
					addSyncEntryValues(resultTextBuilder, syncEntry);
					resultTextBuilder.append("----------\n");
				}
			} else {
				resultTextBuilder.append("No entries found");
			}
			resultText.setText(resultTextBuilder.toString());
		} catch (Exception e) {
			resultText.setText(ex2String(e));
		}
	}

	/**
	 * Lists each account known to AccountManager, numbered by its index in the array, for example
	 * "Account (0)". The null check guards the array before reading its length.
	 */
	private void readAccounts() {
		try {
			StringBuilder resultTextBuilder = new StringBuilder();
			Account[] accounts = AccountManager.get(this).getAccounts();
			if (accounts != null && accounts.length > 0) {
				for (int i = 0; i < accounts.length; i++) {
					Account account = accounts[i];
					resultTextBuilder.append("----------\n");
					resultTextBuilder.append("Account (" + i + ")\n");
					resultTextBuilder.append("name=" + account.name + "\n");
					resultTextBuilder.append("type=" + account.type + "\n");
					resultTextBuilder.append("----------\n");
				}
			} else {
				resultTextBuilder.append("No events found");
			}
			resultText.setText(resultTextBuilder.toString());
		} catch (Exception e) {
			resultText.setText(ex2String(e));
		}
	}

	protected void createAccount() {
		try {
			// addAccountExplicitly adds the app's own account with no password and empty extras.
			// It returns false when the account already exists or cannot be added, and that
			// boolean is what gets printed.
			boolean result = AccountManager.get(this).addAccountExplicitly(
					new Account(Constants.ACCOUNT_NAME,
							Constants.ACCOUNT_TYPE),
					null, new Bundle());

			StringBuilder resultTextBuilder = new StringBuilder();
			resultTextBuilder.append("... finished! result=" + result);
			resultTextBuilder.append("----------\n");
			resultText.setText(resultTextBuilder.toString());
		} catch (Exception e) {
			resultText.setText(ex2String(e));
		}
	}

	final void readICSSyncPrefs() {
		try {
			// Shows the time of the last global sync as stored in the app's preferences database.
			Date date = PreferencesDBAdapter
					.getLastGlobalSync(getApplicationContext());
			StringBuilder resultTextBuilder = new StringBuilder();
			resultTextBuilder.append("Last lastGlobalSync = ");
			// A missing date is printed as the word "null" so the label is never left without a
			// value.
			if (date != null) {
				resultTextBuilder.append(date);
			} else {
				resultTextBuilder.append("null");
			}
			resultText.setText(resultTextBuilder.toString());
		} catch (Exception e) {
			resultText.setText(ex2String(e));
		}
	}

	/**
	 * Writes each ContentValues entry on its own line. ContentValues is backed by a HashMap, so
	 * the order of the keys is not fixed.
	 */
	private void addCalendarValues(StringBuilder resultTextBuilder,
			AndroidCalendar c) {
		ContentValues contentValues = c.getContentValues();
		for (Entry<String, Object> value : contentValues.valueSet()) {
			resultTextBuilder.append(value.getKey() + " = " + value.getValue()
					+ "\n");
		}
	}

	private void addSyncFeedValues(StringBuilder resultTextBuilder,
			SyncFeed syncFeed) {
		// SyncFeed and AndroidEvent take two boolean flags here, while calendars and sync entries
		// use the version without arguments. Each formatter calls the version its type provides.
		ContentValues contentValues = syncFeed.getContentValues(false, false);
		for (Entry<String, Object> value : contentValues.valueSet()) {
			resultTextBuilder.append(value.getKey() + " = " + value.getValue()
					+ "\n");
		}
	}

	private void addSyncEntryValues(StringBuilder resultTextBuilder,
			SyncEntry syncEntry) {
		ContentValues contentValues = syncEntry.getContentValues();
		for (Entry<String, Object> value : contentValues.valueSet()) {
			resultTextBuilder.append(value.getKey() + " = " + value.getValue()
					+ "\n");
		}
	}

	private void addEventValues(StringBuilder resultTextBuilder,
			AndroidEvent event) {
		ContentValues contentValues = event.getContentValues(false, false);
		for (Entry<String, Object> value : contentValues.valueSet()) {
			resultTextBuilder.append(value.getKey() + " = " + value.getValue()
					+ "\n");
		}
	}

	/**
	 * Inserts a calendar with both display name and name set to "SampleCalendar". It then shows
	 * the values of the calendar that addCalendar returns, rather than the object built here.
	 */
	private void addCalendar() {
		try {
			AndroidCalendar androidCalendar = new AndroidCalendar();
			androidCalendar.setCalendarDisplayName("SampleCalendar");
			androidCalendar.setName("SampleCalendar");
			AndroidCalendar addedCalendar = CalendarProviderAdapter.addCalendar(this, androidCalendar);

			StringBuilder resultTextBuilder = new StringBuilder();
			addCalendarValues(resultTextBuilder, addedCalendar);
			resultText.setText(resultTextBuilder.toString());
		} catch (Exception e) {
			resultText.setText(ex2String(e));
		}
	}

	/**
	 * Produces one string for display: the exception class and message on the first line, followed
	 * by the full printed stack trace.
	 */
	final String ex2String(Throwable exception) {
		StringWriter backing = new StringWriter();
		PrintWriter writer = new PrintWriter(backing);
		exception.printStackTrace(writer);
		// Closing the PrintWriter flushes everything into the StringWriter before its text is
		// read.
		writer.close();
		return exception.getClass().getName() + ": " + exception.getMessage()
				+ "\n" + backing.toString();
	}
}
