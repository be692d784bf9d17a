package org.linphone;

import org.linphone.core.LinphoneAuthInfo;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneProxyConfig;

/**
 * SIP account settings.
 */
public class LinphonePreferences {

	/** Collects a SIP account and saves it into the core, which then registers it. */
	public static class AccountBuilder {
		private final LinphoneCore lc;
		private String username, password, domain;

		public AccountBuilder(LinphoneCore lc) {
			this.lc = lc;
		}

		public AccountBuilder setUsername(String username) {
			this.username = username;
			return this;
		}

		public AccountBuilder setPassword(String password) {
			this.password = password;
			return this;
		}

		public AccountBuilder setDomain(String domain) {
			this.domain = domain;
			return this;
		}

		/** Saves sip:username@domain with its password; without a username or domain nothing is saved. */
		public void saveNewAccount() throws LinphoneCoreException {
			if (username == null || username.length() == 0 || domain == null || domain.length() == 0)
				throw new LinphoneCoreException("account not saved: username or domain missing");
			lc.addAuthInfo(new LinphoneAuthInfo(username, password, domain));
			lc.addProxyConfig(new LinphoneProxyConfig("sip:" + username + "@" + domain, "sip:" + domain));
		}
	}
}
