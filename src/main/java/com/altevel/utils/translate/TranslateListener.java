/*
 * Callback pair run around each translateAll batch, given the source collection before translation
 * and the translated list after it. Handler passes each call on to every listener it holds.
 */
package com.altevel.utils.translate;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public interface TranslateListener<S, D> {


    public void onBeforeTranslate(Collection<S> src) throws Exception;

    public void onAfterTranslate(Collection<S> src, List<D> dst) throws Exception;

    public static class Handler<S, D> implements TranslateListener<S, D> {

        /**
         * A HashSet ignores duplicate adds by equals and gives no fixed notification order; an
         * exception from one listener skips the rest and propagates out of translateAll.
         */
        private final HashSet<TranslateListener<S, D>> set = new HashSet<TranslateListener<S, D>>();

        public void add(TranslateListener<S, D> listener) {
            set.add(listener);
        }

        public void remove(TranslateListener<S, D> listener) {
            set.remove(listener);
        }

        public void onBeforeTranslate(Collection<S> src) throws Exception {
            for (TranslateListener<S, D> listener : set) listener.onBeforeTranslate(src);
        }

        public void onAfterTranslate(Collection<S> src, List<D> dst) throws Exception {
            for (TranslateListener<S, D> listener : set) listener.onAfterTranslate(src, dst);
        }
    }
}
