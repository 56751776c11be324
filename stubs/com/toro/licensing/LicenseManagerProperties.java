/* Stand-in for the licence server client library: always refuses (there is never a licence). */
package com.toro.licensing;

import com.toro.licensing.provider.Product;
import com.toro.licensing.provider.ToroPublicKeyPasswordProvider;

import java.util.Map;
import java.util.function.Supplier;

/**
 * Settings of the licence client. The stand-in has no licence server to ask, so the builder takes the
 * settings and keeps none of them.
 */
public final class LicenseManagerProperties {

    private LicenseManagerProperties() {
    }

    public static final class Builder {

        public Builder product(Product product) {
            return this;
        }

        public Builder licensePasswordProvider(ToroPublicKeyPasswordProvider licensePasswordProvider) {
            return this;
        }

        public Builder callbackRequestHeaderSupplier(Supplier<Map<String, String>> callbackRequestHeaderSupplier) {
            return this;
        }

        public Builder enableLicenseScheduler() {
            return this;
        }

        public LicenseManagerProperties build() {
            return new LicenseManagerProperties();
        }
    }
}
