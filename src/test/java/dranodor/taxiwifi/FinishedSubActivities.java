/*
 * A Robolectric shadow that replaces finishSubActivity in Android's hidden ActivityClient and
 * appends each request code to a static list. The list is shared across tests, so a test clears it
 * before use.
 */
package dranodor.taxiwifi;

import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Android's part of finishActivity(requestCode): records which child screens a screen closed. */
@Implements(className = "android.app.ActivityClient", isInAndroidSdk = false)
public class FinishedSubActivities {
	public static final List<Integer> codes = new ArrayList<Integer>();

	@Implementation
	protected void finishSubActivity(IBinder token, String resultWho, int requestCode) {
		codes.add(requestCode);
	}
}
