package gmin.app.reservations.servant.free;

import android.content.Context;

/**
 * Remembers the customer id last selected on the appointment form (-1 for none) in the package
 * preferences, where the form keeps its other hand-over values.
 */
public class CustomerSelectionStore {
	static final String PREF_KEY = "lastSelCustomerId";

	public static void store(Context context, long customerId) {
		context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
				.putLong(PREF_KEY, customerId).apply();
	}
}
