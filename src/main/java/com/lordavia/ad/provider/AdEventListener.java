package com.lordavia.ad.provider;

/**
 * Follows the events of an ad (AdBase.registerListener). The pages and the application only
 * register themselves; a provider's ad classes report to the listeners they hold.
 */
public interface AdEventListener {
}
