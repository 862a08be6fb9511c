/*
 * Tells the user, through a long toast on the owner's context, that track info could not be
 * obtained.
 */
package com.miletia.trainsound.trainhorn;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
final Audio443124 owner;

TrackInfoErrorRunnable(Audio443124 owner) {
this.owner = owner;
}
@Override
public final void run() {
// Only dismisses dialog 3 and shows a toast. showingTrackInfo is left unchanged.
owner.removeDialog(3);
Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();				    
}

}
