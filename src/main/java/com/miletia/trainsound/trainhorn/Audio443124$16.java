package com.miletia.trainsound.trainhorn;

final class Audio443124$16 implements StreamInfoTask.Listener {
final Audio443124 owner;
final AudioItem item;

Audio443124$16(Audio443124 owner, AudioItem item) {
this.owner = owner;
this.item = item;
}
@Override
public final void onStreamInfo(ShoutcastInfo track) {
owner.showTrackInfo(item, track);
}

@Override
public final void onResponse(String url, int statusCode) {
// Only status codes -3 and -1 record the URL. Every other code leaves lastHtml as it was.
if(statusCode == -3 || statusCode == -1) {
owner.lastHtml = url;
}
}
}
