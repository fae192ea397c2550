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
  public final void onResult(TrackInfo trackinfo)
  {
    owner.onTrackInfoLoaded(audioItem, trackinfo);
  }

  @Override
  public final void onError(String html, int errorcode)
  {
    // Only codes -3 and -1 keep the returned HTML on the owner; other errors are dropped.
    switch (errorcode)
    {
    default:
      break;

    case -3:
    case -1:
      owner.lastBadHtml = html;
      break;
    }
  }
}
