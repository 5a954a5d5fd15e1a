/*
 * Holds a logged-in user's details, copied once from a RemoteUser. The constructor copies the
 * names, session id, email, picture URL and Twitter credentials, wraps the benefits in a
 * UserBenefits, and turns each user channel into a Show. The getters only read those fields, and
 * getRooms returns the internal list itself rather than a copy.
 */
package tv.velbedex.loginmodule;

import java.io.Serializable;
import java.util.ArrayList;

import tv.velbedex.ve.remoteservice.data.RemoteUser;

public class LoginResponse implements Serializable{

	private final String displayName;
	private final String fullName;
	private String userName;
	private String sessionId;
	private String twitterToken;
	private String twitterSecret;
	private ArrayList<Show> rooms = new ArrayList<Show>();
	private String email;
	private UserBenefits mUserBenefits;
	private String profilePictureUrl;

	public LoginResponse(RemoteUser response) {
		displayName = response.displayName;
		fullName = response.fullName;
		userName = response.userName;
		sessionId = response.sessionId;
		email = response.email;
		// Without a twitter object both Twitter fields stay null, so callers of getTwitterToken
		// and getTwitterSecret must handle null.
		if(response.twitter!= null) {
			twitterToken = response.twitter.accessToken;
			twitterSecret = response.twitter.accessSecret;
		}
		mUserBenefits = new UserBenefits(response.benefits);
		profilePictureUrl = response.profilePicture;
		// response.channels must be non-null or this loop throws NullPointerException; an empty
		// list leaves rooms empty.
		for (RemoteUser.UserChannel channel : response.channels)
		{
			Show show = new Show(channel);
			rooms.add(show);
		}
	}

	public String getUserName() {
		return userName;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getTwitterToken() {
		return twitterToken;
	}

	public String getTwitterSecret() {
		return twitterSecret;
	}

	public ArrayList<Show> getRooms()
	{
		return rooms;
	}

	public String getEmail()
	{
		return email;
	}

	public UserBenefits getUserBenefits()
	{
		return mUserBenefits;
	}

	public String getProfilePictureUrl()
	{
		return profilePictureUrl;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getFullName() {
		return fullName;
	}
}
