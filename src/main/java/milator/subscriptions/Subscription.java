/*
 * Read-only view of a subscription: its type, when it started, when it ends, whether it has
 * expired, and how long expiry is disabled for.
 */
package milator.subscriptions;

/**
 * One subscription of the device: its type, start and how long it lasts.
 */
interface Subscription {
	public String getSubscrType();

	public boolean hasExpired();

	public double getEndTimeSecs();

	public long getStartTimeMillis();

	public double getDisableExpirySecs();
}
