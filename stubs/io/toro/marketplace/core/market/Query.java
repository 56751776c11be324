/* Stand-in for the marketplace client library (the marketplace server can't be had): an item search. */
package io.toro.marketplace.core.market;

import java.util.Locale;

/**
 * Search terms for catalogue items; every term left null matches all items. {@code q} is looked for, ignoring
 * case, in an item's id, name and description; {@code type} is an item type name (an unknown one matches no
 * item); {@code tag} must be one of the item's tags (ignoring case).
 */
public class Query {

    private String q;
    private String type;
    private String tag;

    public void setQ(String q) {
        this.q = q;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    boolean matches(MarketItem item) {
        if (q != null && !(contains(item.id(), q) || contains(item.name(), q) || contains(item.description(), q))) {
            return false;
        }
        if (type != null && item.type() != MarketItem.Type.fromName(type)) {
            return false;
        }
        return tag == null || item.tags().stream().anyMatch(tag::equalsIgnoreCase);
    }

    static boolean contains(String text, String part) {
        return text != null && text.toLowerCase(Locale.ENGLISH).contains(part.toLowerCase(Locale.ENGLISH));
    }
}
