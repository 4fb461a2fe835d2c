package com.zentetro.vpnsecurity.privacy.billing;

/**
 * Told by BillingAgent when billing is connected for a request.
 */
public interface BillingStateListener {
    void onBillingConnected();
}
