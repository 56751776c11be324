/*
 * Holds the API metadata shared by Swagger factories and turns it into a starting Swagger
 * document. Each value is set through a plain setter and read only when createBaseSwagger runs, so
 * setters take effect on the next build. createBaseSwagger fills title, description, version,
 * terms, contact and an optional license. It picks a host from configuration or from the current
 * request and converts the scheme strings. It also gives paths, responses, tags and the other
 * collections empty mutable containers that subclasses can add to.
 */
package io.toro.martini.web.swagger;

import com.google.common.base.Strings;

import io.swagger.models.Contact;
import io.swagger.models.Info;
import io.swagger.models.License;
import io.swagger.models.Scheme;
import io.swagger.models.Swagger;
import io.toro.martini.util.ApplicationLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

/**
 * <P>Base class for {@link SwaggerFactory} implementations.</P>
 */
abstract class BaseSwaggerFactory implements SwaggerFactory {
    /**
     * Created with getClass(), so entries are logged under the concrete subclass rather than this
     * base class.
     */
    protected final ApplicationLogger    logger = new ApplicationLogger(getClass());

    protected String                resourcePackage;
    protected String[]              schemes;
    protected String                title;
    protected String                version;
    protected String                description;
    protected String                termsOfServiceUrl;
    protected String                contact;
    protected String                license;
    protected String                licenseUrl;
    protected String                filterClass;
    protected String                host;
    /**
     * Defaults to the root path when no base path is configured.
     */
    protected String                basePath = "/";


    /**
     * <P>Creates a new {@link BaseSwaggerFactory} instance.</P>
     */
    public BaseSwaggerFactory() {
        // Starting empty means a factory with no configured schemes emits an empty scheme list.
        schemes = new String[0];
    }


    /**
     * Without a request no host can be derived, so the document uses the configured host as it is.
     */
    protected Swagger createBaseSwagger() { return createBaseSwagger(null); }

    /**
     * <P>Creates a new {@link Swagger} instance and fills the most obvious configuration data.</P>
     */
    protected Swagger createBaseSwagger(HttpServletRequest request) {
        Info    apiInfo = new Info().title(title)
                                    .description(description)
                                    .version(version)
                                    .termsOfService(termsOfServiceUrl)
                                    .contact(new Contact().name(contact));
        // A license is added only when a name is set; a license URL on its own is ignored.
        if (!Strings.isNullOrEmpty(license)) {
            apiInfo.license(
                    new License().name(license).url(licenseUrl)
            );
        }

        // A configured host always wins, and the request is consulted only when that host is null
        // or empty. For server name "api.local" on port 8080 the host becomes "api.local:8080"; on
        // port 80 or 443 it is just "api.local".
        String  hostToUse = host;
        if (Strings.isNullOrEmpty(host) && request != null) {
            hostToUse = request.getServerName();
            if (request.getServerPort() != 80 && request.getServerPort() != 443)
                hostToUse += (":" + request.getServerPort());
        }
        return new Swagger()
                        .basePath(basePath)
                        .info(apiInfo)
                        .host(hostToUse)
                        .basePath(basePath)
                        .schemes(Arrays.stream((schemes) != null ? schemes : new String[0])
                                       .map(Scheme::forValue)
                                       .collect(Collectors.toList())
                        )
                        .consumes(new ArrayList<>())
                        .produces(new ArrayList<>())
                        .paths(new LinkedHashMap<>())
                        .responses(new LinkedHashMap<>())
                        .tags(new ArrayList<>())
                        .vendorExtensions(new LinkedHashMap<>())
                ;
    }


    //
    // PROPERTIES

    public void setResourcePackage(String resourcePackage) {
        this.resourcePackage = resourcePackage;
    }

    public void setSchemes(String[] schemes) {
        // Stored as given, with no copy and no validation.
        this.schemes = schemes;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTermsOfServiceUrl(String termsOfServiceUrl) {
        this.termsOfServiceUrl = termsOfServiceUrl;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public void setLicenseUrl(String licenseUrl) {
        this.licenseUrl = licenseUrl;
    }

    public void setFilterClass(String filterClass) {
        this.filterClass = filterClass;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }
}
