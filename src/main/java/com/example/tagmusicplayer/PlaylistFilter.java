/*
 * Narrows a track list to the tracks matching a set of selected tags. A tag that TagStore reports
 * as the recent tag requires the track to be recent according to TagStore. All other tags are
 * grouped by attribute, and a track passes only when, for every selected attribute, it carries at
 * least one of that attribute's selected names, compared case-insensitively. A null or empty
 * selection returns a copy of every track.
 */
package com.example.tagmusicplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class PlaylistFilter {
    /**
     * tracks must not be null; the result is always a new list, so callers may change it without
     * touching the input.
     */
    public List<Track> apply(List<Track> tracks, Set<Tag> selectedTags, TagStore tagStore) {
        if (selectedTags == null || selectedTags.isEmpty()) {
            return new ArrayList<>(tracks);
        }

        boolean recentSelected = false;
        LinkedHashSet<Tag> solidSelected = new LinkedHashSet<>();
        for (Tag tag : selectedTags) {
            if (tagStore.isRecentTag(tag)) {
                recentSelected = true;
            } else {
                solidSelected.add(tag);
            }
        }

        // Example: selecting genre:Rock, genre:Jazz and mood:Calm builds {genre=[rock, jazz],
        // mood=[calm]}, so a track needs rock or jazz as its genre and also calm as its mood.
        Map<String, Set<String>> selectedByAttribute = new HashMap<>();
        for (Tag tag : solidSelected) {
            String attribute = tag.attribute.toLowerCase(Locale.ROOT);
            Set<String> names = selectedByAttribute.get(attribute);
            if (names == null) {
                names = new HashSet<>();
                selectedByAttribute.put(attribute, names);
            }
            names.add(tag.name.toLowerCase(Locale.ROOT));
        }

        List<Track> result = new ArrayList<>();
        for (Track track : tracks) {
            if (recentSelected && !tagStore.isRecentTrack(track)) {
                continue;
            }
            if (!solidSelected.isEmpty() && !matchesAllSelectedAttributeGroups(track, selectedByAttribute, tagStore)) {
                continue;
            }
            if (solidSelected.isEmpty() && !recentSelected) {
                continue;
            }
            result.add(track);
        }
        return result;
    }

    /**
     * Builds the same lower-cased map from attribute to names for the track's own tags. It returns
     * false at the first selected attribute the track lacks entirely or shares no name with.
     */
    private boolean matchesAllSelectedAttributeGroups(Track track, Map<String, Set<String>> selectedByAttribute, TagStore tagStore) {
        Map<String, Set<String>> trackByAttribute = new HashMap<>();
        for (Tag tag : tagStore.tagsFor(track.uri)) {
            String attribute = tag.attribute.toLowerCase(Locale.ROOT);
            Set<String> names = trackByAttribute.get(attribute);
            if (names == null) {
                names = new HashSet<>();
                trackByAttribute.put(attribute, names);
            }
            names.add(tag.name.toLowerCase(Locale.ROOT));
        }

        for (Map.Entry<String, Set<String>> selectedGroup : selectedByAttribute.entrySet()) {
            Set<String> trackNames = trackByAttribute.get(selectedGroup.getKey());
            if (trackNames == null || !containsAny(trackNames, selectedGroup.getValue())) {
                return false;
            }
        }
        return true;
    }

    private boolean containsAny(Set<String> trackNames, Set<String> selectedNames) {
        for (String selectedName : selectedNames) {
            if (trackNames.contains(selectedName)) {
                return true;
            }
        }
        return false;
    }
}
