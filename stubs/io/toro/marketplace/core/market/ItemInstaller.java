/* Stand-in for the marketplace client library (the marketplace server can't be had): the hook through which a downloaded item is installed. */
package io.toro.marketplace.core.market;

import java.io.InputStream;
import java.util.Map;

/**
 * Installs a downloaded item into the program that uses the client.
 */
public interface ItemInstaller {

    /**
     * @param item the item being installed
     * @param content the item's archive, open for reading; the caller closes it
     * @param properties installation properties given by the caller
     * @return what the installation produced, reported back to the caller
     */
    Object install(MarketItem item, InputStream content, Map<String, Object> properties) throws Exception;
}
