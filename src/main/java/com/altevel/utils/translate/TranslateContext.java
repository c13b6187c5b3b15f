/*
 * Resolves each value of a source object graph for one direction. It remembers each translated
 * object and list, so repeated references resolve to the same result.
 */
package com.altevel.utils.translate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface TranslateContext {
    public TranslateDirection getDirection();

    public Object valueOf(Object source) throws Exception;

    public static class Instance implements TranslateContext {

        private final TranslateDirection direction;
        private final Map cache;

        public Instance(TranslateDirection direction) {
            this.direction = direction;
            this.cache = new HashMap();
        }

        public TranslateDirection getDirection() {
            return direction;
        }

        public Object valueOf(Object src) throws Exception {
            if (src == null) return null;
            // The cache relies on equals and hashCode, so two equal but distinct source objects
            // share one translated result.
            if (cache.containsKey(src)) return cache.get(src);
            if (Translate.isTranslatable(src.getClass(), direction)) {
                TranslateRule rule = Translate.getTranslationRule(src.getClass(), direction);
                Object dst = rule.initialize();
                // The empty destination is cached before the rule fills it, so a cycle leading
                // back to src returns this partly built object instead of recursing again.
                cache.put(src, dst);
                rule.translate(src, dst, this);
                return dst;

            } else if (src instanceof Collection) {
                // Any Collection, a Set included, becomes an ArrayList in iteration order, and it
                // is cached first for the same cycle reason.
                List list = new ArrayList();
                cache.put(src, list);
                for (Object obj : ((Collection) src)) list.add(valueOf(obj));
                return list;

            } else if (src instanceof Map) {
                // Maps are not cached, so each occurrence produces a new HashMap, with keys and
                // values translated separately.
                Map map = new HashMap();
                for (Object key : ((Map) src).keySet())
                    map.put(valueOf(key), valueOf(((Map) src).get(key)));
                return map;

            } else {
                return src;
            }

        }
    }

}
