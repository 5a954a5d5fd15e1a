/*
 * Serializable value holder for a stream's video codec details: codec type, bitrate, frame size,
 * level and profile with their names, and compatible profiles. All fields are set once through the
 * constructor, and toString renders them as name=value pairs.
 */
package tv.velbedex.library.player.data;

import com.google.common.base.MoreObjects;

import java.io.Serializable;

public class VideoCodecInfo implements Serializable {
  private final int version;

  private final String codecType;

  private final int bitrate;

  private final int width;

  private final int height;

  private final int level;

  private final String levelName;

  private final int profile;

  private final String profileName;

  /**
   * Compatible profiles are held as a single int exactly as received; nothing here decodes them.
   */
  private final int compatibleProfiles;

  /**
   * Parameters follow the field order; width and height are adjacent ints, so passing them swapped
   * still compiles.
   */
  public VideoCodecInfo(int version, String codecType, int bitrate,
      int width, int height, int level, String levelName, int profile,
      String profileName, int compatibleProfiles) {
    this.version = version;
    this.codecType = codecType;
    this.bitrate = bitrate;
    this.width = width;
    this.height = height;
    this.level = level;
    this.levelName = levelName;
    this.profile = profile;
    this.profileName = profileName;
    this.compatibleProfiles = compatibleProfiles;
  }

  public int getVersion() {
    return version;
  }

  public String getCodecType() {
    return codecType;
  }

  public int getBitrate() {
    return bitrate;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  public int getLevel() {
    return level;
  }

  public String getLevelName() {
    return levelName;
  }

  public int getProfile() {
    return profile;
  }

  public String getProfileName() {
    return profileName;
  }

  public int getCompatibleProfiles() {
    return compatibleProfiles;
  }

  @Override
  public String toString() {
    // Guava's helper prints the simple class name followed by the fields in braces, in the order
    // they are added.
    return MoreObjects.toStringHelper(this).add("version", version)
                  .add("codecType", codecType)
                  .add("bitrate", bitrate)
                  .add("width", width)
                  .add("height", height)
                  .add("level", level)
                  .add("levelName", levelName)
                  .add("profile", profile)
                  .add("profileName", profileName)
                  .add("compatibleProfiles", compatibleProfiles)
                  .toString();
  }
}
