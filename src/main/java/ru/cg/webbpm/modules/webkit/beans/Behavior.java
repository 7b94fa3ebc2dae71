package ru.cg.webbpm.modules.webkit.beans;

import java.util.Set;

/**
 * Базовый класс для создания бизнес-логики для контекста объекта<br/><br/>
 *
 * Для начала разработки необходимо создать класс, наследуемый от {@link Behavior Behavior}<br/>
 * Каждый скрипт для контекста предоставляет доступ к иерархии контекстов<br/>
 * Класс {@link Behavior} предоставляет основные методы управления бизнес-логики:
 * <ul>
 *     <li>{@link #getScript(Class) Получение определенного экземляра скрипта в контексте}</li>
 *     <li>{@link #getScripts(Class) Получение списка скриптов с заданным типом в контексте}</li>
 *     <li>{@link #getChildScript(Class) Получение определенного экземляра скрипта в дочерних контекстах}</li>
 *     <li>{@link #getChildScripts(Class) Получение списка скриптов с заданным типом в дочерних контекстах}</li>
 *     <li>{@link #getScriptsInChildren(Class) Получение списка скриптов с заданным типом в дочерних контекстах в
 *     любых глубинах}</li>
 *     <li>{@link #getScriptInObject(String, Class) Получение скрипта с заданным типом для заданного объекта}</li>
 *     <li>{@link #getParentContext() Получение родительского контекста по которому происходит навигация в иерархии
 *     контекстов страницы}</li>
 *     <li>{@link #start}</li>
 * </ul>
 */
public class Behavior {
    /**
     * Set by ObjectContext.initContext to the owning context's id; null until then.
     */
    protected String objectId;
    /**
     * Null until ObjectContext.initContext assigns it, so every lookup below throws
     * NullPointerException if called earlier.
     */
    protected ObjectContext objectContext;

    /**
     * Вызывается методом старта страницы
     */
    protected void start() { }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getPageId() {
        return objectContext.getPageId();
    }

    public void setObjectContext(ObjectContext objectContext) {
        this.objectContext = objectContext;
    }

    /**
     * Возвращает скрипт полученного класса
     *
     * @param scriptType - класс скрипта
     * @param <T> - тип скрипта
     * @return - скрипт полученного класса
     */
    public <T> T getScript(Class<T> scriptType) {
        // Returns null rather than throwing when nothing in this context is assignable to the
        // type. When several match, the first in script order wins.
        return objectContext.getScript(scriptType);
    }

    /**
     * Возвращает сет скриптов полученного класса из текущего контекста
     *
     * @param scriptType - класс скрипта
     * @param <T> - тип скрипта
     * @return - сет скриптов
     */
    public <T> Set<T> getScripts(Class<T> scriptType) {
        return objectContext.getScripts(scriptType);
    }

    /**
     * Возвращает скрипт полученного класса дочернего контекста
     *
     * @param scriptType - класс скрипта
     * @param <T> - тип скрипта
     * @return - скрипт полученного класса
     */
    public <T> T getChildScript(Class<T> scriptType) {
        return objectContext.getChildScript(scriptType);
    }

    /**
     * Возвращает сет скриптов полученного класса из дочерних контекстов
     *
     * @param scriptType - класс скрипта
     * @param <T> - тип скрипта
     * @return - сет скриптов
     */
    public <T> Set<T> getChildScripts(Class<T> scriptType) {
        return objectContext.getChildScripts(scriptType);
    }

    /**
     * Возвращает сет скриптов полученного класса из дочерних контекстов (рекурсивно)
     *
     * @param scriptType - класс скрипта
     * @param <T> - тип скрипта
     * @return - сет скриптов
     */
    public <T> Set<T> getScriptsInChildren(Class<T> scriptType) {
        return objectContext.getScriptsInChildren(scriptType);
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
        // This parameter shadows the field. The search covers the whole page, and an unknown id
        // throws PageObjectNotFoundException.
        return objectContext.getScriptInObject(objectId, scriptType);
    }

    /**
     * Возвращает родительский контекст
     *
     * @return - {@link ObjectContext} родительского контекста
     */
    public ObjectContext getParentContext() {
        // Found by searching the page from its roots, not through the stored parent, and null for
        // a root object.
        return objectContext.getParentContext();
    }
}
