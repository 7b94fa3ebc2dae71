/*
 * Unchecked exception thrown by PageContext.findObjectContext when no context in the page has the
 * requested object id.
 */
package ru.cg.webbpm.modules.webkit.beans;

public class PageObjectNotFoundException extends RuntimeException {
    public PageObjectNotFoundException(String pageId, String objectId) {
        super("PageObject with id " + objectId + " not found in page " + pageId);
    }
}
