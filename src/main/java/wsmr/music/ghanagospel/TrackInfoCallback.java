package wsmr.music.ghanagospel;

final class TrackInfoCallback implements TrackInfoLoader.Callback
{
  final Radio87168 owner;
  final AudioItem audioItem;

  TrackInfoCallback(Radio87168 radio, AudioItem item)
  {
    owner = radio;
    audioItem = item;
  }

  @Override
  public final void onResult(ShoutcastInfo trackinfo)
  {
    owner.onTrackInfoLoaded(audioItem, trackinfo);
  }

  @Override
  public final void onError(String streamUri, int errorcode)
  {
    // ERROR_HTTP and ERROR_FORMAT keep the stream's uri on the owner, so it is not asked again,
    // and show the track without stream details; any other error ends the lookup and closes the
    // progress with a message.
    switch (errorcode)
    {
    default:
      owner.resetPendingTrackInfo();
      owner.runOnUiThread(new TrackInfoFailedRunnable(owner));
      break;

    case TrackInfoLoader.ERROR_HTTP:
    case TrackInfoLoader.ERROR_FORMAT:
      owner.lastBadInfoUri = streamUri;
      owner.runOnUiThread(new TrackInfoEmptyRunnable(owner, audioItem));
      break;
    }
  }
}
