/*
 * Describes a value-added service provider by id, password and short code, all three fixed in the
 * constructor and only read through getters afterwards, since the class has no setters.
 */
package zw.co.meltaza.domain;

public class VASServiceProvider {

	private String vasServiceProviderId;
	private String vasServiceProviderPassword;
	private String shortCode;

	public VASServiceProvider(String vasServiceProviderId, String vasServiceProviderPassword, String shortCode) {
		this.vasServiceProviderId = vasServiceProviderId;
		this.vasServiceProviderPassword = vasServiceProviderPassword;
		this.shortCode = shortCode;
	}

	public String getVasServiceProviderId() {
		return vasServiceProviderId;
	}

	public String getVasServiceProviderPassword() {
		return vasServiceProviderPassword;
	}

	public String getShortCode() {
		return shortCode;
	}
}
