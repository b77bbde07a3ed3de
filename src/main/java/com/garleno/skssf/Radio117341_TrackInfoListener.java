/*
 * Receives the tags read for one item and copies them, together with the item's title and
 * description, into the radio screen's track info fields, then refreshes the label and opens the
 * info dialog. The item is fixed when the listener is made, so the title always comes from it and
 * never from info.title.
 */
package com.garleno.skssf;

final class Radio117341_TrackInfoListener implements TrackInfoCallback {
	final Radio117341  radio;
	final AudioItem item;
	
	Radio117341_TrackInfoListener(final Radio117341 outer, final AudioItem audioItem) {
		radio = outer;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		// The progress dialog is hidden before the info dialog opens with the new
		// info.
		Radio117341.hideLoadingDialog(radio);
		
		radio.trackInfoTitle = item.title;
		// A null info still opens the info dialog, showing the item's title and description with empty
		// artist, album and year.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio117341.updateTrackInfoLabel(radio);
		radio.showingTrackInfo = true;
		Radio117341.resetTrackInfoState(radio);
		radio.showDialog(Radio117341.DIALOG_SHOW_TRACK_INFO);
	}
}
