package ru.cg.webbpm.modules.webkit.beans;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.aop.support.AopUtils;
import org.springframework.util.ReflectionUtils;

/**
 * Представляет экземляр класса использующегося на странице
 * Каждый экземпляр может содержать другие дочерние экземпляры, тем самым устанавливая зависимость, иерархию,
 * структур управления/контроля на странице
 */
public class ObjectContext {
    private final String id;
    private final String name;
    private final PageContext pageContext;
    private final ObjectContext parent;
    /**
     * Both arrays stay null until initContext. start and getChildrenContext skip checkState, so
     * they throw NullPointerException before init.
     */
    private Object[] scripts;
    private ObjectContext[] children;

    private boolean isInit = false;

    public ObjectContext(PageContext pageContext, String id, String name, ObjectContext parent) {
        this.pageContext = Objects.requireNonNull(pageContext);
        this.id = Objects.requireNonNull(id);
        this.name = Objects.requireNonNull(name);
        this.parent = parent;
    }

    /**
     * Joins names from the root down. For example, root "Form", child "Panel" and this "Button"
     * give "Form → Panel → Button".
     */
    public String getPathInPage() {
        StringBuilder path = new StringBuilder(getName());
        ObjectContext parentObject = getParent();
        while (parentObject != null) {
            path.insert(0, parentObject.getName() + " → ");
            parentObject = parentObject.getParent();
        }
        return path.toString();
    }

    public String getName() {
        return name;
    }

    /**
     * Запускает выполнения метода старта для компонента и для всех дочерних компонентов
     */
    protected void start() {
        // Each behavior starts before the behaviors held in its fields. All scripts of this
        // context start before any child context.
        Arrays.stream(scripts)
                .filter(script -> script instanceof Behavior)
                .map(Behavior.class::cast)
                .forEach(behavior -> {
                    behavior.start();
                    executeForInnerBehaviors(behavior, Behavior::start, new ArrayList<>());
                });
        Arrays.stream(children)
                .forEach(ObjectContext::start);
    }

    /**
     * Инициализации компонента и дочерних компонентов
     */
    public void initContext(ObjectContext[] children, Object[] scripts) {
        // isInit is set only after all wiring succeeds, so a call that threw may be repeated,
        // while a successful one cannot.
        if (isInit) {
            throw new IllegalStateException("ObjectContext already initialized");
        }
        try {
            this.scripts = Objects.requireNonNull(scripts);
            this.children = Objects.requireNonNull(children);
            // Behaviors reached through a script's fields are bound to this same id and context,
            // so their lookups resolve from this object's position.
            Arrays.stream(scripts)
                    .filter(script -> script instanceof Behavior)
                    .map(Behavior.class::cast)
                    .forEach(behavior -> {
                        behavior.setObjectId(id);
                        behavior.setObjectContext(this);
                        executeForInnerBehaviors(behavior, innerBehavior -> {
                            innerBehavior.setObjectId(id);
                            innerBehavior.setObjectContext(this);
                        }, new ArrayList<>());
                    });
        } catch (Exception e) {
            // Any failure, including a null argument, is rethrown with the object id attached.
            throw new RuntimeException("Failed to init context of object with id '" + id + "'", e);
        }
        isInit = true;
    }

    /**
     * The list stops recursion on cycles. Only the descent is deduplicated: the consumer runs once
     * per reference, so a behavior held in two fields is handled twice. The top-level behavior is
     * left to the caller.
     */
    private void executeForInnerBehaviors(Behavior behavior, Consumer<Behavior> innerBehaviorConsumer, List<Behavior> executedBehaviors) {
        if (executedBehaviors.contains(behavior)) return;
        executedBehaviors.add(behavior);
        // Fields come from the target class, and values come from the proxied instance when the
        // behavior is a proxy, so the wrapped object's state is read.
        Class<?> behaviorClass = AopUtils.getTargetClass(behavior);
        ReflectionUtils.doWithFields(behaviorClass, (field) -> {
            boolean isAccessible = field.isAccessible();
            field.setAccessible(true);
            Object unProxiedObject = AopProxyUtils.getSingletonTarget(behavior);
            Object fieldObject = (unProxiedObject != null) ? unProxiedObject : behavior;
            Object fieldValue = ReflectionUtils.getField(field, fieldObject);
            // Only reference arrays and plain fields are followed. Primitive arrays and
            // collections are not descended.
            if (field.getType().isArray() && fieldValue instanceof Object[]) {
                for (Object arrayItem : (Object[]) fieldValue) {
                    if (arrayItem instanceof Behavior) {
                        Behavior innerBehavior = (Behavior) arrayItem;
                        innerBehaviorConsumer.accept(innerBehavior);
                        executeForInnerBehaviors(innerBehavior, innerBehaviorConsumer, executedBehaviors);
                    }
                }
            } else if (fieldValue instanceof Behavior) {
                Behavior innerBehavior = (Behavior) fieldValue;
                innerBehaviorConsumer.accept(innerBehavior);
                executeForInnerBehaviors(innerBehavior, innerBehaviorConsumer, executedBehaviors);
            }
            // Not restored if reading the field throws.
            field.setAccessible(isAccessible);
        });
    }

