/*
 * Shared base for the Solr REST controllers below. It looks up a package's Solr client for a named
 * core and starts it on demand. From each request it also derives the response writer type, the
 * matching content type and the handler path that follows the package and core segments.
 * Subclasses use getWriterType for the NoOpResponseParser and getContentType for the response
 * header, so the body format and the declared type come from one decision.
 */
package io.toro.martini.rest.action.solr;

import io.toro.martini.StringMethods;
import io.toro.martini.ipackage.MartiniPackageProvider;
import io.toro.martini.solr.MartiniSolrClient;
import io.toro.martini.solr.SolrFeature;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.AntPathMatcher;

public abstract class AbstractSolrSearchService {

  /** Endpoint mapping path **/
  protected static final String ENDPOINT_MAPPING_PATH = "/esbapi/v1/solr/{packageName}/{coreName}";

  /** Solr client key **/
  protected static final String SOLR_CLIENT_KEY = "client";

  /** Solr parameter key **/
  protected static final String SOLR_PARAM_KEY = "params";

  /**
   * @return the packageRepository
   */
  protected MartiniPackageProvider getPackageRepository() {
    return packageRepository;
  }

  @Autowired
  private MartiniPackageProvider packageRepository;

  private final AntPathMatcher pathMatcher = new AntPathMatcher();

  /**
   * Retrieve the martini solr client for the specified package and core
   */
  protected MartiniSolrClient getSolrClient(String packageName, String coreName) {
    // A client is looked up on every call, and it is started here only when it is not yet started,
    // so no endpoint has to check its state first.
    MartiniSolrClient client = getPackageRepository().getLoadedPackage(packageName).getFeature(SolrFeature.class)
        .getSolrClient(coreName);
    if (!client.isStarted()) {
      client.start();
    }
    return client;
  }

  /**
   * Resolve the writer type from the "wt" parameter, falling back to the
   * Accept header and then to json.
   */
  protected String getWriterType(HttpServletRequest request) {
    String writerType = request.getParameter("wt");
    String acceptHeader = request.getHeader(HttpHeaders.ACCEPT);
    // Accept is read only when wt is absent, and it must equal the media type exactly, ignoring
    // case. A value with parameters, or a list such as "text/html, application/json", matches
    // neither branch and ends up as json.
    if (StringMethods.isEmpty(writerType) && StringMethods.isNotEmpty(acceptHeader)) {
      if (acceptHeader.equalsIgnoreCase(MediaType.APPLICATION_JSON_VALUE)) {
        writerType = "json";
      } else if (acceptHeader.equalsIgnoreCase(MediaType.APPLICATION_XML_VALUE)) {
        writerType = "xml";
      }
    }
    if (StringMethods.isEmpty(writerType)) {
      writerType = "json";
    }
    return writerType;
  }

  /**
   * Map the request's writer type to the response media type.
   */
  protected MediaType getContentType(HttpServletRequest request) {
    String writerType = getWriterType(request);
    // Any other wt, such as csv, gives text/plain.
    switch (writerType) {
      case "json":
        return MediaType.APPLICATION_JSON;
      case "xml":
        return MediaType.APPLICATION_XML;
      default:
        return MediaType.TEXT_PLAIN;
    }
  }

  /**
   * Retrieve the request handler path from a solr request.
   */
  protected String getRequestHandler(HttpServletRequest request) {
    // For a request URI of /esbapi/v1/solr/pkg/core/select/extra this yields "select/extra", and
    // the bare /esbapi/v1/solr/pkg/core gives an empty string.
    return this.pathMatcher.extractPathWithinPattern(ENDPOINT_MAPPING_PATH + "/**",
        request.getRequestURI());
  }

}
