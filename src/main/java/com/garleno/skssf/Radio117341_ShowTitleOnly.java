/*
 * A task, run on the radio screen, that opens the track info dialog for an item using only its
 * title and description, with the tag and stream fields left empty.
 */
package com.garleno.skssf;

final class Radio117341_ShowTitleOnly implements Runnable {
	final Radio117341 radio;
	final AudioItem item;

	Radio117341_ShowTitleOnly(
			final Radio117341 outer,
			final AudioItem audioItem) {
		radio = outer;
		item = audioItem;
	}

	@Override
	public final void run() {
		// The loading dialog is hidden first so it does not stay up behind the info dialog.
		Radio117341.hideLoadingDialog(radio);

		// Every field is reset before the info dialog opens, so no artist, album, year or shoutcast text
		// remains from an earlier item.
		Radio117341.resetTrackInfoState(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio117341.updateTrackInfoLabel(radio);
		// The flag is set before showDialog, so code reached from showDialog already sees it as
		// true.
		radio.showingTrackInfo = true;
		radio.showDialog(Radio117341.DIALOG_SHOW_TRACK_INFO);
	}
}
