package br.com.galvidor.atarde;

import br.com.galvidor.commons.billing.BaseBillingService;

/**
 * The app's market billing client. The app's market key is not part of this tree: with none, no
 * signed purchase is verified, so paid editions stay locked.
 */
public class AppBillingService extends BaseBillingService {

	@Override
	protected String publicKey() {
		return "";
	}
}
