package tv.velbedex.velbedex.interfaces;

/**
 * Recorded Video descendant for Videos that are on Server
 *
 */
public class RemoteRecordedVideo extends RecordedVideo {

	/**
	 * Changing this value makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 5319581574659312327L;
	protected String remoteFileName;
	protected String thumbnailUrl;
	protected boolean isPrivate;
	/**
	 * Static, so one count is shared by all instances. It is not serialized with them, and the
	 * constructor never changes it; only setNumberOfVideos does.
	 */
	private static int numberOfVideos = 0;
	
	public RemoteRecordedVideo() {
		super();
	}

	/**
	 * @return the thumbnailUrl
	 */
	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	/**
	 * @param thumbnailUrl the thumbnailUrl to set
	 */
	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	/**
	 * @return the remoteFileName
	 */
	public String getRemoteFileName() {
		return remoteFileName;
	}

	/**
	 * @param remoteFileName the remoteFileName to set
	 */
	public void setRemoteFileName(String remoteFileName) {
		this.remoteFileName = remoteFileName;
	}

	/**
	 * @return the isPrivate
	 */
	public boolean isPrivate() {
		return isPrivate;
	}

	/**
	 * @param isPrivate the isPrivate to set
	 */
	public void setPrivate(boolean isPrivate) {
		this.isPrivate = isPrivate;
	}

	public static void setNumberOfVideos(int numberOfVideos) {
		RemoteRecordedVideo.numberOfVideos = numberOfVideos;
	}
	public static int getNumberOfVideos() {
		return numberOfVideos;
	}
}