    private void checkState() {
        if (!isInit) {
            throw new IllegalStateException("ObjectContext not initialized");
        }
    }

    /**
     * Возвращает сет скриптов полученного класса
     *
     * @param type - класс скрипта
     * @param <T>  - тип скрипта
     * @return - сет скриптов
     */
    public <T> Set<T> getScripts(Class<T> type) {
        checkState();
        // Keeps script order, and scripts that are equal collapse into one entry.
        return Arrays.stream(scripts)
                .filter(script -> type.isAssignableFrom(script.getClass()))
                .map(type::cast)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Возвращает скрипт полученного класса
     *
     * @param type - имя класса скрипта
     * @return - скрипт полученного класса
     */
    public Optional<?> getScript(String type) {
        checkState();
        // Compares the exact runtime class name, so subclasses and proxies do not match, unlike
        // getScript(Class).
        return Arrays.stream(scripts)
                .filter(script -> script.getClass().getName().equals(type))
                .findAny();
    }

    /**
     * Возвращает скрипт полученного класса
     *
     * @param type - класс скрипта
     * @param <T>  - тип скрипта
     * @return - скрипт полученного класса
     */
    public <T> T getScript(Class<T> type) {
        checkState();
        return Arrays.stream(scripts)
                .filter(script -> type.isAssignableFrom(script.getClass()))
                .map(type::cast)
                .findFirst()
                .orElse(null);
    }

    /**
     * Возвращает список скриптов из дочерних контекстов
     *
     * @param scriptType - класс скрипта
     * @param <T> - тип скрипта
     * @return - сет скриптов
     */
    public <T> Set<T> getChildScripts(Class<T> scriptType) {
        checkState();
        // Direct children only, one level deep.
        return Arrays.stream(children)
                .map(childContext -> childContext.getScripts(scriptType))
                .flatMap(Collection::stream)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Возвращает скрипт из дочерних контекстов
     *
     * @param scriptType - класс скрипта
     * @param <T> - тип скрипта
     * @return - скрипт полученного класса
     */
    public <T> T getChildScript(Class<T> scriptType) {
        checkState();
        // The first child in array order that has a match wins.
        return Arrays.stream(children)
                .map(childContext -> childContext.getScript(scriptType))
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
    }

    /**
     * Возвращает список скриптов во всех дочерних контекстах (рекурсивно)
     *
     * @param scriptType - класс скрипта
     * @param <T> - тип скрипта
     * @return - сет скриптов
     */
    public <T> Set<T> getScriptsInChildren(Class<T> scriptType) {
        checkState();
        Set<T> result = new LinkedHashSet<>();
        // Each child's own scripts come before its descendants'.
        for (ObjectContext childContext : children) {
            result.addAll(childContext.getScripts(scriptType));
            result.addAll(childContext.getScriptsInChildren(scriptType));
        }
        return result;
    }

    /**
     * Возвращает скрипт заданного объекта
     *
     * @param objectId - идентификатор объекта
     * @param scriptType - класс скрипта
     * @param <T> - тип скрипта
     * @return - скрипт полученного класса
     */
    public <T> T getScriptInObject(String objectId, Class<T> scriptType) {
        checkState();
        // Throws PageObjectNotFoundException for an unknown id, but returns null if the object
        // exists and has no matching script.
        return pageContext.findObjectContext(objectId).getScript(scriptType);
    }

    /**
     * Возвращает родительский контекст
     *
     * @return - {@link ObjectContext} родительского контекста
     */
    public ObjectContext getParentContext() {
        // Searches the whole page on each call, so it does not depend on the parent field.
        return pageContext.getParentContext(id);
    }

    /**
     * Возвращает дочерние контексты
     *
     * @return - {@link List (ObjectContext)}
     */
    public List<ObjectContext> getChildrenContext() {
        // A fixed-size view backed by the array, so set() writes into children.
        return Arrays.asList(children);
    }

    public String getId() {
        return id;
    }

    public String getPageId() {
        return pageContext.getId();
    }

    /**
     * Возвращает найденный дочерний контекст по id (рекурсивно)
     *
     * @return - {@link ObjectContext}
     */
    protected ObjectContext findObjectContextInChildren(String objectId) {
        // Depth-first. With repeated ids, the first found in child order is returned.
        checkState();
        for (ObjectContext child : children) {
            if (child.getId().equals(objectId)) {
                return child;
            } else {
                ObjectContext found = child.findObjectContextInChildren(objectId);
                if (found != null) return found;
            }
        }
        return null;
    }

    public ObjectContext getParent() {
        return parent;
    }
}
