/*
 * Passes a StreamMetadataTask's results back to the radio screen for one item. Metadata goes to
 * showTrackInfo, and the first argument of a failed read is kept in the screen's lastBadHtml. The
 * task calls onStatus before it posts onMetadata.
 */
package com.garleno.skssf;

final class Radio117341_StreamMetadataListener implements StreamMetadataTask.Callback {
	final Radio117341  radio;
	final AudioItem item;

	Radio117341_StreamMetadataListener(final Radio117341 outer, final AudioItem audioItem) {
		radio = outer;
		item = audioItem;
	}

	@Override
	public final void onMetadata(final TrackMetadata md) {
		// Metadata is handed to showTrackInfo along with the item this callback was created for.
		Radio117341.showTrackInfo(radio, item, md);
	}

	@Override
	public final void onStatus(final String html, final int asyncResult) {
		// Only an unreadable or unreachable page keeps the html; any other result leaves lastBadHtml unchanged.
		if (asyncResult == StreamMetadataTask.STATUS_UNREADABLE || asyncResult == StreamMetadataTask.STATUS_UNREACHABLE) {
			radio.lastBadHtml = html;
		}
	}
}
