package org.evneria.android.icssync.progress;

import android.content.Context;
import android.content.Intent;

import org.evneria.android.icssync.HomeActivity;

/**
 * A ProgressMonitor, that writes to the LogCat and also sends broadcasts to a BroadcastListener whenever the progress
 * has passed another step (100 / numberOfSteps percent).
 * <br> <br>
 * A BroadcastListener (BR) should send messages to Service, that should display some kind of feedback to the user (persistent database-storing,
 * notification in status-bar, ) <br> <br>
 * By calling the constructor, a {@link Intent} will be sent with info of 0%. So it only have
 * to be ensured, that the intent broadcasted from this monitor can be received by your {@link BroadcastReceiver} within AndroidManifest.xml
 */
public class SendAndLogProgressMonitor
extends LogProgressMonitor
{
	private static final String TAG = SendAndLogProgressMonitor.class.getSimpleName();
	
	private static final int PERCENT_100 = 100;
	
	private Context context;
	private int stepSize;
	/**
	 * Increases within a task, and starts again at 0 when the current task's percentage falls
	 * below it, as when a new task begins.
	 */
	private int lastTakenStep;
	private long syncFeedId;
	
	/**
	 * Create a L.S.P.M. that sends updates to the {@link BroadcastReceiver}, which is (automatically) configured in your AndroidManifest.xml
	 * for the interface {@link HomeActivity#BROADCAST_SYNC_FEED_PROGRESS}.
	 * 
	 * @param context
	 * @param numberOfSteps how often should updates be broadcasted. In Other Words: share the percentage (value of 100 is capable) into numberOfSteps parts
	 * @param syncFeedId is included in every {@link Intent} sent (Android's Broadcasts) to be able to identify it within the {@link BroadcastReceiver} 
	 */
	public SendAndLogProgressMonitor(Context context, int numberOfSteps, long syncFeedId)
	{
		super(TAG);
		if ((numberOfSteps <= 0)) {
			throw new IllegalArgumentException("numberOfSteps < 1; does not make sense!");
		}
		
		this.context = context;
		// at least one percent per step, otherwise checkAndSend() would never stop
		this.stepSize = Math.max(1, PERCENT_100 / numberOfSteps);
		this.lastTakenStep = 0;
		this.syncFeedId = syncFeedId;
		
		checkAndSend();
	}

	@Override
	protected void updatePercentageDone(int percent) 
	{
		super.updatePercentageDone(percent);
		// Also runs when taskDone() re-announces an enclosing task's percentage.
		checkAndSend();
	}
	
	@Override
	public void done() 
	{
		super.done();
		
		Intent intent = new Intent();
		intent.setAction(HomeActivity.BROADCAST_SYNC_FEED_PROGRESS);
		// done() always broadcasts 100, so receivers see completion even if progress fell short.
		intent.putExtra(HomeActivity.BROADCAST_SYNC_FEED_PROGRESS_VALUE, PERCENT_100);
		intent.putExtra(HomeActivity.BROADCAST_SYNC_FEED_ID, syncFeedId);
		context.sendBroadcast(intent);			
	}
	
	@Override
	public void worked(int work) 
	{
		super.worked(work);
		// super.worked already reaches checkAndSend through updatePercentageDone, so this second
		// pass finds no new step and sends nothing.
		checkAndSend();
	}

	private void checkAndSend() 
	{	
		if (getPercentageDone() < lastTakenStep)
			lastTakenStep = 0;
		// go through all steps we have taken further than the last sent;
		// if there was at least one, a single broadcast is sent
		boolean foundNew = false;
		// A jump is handled in one pass. Going from 0 to 70 with stepSize 33 moves lastTakenStep
		// to 66 and sends a single broadcast carrying 70.
		while (getPercentageDone() >= lastTakenStep + stepSize) {
			lastTakenStep += stepSize;
			foundNew = true;
		}
		
		if (foundNew) {
			Intent intent = new Intent();
			intent.setAction(HomeActivity.BROADCAST_SYNC_FEED_PROGRESS);
			intent.putExtra(HomeActivity.BROADCAST_SYNC_FEED_PROGRESS_VALUE, getPercentageDone());
			intent.putExtra(HomeActivity.BROADCAST_SYNC_FEED_ID, syncFeedId);
			context.sendBroadcast(intent);			
		}
	}
}
