/*
 * Base class for a rule that converts S into D: the context creates the target with initialize,
 * caches it, and then calls translate to fill it.
 */
package com.altevel.utils.translate;

/*
 * Правило трансляции объектов класса S в объекты класса D.
 */
public abstract class TranslateRule<S, D> {

    protected final Class<S> src;
    protected final Class<D> dst;

    protected TranslateRule(Class<S> src, Class<D> dst) {
        this.src = src;
        this.dst = dst;
    }

    /**
     * Class.newInstance needs an accessible no-argument constructor on dst; subclasses can
     * override this to build targets another way.
     */
    protected D initialize() throws Exception {
        return dst.newInstance();
    }

    public Class<S> getSrc() {
        return src;
    }

    public Class<D> getDst() {
        return dst;
    }

    /**
     * Passing nested values to context.valueOf reuses cached results, which keeps shared
     * references and cycles consistent.
     */
    protected abstract void translate(S src, D dst, TranslateContext context) throws Exception;

    public String toString() {
        return "TranslateRule[" + src.getName() + "->" + dst.getName() + "]";
    }
}
