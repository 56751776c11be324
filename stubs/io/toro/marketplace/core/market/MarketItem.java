/* Stand-in for the marketplace client library (the marketplace server can't be had): one item of the local catalogue. */
package io.toro.marketplace.core.market;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * One version of a marketplace item. In the catalogue's index each entry also names its zip file, relative to
 * the catalogue folder; a request body (publishing) leaves it out.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class MarketItem {

    /**
     * The kinds of item the catalogue holds.
     */
    public enum Type {
        PACKAGE;

        /**
         * The type of the given name, ignoring case; null for a name the catalogue does not know.
         */
        @JsonCreator
        public static Type fromName(String name) {
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return null;
        }

        @JsonValue
        @Override
        public String toString() {
            return name().toLowerCase(Locale.ENGLISH);
        }
    }

    private final String id;
    private final String name;
    private final Type type;
    private final String version;
    private final String description;
    private final List<String> tags;
    private final String file;

    @JsonCreator
    public MarketItem(@JsonProperty("id") String id,
                      @JsonProperty("name") String name,
                      @JsonProperty("type") Type type,
                      @JsonProperty("version") String version,
                      @JsonProperty("description") String description,
                      @JsonProperty("tags") List<String> tags,
                      @JsonProperty("file") String file) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.version = version;
        this.description = description;
        this.tags = tags == null ? Collections.emptyList() : Collections.unmodifiableList(tags);
        this.file = file;
    }

    @JsonProperty
    public String id() {
        return id;
    }

    @JsonProperty
    public String name() {
        return name;
    }

    @JsonProperty
    public Type type() {
        return type;
    }

    @JsonProperty
    public String version() {
        return version;
    }

    @JsonProperty
    public String description() {
        return description;
    }

    @JsonProperty
    public List<String> tags() {
        return tags;
    }

    @JsonProperty
    public String file() {
        return file;
    }

    /**
     * A copy of this item stored under the given zip file name.
     */
    public MarketItem withFile(String file) {
        return new MarketItem(id, name, type, version, description, tags, file);
    }

    @Override
    public String toString() {
        return id + " (" + version + ")";
    }
}
