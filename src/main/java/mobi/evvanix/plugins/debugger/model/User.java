package mobi.evvanix.plugins.debugger.model;

import java.io.Serializable;

public class User implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String mId;
	private String mEmail;
	private String mName;

	public User(String id) {
		mId = id;
	}

	public String getId() {
		return mId;
	}

	public String getEmail() {
		return mEmail;
	}

	public void setEmail(String email) {
		mEmail = email;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}
}
