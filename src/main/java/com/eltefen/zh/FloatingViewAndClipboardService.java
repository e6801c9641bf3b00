/*
 * A started service that declares no behaviour of its own: onBind returns null, so it cannot be
 * bound and runs only the Service defaults.
 */
package com.eltefen.zh;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Belongs to another version of the app, which this one has no setting or start for: a plain
 * service that ClipboardService and BackgroundWorker can name.
 */
public class FloatingViewAndClipboardService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
