package com.cymelin.abedlmjidabdellah;

final class Audioplayer_1581776475_e453750c47TrackInfoRunnable implements Runnable {
	
  final Audioplayer_1581776475_e453750c47 outer;

	final AudioItem item;

	Audioplayer_1581776475_e453750c47TrackInfoRunnable(Audioplayer_1581776475_e453750c47 audioplayer, AudioItem audioitem) {
    outer = audioplayer;
    item = audioitem;
  }

  @Override
  public final void run() {
    // Same fields as the null-trackinfo path of the dialog callback, but refreshControls runs here
    // before they are set.
    outer.removeDialog(3);
    outer.stopTrackInfoRequest();
    outer.refreshControls();
    outer.infoTitle = item.title;
    outer.infoArtist = "";
    outer.infoAlbum = "";
    outer.infoGenre = "";
    outer.infoComment = "";
    outer.infoDescription = item.description;
    outer.updateTrackInfo();
    outer.showTrackInfo = true;
    outer.showDialog(2);
  }
}
