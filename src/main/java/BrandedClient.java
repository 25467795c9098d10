/*
 * Specializes the J2SE client so getClientType always returns the BRAND_ELVIRIX client type.
 */
import de.zaldevex.telco.voip.j2seapi.J2SEClient;
import de.zaldevex.telco.voip.protocol.PTTClientType;

final class BrandedClient extends J2SEClient {
	@Override
	public PTTClientType getClientType() {
		return PTTClientType.BRAND_ELVIRIX;
	}
};
