package ru.cg.webbpm.modules.webkit.beans;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;

import ru.cg.webbpm.modules.inject.AbstractInjectSupportBean;

public class PageContext extends AbstractInjectSupportBean {
    private String id;
    private String path;
    private ObjectContext[] rootObjects;
    /**
     * Run in insertion order by initRefs.
     */
    private List<Runnable> refInitializers = new ArrayList<>();

    protected void setId(String id) {
        this.id = Objects.requireNonNull(id);
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return this.path;
    }

    public void addRefInitializer(Runnable refInitializer) {
        refInitializers.add(refInitializer);
    }

    protected void initContext(ObjectContext[] rootObjects) {
        // A null rootObjects means uninitialized, so passing null allows another call.
        if (this.rootObjects != null) {
            throw new IllegalStateException("PageContext already initialized");
        }
        this.rootObjects = rootObjects;
    }

    protected void initRefs() {
        // The list is never cleared, so each call runs every initializer again.
        refInitializers.forEach(Runnable::run);
    }

    protected void start() {
        Arrays.stream(rootObjects).forEach(ObjectContext::start);
    }

    /**
     * Возвращает родительский контекст
     *
     * @return - {@link ObjectContext}
     */
    public ObjectContext getParentContext(String objectId) {
        // Breadth-first, comparing only children, so a root id yields null. With duplicate ids,
        // the shallowest parent wins.
        Queue<ObjectContext> queue = new LinkedList<>(Arrays.asList(this.rootObjects));
        while (!queue.isEmpty()) {
            ObjectContext parent = queue.poll();
            if (parent == null) {
                continue;
            }
            for (ObjectContext child : parent.getChildrenContext()) {
                if (child.getId().equals(objectId)) {
                    return parent;
                }
                queue.add(child);
            }
        }
        return null;
    }

    /**
     * Ищет ObjectContext, представленный в rootObject и childrenObject
     *
     * @param objectId - id {@link ObjectContext}
     * @return - найденный {@link ObjectContext}
     * @throws PageObjectNotFoundException - {@link PageObjectNotFoundException}, если {@link ObjectContext} не был найден
     */
    public ObjectContext findObjectContext(String objectId) throws PageObjectNotFoundException {
        // Each root is checked before its subtree, roots in array order.
        for (ObjectContext objectContext : rootObjects) {
            if (objectContext.getId().equals(objectId)) {
                return objectContext;
            } else {
                ObjectContext found = objectContext.findObjectContextInChildren(objectId);
                if (found != null) {
                    return found;
                }
            }
        }
        // The message names this page's id and the missing object id.
        throw new PageObjectNotFoundException(id, objectId);
    }

    /**
     * Возвращает скрипт заданного объекта
     *
     * @param objectId   - идентификатор объекта
     * @param scriptType - класс скрипта
     * @param <T>        - тип скрипта
     * @return - скрипт полученного класса
     */
    public <T> T getScriptInObject(String objectId, Class<T> scriptType) {
        return findObjectContext(objectId).getScript(scriptType);
    }

    /**
     * Возвращает список скриптов во всех дочерних контекстах (рекурсивно)
     *
     * @param scriptType - класс скрипта
     * @param <T>        - тип скрипта
     * @return - сет скриптов
     */
    public <T> Set<T> getScriptsInChildren(Class<T> scriptType) {
        Set<T> result = new LinkedHashSet<>();
        // Like ObjectContext.getScriptsInChildren, but the roots' own scripts are included.
        for (ObjectContext rootObject : rootObjects) {
            result.addAll(rootObject.getScripts(scriptType));
            result.addAll(rootObject.getScriptsInChildren(scriptType));
        }
        return result;
    }

    public String getId() {
        return id;
    }
}
