package com.calnelor.ultraman.oqsengine.sdk.store.engine.dsl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A path to one column or to a set of columns, walked part by part by the entity class engine.
 * Text form: "root/field", "root/_rel/field", "root/sub:code/field", "root/*" (steps may be chained).
 */
public class ResourcePath implements Iterable<ResourcePart> {

    static final String SUB_PREFIX = "sub:";

    static final String ALL = "*";

    private final List<ResourcePart> parts;

    public ResourcePath(List<ResourcePart> parts) {
        // Copied, so later changes to the caller's list never reach this path, and the view
        // refuses changes.
        this.parts = Collections.unmodifiableList(new ArrayList<>(parts));
    }

    /**
     * Parses the text form. The first segment is the root code, the last one a field code or "*",
     * and every segment between is "_rel" (a relation) or "sub:code" (a descendant).
     */
    public static ResourcePath parse(String path) {
        // split drops trailing empty segments, so "a/b/" parses like "a/b"; an empty middle
        // segment, as in "a//b", throws.
        String[] segments = path.split("/");
        List<ResourcePart> parts = new ArrayList<>();
        // A path with no "/" holds only this root part and is not multi-resource.
        parts.add(new RootResourcePart(segments[0]));
        for (int i = 1; i < segments.length; i++) {
            String segment = segments[i];
            // Checked before the prefixes: the last segment is always a field code or "*", even
            // when it starts with "_" or "sub:".
            if (i == segments.length - 1) {
                parts.add(ALL.equals(segment) ? new FieldsResource() : new MainFieldResource(segment));
            } else if (segment.startsWith("_")) {
                parts.add(new RelatedEntityClassResource(segment.substring(1)));
            } else if (segment.startsWith(SUB_PREFIX)) {
                parts.add(new SubEntityClassResource(segment.substring(SUB_PREFIX.length())));
            } else {
                throw new IllegalArgumentException("Unknown step " + segment + " in resource path " + path);
            }
        }
        return new ResourcePath(parts);
    }

    /**
     * A path that asks for all columns ("*") gives many columns; any other path gives one.
     */
    public boolean isMultiResource() {
        return parts.stream().anyMatch(x -> x instanceof FieldsResource);
    }

    @Override
    public Iterator<ResourcePart> iterator() {
        return parts.iterator();
    }

    @Override
    public String toString() {
        return parts.stream().map(Object::toString).collect(Collectors.joining("/"));
    }
}
