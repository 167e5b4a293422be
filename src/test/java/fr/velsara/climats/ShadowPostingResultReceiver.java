/*
 * Replaces ResultReceiver.send so that a result sent from a worker thread reaches the test only
 * when the receiver's looper runs.
 */
package fr.velsara.climats;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * ResultReceiver as Android runs it: a result sent from another thread reaches onReceiveResult
 * through the receiver's Handler (Robolectric's own shadow calls it on the sending thread).
 */
@Implements(ResultReceiver.class)
public class ShadowPostingResultReceiver {
	@RealObject private ResultReceiver real;

	@Implementation protected void send(final int resultCode, final Bundle resultData) {
		// onReceiveResult is protected, so it is called by reflection on the real receiver.
		Runnable deliver = () -> ReflectionHelpers.callInstanceMethod(ResultReceiver.class, real, "onReceiveResult",
				ClassParameter.from(int.class, resultCode), ClassParameter.from(Bundle.class, resultData));
		// mHandler is null when the receiver was built without a Handler; the result then runs at
		// once on the sending thread.
		Handler handler = ReflectionHelpers.getField(real, "mHandler");
		if (handler != null) handler.post(deliver);
		else deliver.run();
	}
}
