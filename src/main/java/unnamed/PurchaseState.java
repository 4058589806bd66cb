package unnamed;

public enum PurchaseState
{
	/**
	 * The application can be used for free for a limited trial period.
	 */
	TESTING,

	/**
	 * The trial period has expired and ICS-Sync must <em>NOT</em> be used anymore without
	 * having a valid license.
	 */
	EXPIRED,

	/**
	 * A <em>valid license</em> exists.
	 */
	PURCHASED

}
