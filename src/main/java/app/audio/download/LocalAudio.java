/*
 * An immutable pair of a downloaded file's name and its location.
 */
package app.audio.download;

/**
 * A downloaded audio file found through the audio downloads database.
 */
public class LocalAudio
{
  private final String name;
  private final String location;

  public LocalAudio(String name, String location)
  {
    this.name = name;
    this.location = location;
  }

  public String getLocation()
  {
    return location;
  }

  public String getName()
  {
    return name;
  }
}
