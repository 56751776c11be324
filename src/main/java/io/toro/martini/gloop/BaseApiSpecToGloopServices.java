/*
 * Base for converters that turn an API specification into Gloop services, with helpers that
 * rewrite URI templates as GString templates and derive method names from paths. The name helpers
 * chain together: generateMethodNameFromUri splits a path and its query into tokens and passes
 * each one through generateMethodName, which sanitises and camel-cases it. httpBuilder supplies
 * the invoke-code step builder that subclasses use for the HTTP calls.
 */
package io.toro.martini.gloop;

import com.google.common.base.Strings;

import io.toro.gloop.object.GloopObjectUtils;
import io.toro.gloop.service.GloopService;
import io.toro.gloop.service.builder.InvokeCodeStepBuilder;
import io.toro.martini.StringMethods;
import io.toro.martini.common.Prefixer;
import io.toro.martini.gloop.http.Trackable;
import io.toro.martini.gloop.util.GloopHttpUtils;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public abstract class BaseApiSpecToGloopServices<S>
    extends BaseApiSpecToMarshallables<S, GloopService> {

  /**
   * Upper bound on the length of a generated name. Longer names are cut to exactly this many
   * characters.
   */
  private static final int MAX_GENERATED_NAME = 200;

  /**
   * Matcher for uri variables in a uri template e.g. {variable_name}
   */
  protected static final Pattern URI_VAR = Pattern.compile("\\{(.*?)\\}");
  protected static final String KEY_PARAMS = "parameters";
  protected static final String KEY_COOKIES = "cookies";
  protected static final String KEY_HEADERS = "headers";

  protected BaseApiSpecToGloopServices(Prefixer<String> namespace,
      Trackable trackable) {
    super(namespace, trackable);
  }

  protected InvokeCodeStepBuilder httpBuilder() {
    return GloopHttpUtils.httpInvokeCodeStepBuilder();
  }

  /**
   * Converts a Uri Template {@link String} to a {@code GString} template.
   * <p>
   * Converting a uri template string to a method body template string
   * @param swaggerUriStr a swagger uri template string
   * @return the equivalent gstring template
   */
  protected String uriTemplateToGString(String swaggerUriStr) {
    // Each {var} becomes ${var}, so /pets/{petId} gives /pets/${petId}. The lazy match keeps
    // {a}{b} as two variables, and replace swaps every occurrence of a name, so finding the same
    // name again changes nothing.
    Matcher matcher = URI_VAR.matcher(swaggerUriStr);
    String gUriStr = swaggerUriStr;
    while (matcher.find()) {
      String group = matcher.group(1);

      gUriStr = gUriStr.replace("{" + group + "}", "${" + group + "}");
    }

    return gUriStr;
  }

  /**
   * Generates a method name from a uri template.
   * @param uri the templated uri.
   * @return a method name
   */
  protected static String generateMethodNameFromUri(String uri) {
    // For /pets/{petId}/tags?limit={n}&sort=asc, the pieces come in this order: pets, then By with
    // petId, then tags, then And with limit, then sort. Each piece is passed through
    // generateMethodName and capitalized.
    String url = uri;
    String query = "";

    // The query is everything after the first question mark.
    if (url.indexOf('?') != -1) {
      url = url.substring(0, url.indexOf('?'));
      query = uri.substring(uri.indexOf('?') + 1);
    }

    String name = "";
    String[] urlParts = url.split("/");

    // named value tokens:
    Pattern pattern = Pattern.compile("\\{(.*?)\\}");
    // Shared between path and query, so a query variable that follows a path variable gets And.
    boolean addedBy = false;

    for (String part : urlParts) {
      // Only a whole segment in braces counts as a variable, so a segment such as v{n} is treated
      // as plain text.
      if (part.startsWith("{") && part.endsWith("}")) {
        // add By and proceed like a normal parameter.
        if (!addedBy) {
          name += "By";
          addedBy = true;
        } else {
          name += "And";
        }

        Matcher matcher = pattern.matcher(part);
        while (matcher.find()) {
          String group = matcher.group(1);

          name += StringMethods.capitalize(generateMethodName(group));
        }
      } else {
        name += StringMethods.capitalize(generateMethodName(part));
      }
    }

    // Now we process the query parameters:
    List<NameValuePair> queries =
        URLEncodedUtils.parse(query, Charset.forName("UTF-8"));
    for (NameValuePair nameValuePair : queries) {
      String value = nameValuePair.getValue();
      // A parameter whose value is a {template} adds the By or And connector. In either case only
      // the parameter name, not its value, goes into the method name.
      if (value != null && value.startsWith("{") &&
          value.endsWith("}")) {

        if (!addedBy) {
          name += "By";
          addedBy = true;
        } else {
          name += "And";
        }

        name +=
            StringMethods.capitalize(generateMethodName(nameValuePair.getName()));
      } else {
        name +=
            StringMethods.capitalize(generateMethodName(nameValuePair.getName()));
      }
    }

    if (name.length() > MAX_GENERATED_NAME) {
      return name.substring(0, MAX_GENERATED_NAME);
    }

    return StringUtils.capitalize(name);
  }

  /**
   * Generates a method name from a string removing any characters from
   * it that result in an incompatible java/groovy method name.
   * @param baseName the base name for the method
   * @return a method name with all illegal characters stripped out.
   */
  public static String generateMethodName(String baseName) {
    // Null becomes empty, and one leading slash is dropped before sanitising.
    String id = Strings.nullToEmpty(baseName);
    if (id.startsWith("/")) {
      id = id.substring(1);
    }

    id = GloopObjectUtils.sanitiseObjectName(id);
    // Keeps the later steps working if the sanitiser returns null.
    id = Strings.nullToEmpty(id);

    // Example: if the sanitised text is pet_store_id, it splits into pet, store and id and joins
    // as PetStoreId. The empty piece from a doubled underscore capitalizes to empty and vanishes.
    if (id.contains("_")) {
      // camelcase
      id = Arrays.stream(id.split("_"))
          .map(StringUtils::capitalize)
          .collect(Collectors.joining(""));
    }

    return StringUtils.capitalize(id);
  }

}
