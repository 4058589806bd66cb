package org.evneria.android.icssync.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Removes duplicate VALARM blocks from the VEVENTs of ics data.
 *
 */
public class VAlarmFix
{
	private static final String BEGIN_VEVENT = "BEGIN:VEVENT";
	private static final String END_VEVENT = "END:VEVENT";

	private static final String BEGIN_VALARM = "BEGIN:VALARM";

	public VAlarmFix()
	{
	}

	/**
	 * Fix invalid VALARM definitions in the given InputStream.
	 *
	 * @param input the InputStream containing the ics to "fix"
	 * @param output the OutputStream to which to write the result
	 * @param charsetName the charsetName of the InputStream
	 * @throws IOException if the read of the InputStream fails.
	 */
	public void fixInvalidVAlarms(final InputStream input, final OutputStream output, final String charsetName) throws IOException
	{
		String icsData = readInputStreamToString(input, charsetName);
		String [] veventSplit = icsData.split(BEGIN_VEVENT);

		// the global stuff outside of events
		output.write(veventSplit[0].getBytes(charsetName));

		for (int i = 1; i < veventSplit.length; i++)
		{
			final int endEventIndex = veventSplit[i].indexOf(END_VEVENT);
			String veventContent = veventSplit[i].substring(0, endEventIndex);

			veventContent = fixVEventAlarms(veventContent);

			output.write(BEGIN_VEVENT.getBytes(charsetName));
			output.write(veventContent.getBytes(charsetName));
			output.write(veventSplit[i].substring(endEventIndex).getBytes(charsetName));
		}
	}

	/**
	 * Parse the given VEvent and remove all duplicate VAlarms.
	 * @param veventContent the VEvent content without leading <code>BEGIN:VEVENT</code> and trailing <code>END:VEVENT</code>
	 * @return the VEvent content without duplicate VAlarms.
	 */
	private String fixVEventAlarms(String veventContent) {
		final StringBuilder veventFix = new StringBuilder();
		String[] valarmSplit = veventContent.split(BEGIN_VALARM);
		veventFix.append(valarmSplit[0]);
		final Set<String> seenAlarms = new HashSet<String>();
		final StringBuilder alarmBuilder = new StringBuilder();
		for (int j = 1; j < valarmSplit.length; j++)
		{
			final String alarmContent = alarmBuilder.append(BEGIN_VALARM).append(valarmSplit[j]).toString();
			if (!seenAlarms.contains(alarmContent))
			{
				veventFix.append(alarmContent);
				seenAlarms.add(alarmContent);
			}
			alarmBuilder.setLength(0);
		}
		return veventFix.toString();
	}

	/**
	 * Read the content of the InputStream and return the result as String.
	 * This method assumes it is safe to read the whole contents into a String.
	 *
	 * @param input the InputStream
	 * @param charsetName the charsetName
	 * @return the read string.
	 * @throws IOException in case of reading errors
	 */
	protected String readInputStreamToString(InputStream input, final String charsetName) throws IOException
	{
		final StringBuilder sb = new StringBuilder();
		final InputStreamReader reader = new InputStreamReader(input, charsetName);
		try
		{
			final char [] txtBuffer = new char[1024];
			int readCount = 0;
			while ((readCount = reader.read(txtBuffer)) > 0)
				sb.append(txtBuffer, 0, readCount);
		}
		finally
		{
			reader.close();
		}
		return sb.toString();
	}
}
