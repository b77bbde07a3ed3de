/*
 * The error path of a track info request on the radio screen, run as a Runnable; it holds only the
 * screen it acts on.
 */
package com.garleno.skssf;

import android.widget.Toast;

final class Radio117341_TrackInfoErrorToast implements Runnable {
	final Radio117341  radio;

	Radio117341_TrackInfoErrorToast(final Radio117341 outer) {
		radio = outer;
	}

	@Override
	public final void run() {
		// The progress dialog is closed and the failure shown in a long toast; the info dialog is not opened.
		radio.removeDialog(Radio117341.DIALOG_GET_TRACK_INFO);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
