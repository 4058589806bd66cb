package org.evneria.android.icssync.model.icssync;

/**
 * Int values stored under the eulaVersion key; isCurrentEulaAccepted treats only 1 as accepted.
 */
public interface PreferencesDBAdapterAcceptedEulaVersion
{
	/**
	 * If the End User License Agreement has not been accepted yet.
	 */
	static final int NOT_ACCPTED = 0;
	/**
	 * The first version of the End User License Agreement.
	 */
	static final int VERSION_1 = 1;
}
