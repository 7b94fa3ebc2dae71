/*
 * Builds a small page tree, binds one behavior to each object, sets a value through a ref
 * initializer and starts the page, then shows behaviors finding each other. Contexts are created
 * top-down with their parents and initialized bottom-up with their children and behaviors; then
 * the page runs initRefs and start.
 */
import java.util.ArrayList;
import java.util.List;

import ru.cg.webbpm.modules.webkit.beans.Behavior;
import ru.cg.webbpm.modules.webkit.beans.ObjectContext;
import ru.cg.webbpm.modules.webkit.beans.PageContext;
import ru.cg.webbpm.modules.webkit.beans.PageObjectNotFoundException;

/**
 * Does a caller's part: a page builds the tree Form → Panel → Button and Field, runs its ref
 * initializers, starts, and its behaviors look each other up.
 */
public class PageExample {
    /**
     * Shared by every Named behavior and filled in start order, so it stays empty until the page's
     * start runs.
     */
    static final List<String> started = new ArrayList<>();

    static class Named extends Behavior {
        @Override
        protected void start() {
            started.add(getClass().getSimpleName() + " of " + getObjectId());
        }
    }

    static class FieldValue extends Named {
        String value;
    }

    static class Validator extends Named {
    }

    /** Holds a behavior in a field: it is bound to Panel and started after it. */
    static class PanelScript extends Named {
        final Validator validator = new Validator();
    }

    static class ButtonScript extends Named {
        void report() {
            // Finds Field's behavior by object id anywhere on the page; its value is already set
            // because initRefs ran before start in the constructor.
            System.out.println("Field value seen by Button: " + getScriptInObject("field", FieldValue.class).value);
            System.out.println("Button's parent: " + getParentContext().getName());
            try {
                // An id with no object throws PageObjectNotFoundException; its message is printed
                // instead of ending main.
                getScriptInObject("missing", FieldValue.class);
            } catch (PageObjectNotFoundException e) {
                System.out.println("Unknown id: " + e.getMessage());
            }
        }
    }

    static class ExamplePage extends PageContext {
        final ButtonScript button = new ButtonScript();

        ExamplePage() {
            setId("examplePage");
            setPath("/example");
            ObjectContext form = new ObjectContext(this, "form", "Form", null);
            ObjectContext panel = new ObjectContext(this, "panel", "Panel", form);
            ObjectContext buttonObject = new ObjectContext(this, "button", "Button", panel);
            ObjectContext fieldObject = new ObjectContext(this, "field", "Field", panel);
            FieldValue field = new FieldValue();
            // Leaves are initialized first, so each parent receives children that already hold
            // their behaviors; the page's own initContext comes last, with the single root.
            buttonObject.initContext(new ObjectContext[0], new Object[]{button});
            fieldObject.initContext(new ObjectContext[0], new Object[]{field});
            panel.initContext(new ObjectContext[]{buttonObject, fieldObject}, new Object[]{new PanelScript()});
            form.initContext(new ObjectContext[]{panel}, new Object[]{new Named()});
            initContext(new ObjectContext[]{form});
            addRefInitializer(() -> field.value = "set by a ref initializer");
            initRefs();
            start();
        }
    }

    public static void main(String[] args) {
        ExamplePage page = new ExamplePage();
        System.out.println("Page " + page.getId() + " at " + page.getPath() + " started: " + started);
        page.button.report();
        // Joins object names from the root down, which the tests expect to read Form → Panel →
        // Button.
        System.out.println("Path in page: " + page.findObjectContext("button").getPathInPage());
    }
}
