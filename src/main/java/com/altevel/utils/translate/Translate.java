/*
 * Translates objects between class families through two static registries: directions, which holds
 * a listener handler for each source/destination pair, and rules, keyed by exact source class and
 * then destination class. Callers register rules, obtain a direction and optionally attach
 * listeners. The translate and translateAll entry points then resolve a direction, notify
 * listeners, translate every element through one shared TranslateContext, and notify listeners
 * again. Rule lookup uses the exact runtime class as its key, so a subclass of a registered source
 * does not match that rule.
 */
package com.altevel.utils.translate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Translate {

    private static final Logger logger = LoggerFactory.getLogger(Translate.class);

    /**
     * По ключу направления трансляции хранится обработчик слушателей.
     */
    private static final Map<TranslateDirection, TranslateListener.Handler> directions = new HashMap<TranslateDirection, TranslateListener.Handler>();
    /**
     * The inner key is the destination class passed to register, so registering the same pair a
     * second time replaces the earlier rule.
     */
    private static final Map<Class, Map<Class, TranslateRule>> rules = new HashMap<Class, Map<Class, TranslateRule>>();

    /**
     * A linear scan returns the already registered direction with equal classes, so repeated calls
     * with the same pair give the same instance; otherwise a new direction is created with an
     * empty handler.
     */
    public static <S, D> TranslateDirection<S, D> direction(Class<S> src, Class<D> dst) {
        synchronized (directions) {
            for (TranslateDirection direction : directions.keySet())
                if (direction.getSrc().equals(src) && direction.getDst().equals(dst))
                    return direction;
            TranslateDirection<S, D> direction = new TranslateDirection<S, D>(src, dst);
            logger.info("TranslateDirection " + direction+" was registered");
            directions.put(direction, new TranslateListener.Handler<S, D>());
            return direction;
        }
    }

    /**
     * The direction must be registered through direction(); for any other direction, get returns
     * null and this call throws NullPointerException.
     */
    public static <S, D> void addListener(TranslateDirection<S, D> direction, TranslateListener<S, D> listener) {
        directions.get(direction).add(listener);
    }

    public static <S, D> void removeListener(TranslateDirection<S, D> direction, TranslateListener<S, D> listener) {
        directions.get(direction).remove(listener);
    }

    public static <S, D> void register(Class<S> src, Class<D> dst, TranslateRule<S, D> rule) {
        Map<Class, TranslateRule> map = rules.get(src);
        // Double-checked creation: the outer get skips the lock once the map exists, and the inner
        // get stops two threads from each installing a map for the same source.
        if (map == null) synchronized (rules) {
            map = rules.get(src);
            if (map == null) rules.put(src, map = new HashMap<Class, TranslateRule>());
        }
        synchronized (map) {
            map.put(dst, rule);
        }
        logger.info("TranslateRule " + rule+" was registered");
    }

    public static boolean isTranslatable(Class clazz) {
        for (TranslateDirection direction : directions.keySet())
            if (isTranslatable(clazz, direction)) return true;
        return false;
    }

    public static <S, X extends S> boolean isTranslatable(Class<X> clazz, TranslateDirection<S, ?> direction) {
        return getTranslationRule(clazz, direction) != null;
    }

    public static <S, D, T extends S, X extends D> Class<X> getTranslatedClass(Class<T> src, TranslateDirection<S, D> direction) {
        TranslateRule<T, X> rule = getTranslationRule(src, direction);
        return rule == null ? null : rule.getDst();
    }

    public static <S, D, T extends S, X extends D> TranslateRule<T, X> getTranslationRule(Class<T> src, TranslateDirection<S, D> direction) {
        Map<Class, TranslateRule> map = rules.get(src);
        if (map == null) return null;
        // Returns the first rule, in HashMap iteration order, whose classes are subtypes of the
        // direction's classes. For example, with a rule A->B and direction Object->Object, A.class
        // finds that rule, while a subclass of A gets null.
        for (TranslateRule rule : map.values())
            if (direction.getSrc().isAssignableFrom(rule.src) && direction.getDst().isAssignableFrom(rule.dst))
                return rule;
        return null;
    }


    /**
     * The direction is inferred from the class's only rule; zero rules, or several rules with an
     * ambiguous destination, raise an exception.
     */
    private static TranslateDirection getDirection(Class cls) throws Exception {
        logger.debug("Call getDirection({})", cls.getName());
        Map<Class, TranslateRule> map = rules.get(cls);
        if (map == null || map.size() == 0)
            throw new Exception("Can't find translate rule for class " + cls.getName());
        if (map.size() > 1)
            throw new Exception("Class " + cls.getName() + " hase more then one translate direction, specify dest class for translation");
        return getDirection(cls, map.keySet().iterator().next());
    }

    private static TranslateDirection getDirection(Class src, Class dst) throws Exception {
        logger.debug("Call getDirection({}->{})", src.getName(), dst.getName());
        // The per-direction trace is built only when debug logging is on, and it is logged just
        // before the not-found exception.
        StringBuilder str = logger.isDebugEnabled() ? new StringBuilder() : null;
        for (TranslateDirection direction : directions.keySet()) {
            if (str != null) {
                str.append("\t").append(src.getName()).append(" ").append(direction.getSrc()).append(" ").append(direction.getSrc().isAssignableFrom(src)).append("\n");
                str.append("\t\t").append(dst.getName()).append(" ").append(direction.getDst()).append(" ").append(direction.getDst().isAssignableFrom(dst)).append("\n");
            }
            // The first direction in HashMap order whose classes are supertypes of src and dst is
            // returned.
            if (direction.getSrc().isAssignableFrom(src) &&
                    direction.getDst().isAssignableFrom(dst)) return direction;
        }
        if (logger.isDebugEnabled()) logger.debug("Direction not found\n"+str);
        throw new Exception("Direction not found for " + src.getName() + "->" + dst.getName());
    }


    public static <T, X> X translate(T src) throws Exception {
        if (src == null) return null;
        return (X) translate(src, getDirection(src.getClass()));
    }

    public static <T, X> X translate(T src, Class<X> clazz) throws Exception {
        if (src == null) return null;
        return (X) translate(src, getDirection(src.getClass(), clazz));
    }

    public static <S, D, T extends S, X extends D> X translate(T src, TranslateDirection<S, D> direction) throws Exception {
        if (src == null) return null;
        return Translate.<S, D, T, X>translateAll(Arrays.asList(src), direction).get(0);
    }

    public static <T, X> List<X> translateAll(Collection<T> src) throws Exception {
        if (src == null) return null;
        if (src.isEmpty()) return new ArrayList<X>();
        // The direction is taken from the first element alone and then applied to every element.
        T item = src.iterator().next();
        return translateAll(src, getDirection(item.getClass()));
    }

    public static <T, X> List<X> translateAll(Collection<T> src, Class<X> clazz) throws Exception {
        if (src == null) return null;
        if (src.isEmpty()) return new ArrayList<X>();
        T item = src.iterator().next();
        return translateAll(src, getDirection(item.getClass(), clazz));
    }

    public static <S, D, T extends S, X extends D> List<X> translateAll(Collection<T> src, TranslateDirection<S, D> direction) throws Exception {
        if (src == null) return null;
        // The handler stored for the direction also serves as its listener; an equal direction
        // object finds it, because the map lookup uses equals and hashCode.
        TranslateListener<S, D> listener = directions.get(direction);
        if (listener == null) throw new Exception("Direction " + direction + " not registered");
        listener.onBeforeTranslate((Collection<S>) src);
        // One context serves the whole batch, so a source object reached from several elements, or
        // from itself, maps to a single translated instance.
        TranslateContext context = new TranslateContext.Instance(direction);
        List<X> list = new ArrayList<X>();
        // Elements with no matching rule come back unchanged, while collections and maps inside
        // the batch are translated recursively.
        for (T item : src) ((List) list).add(translate(item, context));
        listener.onAfterTranslate((Collection<S>) src, (List<D>) list);
        return list;
    }

    private static Object translate(Object src, TranslateContext context) throws Exception {
        return context.valueOf(src);
    }
}
