package ru.cg.webbpm.modules.inject;

/**
 * Базовый класс бинов страницы; PageContext наследуется от него и не использует его членов.
 */
public abstract class AbstractInjectSupportBean {
}
