/*
 * Platform client that reports PTTClientType.BRAND_NONE as its client type and keeps the PTTCli it
 * was built with.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.cli.PTTCli;
import de.zaldevex.telco.voip.j2seapi.J2SEClient;
import de.zaldevex.telco.voip.protocol.PTTClientType;

public class NullClient extends J2SEClient {

    final PTTCli client;

    public NullClient(PTTCli client) {
        this.client = client;
    }

    @Override
    public PTTClientType getClientType() {
        return PTTClientType.BRAND_NONE;
    }
}
