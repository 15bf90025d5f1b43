/*
 * Immutable tag made of a name and an optional attribute, both trimmed, with null turned into an
 * empty string. Equality and hashing use a lower-cased key, so " Rock " and "rock" count as the
 * same tag.
 */
package com.example.tagmusicplayer;

import java.util.Locale;
import java.util.Objects;

public class Tag {
    public final String name;
    public final String attribute;

    public Tag(String name, String attribute) {
        this.name = normalize(name);
        this.attribute = normalize(attribute);
    }

    public boolean isValid() {
        return !name.isEmpty();
    }

    public String key() {
        // The NUL separator keeps name "ab" with attribute "c" distinct from name "a" with
        // attribute "bc".
        return name.toLowerCase(Locale.ROOT) + "\0" + attribute.toLowerCase(Locale.ROOT);
    }

    public String label() {
        return attribute.isEmpty() ? name + "（无属性）" : name + "（属性: " + attribute + "）";
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Tag)) return false;
        Tag tag = (Tag) other;
        return key().equals(tag.key());
    }

    @Override
    public int hashCode() {
        return Objects.hash(key());
    }
}
