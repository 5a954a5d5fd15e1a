package tv.velbedex.velbedex.interfaces;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Interface that contains all recorded Video basic data.
 *
 *
 */
public class RecordedVideo  implements Serializable {
	/**
	 * Changing this value makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 6668466518076006026L;
	protected static final String TAG_SEPARATOR = ";";
	protected static final String TAG = "recorded_video";
	
	/**
	 * Stays -1 until setId is called.
	 */
	protected int id = (-1);
	protected String title;
	protected String author;
	protected String channelCode;
	protected String description;
	protected int length;
	/**
	 * Derived from length by setLength and null until then; setLengthStr can overwrite it
	 * independently.
	 */
	private String lengthStr;
	protected String startDate;
	protected String tags;
	protected List<String> tagList = new ArrayList<String>();
	
	/**
	 * Default Constructor
	 */
	public RecordedVideo() {
		
	}
	
	/**
	 * Sets the date and time on the "YYYY-MM-DD HH:MM:SS " form when the video's recording was started. 
	 * @param startDate
	 */
	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}
	
	
	/**
	 * Returns the video's id.
	 * @return	The video's id
	 */
	public int getId() {
		return id;
	}
	
	/**
	 * Sets the video's id.
	 * @param id	The video's id
	 */
	public void setId(int id) {
		this.id = id;
	}
	
	
	/**
	 * Returns the name of the recorded video.
	 * @return	Recorded video name
	 */
	public String getTitle() {
		return this.title;
	}
	

	/**
	 * Returns the author account name of the recorded video.
	 * @return	Recorded video author
	 */
	public String getAuthor() {
		return this.author;
	}
	
	/**
	 * Returns the channel code of the recorded video.
	 * @return	The channel code of the recorded video.
	 */
	public String getChannelCode() {
		return this.channelCode;
	}
	
	
	/**
	 * Returns the description of the recorded video.
	 * @return	Recorded video description
	 */
	public String getDescription() {
		return this.description;
	}
	
	
	/**
	 * Returns the video's recording length in msec.
	 * @return	The videos's recording length
	 */
	public int getLength() {
		return this.length;
	}
	
	
	/**
	 * Setting the videos length.
	 * @param length
	 */
	public void setLength(int length) {
		this.length = length;
		setLengthStr(convertVideoLength(length));
	}
	
	/**
	 * Returnes the date and time on the "YYYY-MM-DD HH:MM:SS " form when the video's recording was started. 
	 */
	public String getStartDate() {
		return this.startDate;
	}
	

	/**
	 * Returns the tags with an ; separator (last char is ;)
	 * @return 	The videos's tags
	 */
	public String getTags() {
		return this.tags;
	}

	/**
	 * @return the tagList
	 */
	public List<String> getTagList() {
		// The live list is returned, so edits through it reach the tags string on the next
		// concatTags.
		return tagList;
	}
	
	/**
	 * Removes the tag from the tags
	 * @param tag The tag to remove
	 */
	public void removeTag(String tag)
	{
		// Removes only the first equal entry.
		tagList.remove(tag);
	}
	
	/**
	 * Adds a tag to the tagList
	 * @param value
	 */
	public void addTag(String value)
	{
		tagList.add(value);
	}
	
	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	

	/**
	 * @param channelCode the channelCode to set
	 */
	public void setChannelCode(String channelCode) {
		this.channelCode = channelCode;
	}
	
	
	/**
	 * Builds the tags string from the tagList, always ending with the "android" tag.
	 */
	public void concatTags()
	{
		// Every kept tag is followed by the separator. "android" is dropped wherever it appears
		// and appended once at the end. Example: ["a", "android", "b"] gives "a;b;android;", and
		// an empty list gives "android;".
		tags ="";
		
		for(String tag : tagList)
		{
			if(!tag.trim().equals("android"))
				tags += tag + TAG_SEPARATOR;
		}
		tags += "android" +TAG_SEPARATOR;
	}
	
	/**
	 * @param tag
	 * @param newValue
	 */
	public void updateTag(String tag, String newValue)
	{
		// Only the first equal tag is replaced, and an absent tag does nothing. The tags string
		// reflects this only after the next concatTags.
		int index = tagList.indexOf(tag);
		
		if(index != (-1))
			tagList.set(index, newValue);
	}
	
	
	/**
	 * @param tags the tags to set
	 */
	public void setTags(String tags) {
		
		this.tags = tags;

		// A null string leaves tagList empty. Blank and "android" entries are skipped, but kept
		// entries are stored untrimmed: "a; b;android;" gives ["a", " b"].
		tagList.clear();

		if (this.tags != null) {
			String[] tagsArray = this.tags.split(TAG_SEPARATOR);

			for (int i = 0; i < tagsArray.length; i++) {
				if (!tagsArray[i].trim().equals("") && !tagsArray[i].trim().equals("android")) {
					tagList.add(tagsArray[i]);
				}
			}
		}
	}

	
	/**
	 * @return the lengthStr
	 */
	public String getLengthStr() {
		return lengthStr;
	}

	/**
	 * @param lengthStr the lengthStr to set
	 */
	public void setLengthStr(String lengthStr) {
		this.lengthStr = lengthStr;
	}


	/**
	 * The method formats a number (represents video.length) to the
	 * format (value 1000 will be 00:00:01)
	 */
	
	public static String convertVideoLength(int value_length) {
		
		StringBuffer videoLength = new StringBuffer();
		// get an int that represents the seconds
		int values_sec = value_length / 1000;
		// get the hours from the values seconds            
		String min_hours = "" + values_sec / 3600;
		// get remaining seconds that than not went to hours and convert it to minutes
		String min_minutes = "" + (values_sec % 3600) / 60;
		// get remaining seconds that were not went to minutes
		String min_seconds = "" + (values_sec % 3600) % 60;
		
		// on each element we check if the element contains only one char if yes we add "0" before
		if (min_hours.length() == 1) {
			videoLength.append("0");
		}
		videoLength.append(min_hours);
		videoLength.append(":");
		if (min_minutes.length() == 1) {
			videoLength.append("0");
		}
		videoLength.append(min_minutes);
		videoLength.append(":");
		if (min_seconds.length() == 1) {
			videoLength.append("0");
		}
		videoLength.append(min_seconds);
		
		return videoLength.toString();
	}

}
