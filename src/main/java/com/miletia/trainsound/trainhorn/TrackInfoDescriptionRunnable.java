/*
 * Copies only the item's own title and description into the owner's track-info fields, blanking
 * the tag fields, and then opens dialog 2.
 */
package com.miletia.trainsound.trainhorn;

final class TrackInfoDescriptionRunnable implements Runnable {
final Audio443124 owner;
final AudioItem item;

TrackInfoDescriptionRunnable(Audio443124 owner, AudioItem item) {
this.owner = owner;
this.item = item;
}
@Override
public final void run() {
// Shows dialog 2 with only the title and description, clearing every other field so no earlier
// track's values remain.
owner.removeDialog(3);
owner.setOrientationFromPrefs();								
// Locked after setOrientationFromPrefs, so the orientation that stays fixed is the one the
// preferences chose.
owner.lockOrientation();
owner.trackInfoTitle = item.title;
owner.trackInfoArtist = "";
owner.trackInfoAlbum = "";
owner.trackInfoYear = "";
owner.trackInfoShoutcast = "";
owner.trackInfoDescription = item.description;
owner.updatePlayingIndicator();
owner.showingTrackInfo = true;
owner.showDialog(2);
}

}
