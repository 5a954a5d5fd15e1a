/*
 * A list filter scoped to a session, identified by a session id together with a user name. Both
 * values are required, and equality and the hash code use both, so filters for the same session
 * under different user names stay distinct.
 */
package tv.velbedex.list.api.filter;

import javax.annotation.Nullable;

import quince.Verify;

import tv.velbedex.list.api.ListParam;

public final class SessionScopeFilter implements ListParam.FilterParam {
	public final String sessionId;
	public final String userName;


	public SessionScopeFilter(String sessionId, String userName) {
		this.sessionId = Verify.verifyNotNull(sessionId);
		this.userName = Verify.verifyNotNull(userName);
	}

	@Override
	public final boolean equals(@Nullable Object o) {
		boolean result;
		if (this == o) result = true;
		else if (o == null || getClass() != o.getClass()) result = false;
		else {
			SessionScopeFilter that = (SessionScopeFilter) o;
			// The session id is compared first; the user name decides only when the ids match.
			if (!sessionId.equals(that.sessionId)) result = false;
			else result = userName.equals(that.userName);
		}
		return result;
	}

	@Override
	public final int hashCode() {
		// Combines the two string hashes with factor 31, the session id weighted first.
		int result = sessionId.hashCode();
		result = 31 * result + userName.hashCode();
		return result;
	}

	@Override
	public final String toString() {
		return "SessionScopeFilter{" +
				"sessionId='" + sessionId + '\'' +
				", userName='" + userName + '\'' +
				'}';
	}
}
