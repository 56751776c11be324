/* Stand-in for the licence server client library: always refuses (there is never a licence). */
package com.toro.licensing;

import com.toro.licensing.provider.Product;
import com.toro.licensing.provider.ToroPublicKeyPasswordProvider;

import java.util.Collections;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Settings of the licence client; {@link Builder#build()} hands them to {@link LicenseManager#getInstance()}.
 */
public final class LicenseManagerProperties {

    private final Product product;
    private final ToroPublicKeyPasswordProvider licensePasswordProvider;
    private final Supplier<Map<String, String>> callbackRequestHeaderSupplier;
    private final boolean licenseSchedulerEnabled;

    private LicenseManagerProperties(Builder builder) {
        this.product = builder.product;
        this.licensePasswordProvider = builder.licensePasswordProvider;
        this.callbackRequestHeaderSupplier = builder.callbackRequestHeaderSupplier;
        this.licenseSchedulerEnabled = builder.licenseSchedulerEnabled;
    }

    public Product getProduct() {
        return product;
    }

    public ToroPublicKeyPasswordProvider getLicensePasswordProvider() {
        return licensePasswordProvider;
    }

    public Supplier<Map<String, String>> getCallbackRequestHeaderSupplier() {
        return callbackRequestHeaderSupplier;
    }

    public boolean isLicenseSchedulerEnabled() {
        return licenseSchedulerEnabled;
    }

    public static final class Builder {

        private Product product;
        private ToroPublicKeyPasswordProvider licensePasswordProvider;
        private Supplier<Map<String, String>> callbackRequestHeaderSupplier = Collections::emptyMap;
        private boolean licenseSchedulerEnabled;

        public Builder product(Product product) {
            this.product = product;
            return this;
        }

        public Builder licensePasswordProvider(ToroPublicKeyPasswordProvider licensePasswordProvider) {
            this.licensePasswordProvider = licensePasswordProvider;
            return this;
        }

        public Builder callbackRequestHeaderSupplier(Supplier<Map<String, String>> callbackRequestHeaderSupplier) {
            this.callbackRequestHeaderSupplier = callbackRequestHeaderSupplier;
            return this;
        }

        public Builder enableLicenseScheduler() {
            this.licenseSchedulerEnabled = true;
            return this;
        }

        public LicenseManagerProperties build() {
            LicenseManagerProperties properties = new LicenseManagerProperties(this);
            LicenseManager.getInstance().configure(properties);
            return properties;
        }
    }
}
