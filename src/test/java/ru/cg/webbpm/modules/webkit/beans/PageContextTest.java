/*
 * Checks how a page built from object contexts binds, starts and finds its behaviors. Each test
 * starts from the tree that buildPage makes: Form → Panel → Button and Field, plus a second root
 * Dialog. Every Script appends its name to the shared log when started. Form also holds formInner
 * in a field and is given a plain string among its behaviors. The tests cover binding through
 * Spring proxies, ref initializer order, start order, lookups in an object, in its children and
 * across the page, parent navigation, and rejected or premature initialization.
 */
package ru.cg.webbpm.modules.webkit.beans;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.aop.framework.ProxyFactory;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Page: Form → Panel → Button and Field, and a second root Dialog. Each object has one Script;
 * Form's script holds another behavior in a field.
 */
class PageContextTest {
    /**
     * Records its name in log on start so tests can compare start order; inner and inners let a
     * test give it behaviors held in a single field and in an array field.
     */
    static class Script extends Behavior {
        final String name;
        final List<String> log;
        Behavior inner;
        Behavior[] inners;

        Script(String name, List<String> log) {
            this.name = name;
            this.log = log;
        }

        @Override
        protected void start() {
            log.add(name);
        }
    }

    /**
     * Lets tests check that type lookups match subclasses and that a narrower type filters out
     * plain Scripts.
     */
    static class SubScript extends Script {
        SubScript(String name, List<String> log) {
            super(name, log);
        }
    }

    static class TestPage extends PageContext {
        TestPage() {
            setId("testPage");
        }
    }

    final List<String> log = new ArrayList<>();
    final TestPage page = new TestPage();
    final Script formScript = new Script("form", log);
    final Script formInner = new Script("formInner", log);
    final Script panelScript = new Script("panel", log);
    final Script buttonScript = new Script("button", log);
    final Script fieldScript = new Script("field", log);
    final Script dialogScript = new Script("dialog", log);
    ObjectContext form, panel, button, field, dialog;

    @BeforeEach
    void buildPage() {
        form = new ObjectContext(page, "form", "Form", null);
        panel = new ObjectContext(page, "panel", "Panel", form);
        button = new ObjectContext(page, "button", "Button", panel);
        field = new ObjectContext(page, "field", "Field", panel);
        dialog = new ObjectContext(page, "dialog", "Dialog", null);
        formScript.inner = formInner;
        button.initContext(new ObjectContext[0], new Object[]{buttonScript});
        field.initContext(new ObjectContext[0], new Object[]{fieldScript});
        panel.initContext(new ObjectContext[]{button, field}, new Object[]{panelScript});
        // The string entry checks that a non-behavior in the array does not stop initialization.
        form.initContext(new ObjectContext[]{panel}, new Object[]{formScript, "not a behavior"});
        dialog.initContext(new ObjectContext[0], new Object[]{dialogScript});
        // The page is initialized last, after every context under it, and only with the two roots.
        page.initContext(new ObjectContext[]{form, dialog});
    }

    @Test
    void bindsScriptsAndBehaviorsInTheirFieldsBehindProxies() {
        Script target = new Script("target", log);
        Script held = new Script("held", log);
        Script inArray = new Script("inArray", log);
        target.inner = held;
        target.inners = new Behavior[]{inArray};
        // held.inner points back at target, so binding must follow held fields without looping on
        // this cycle; inArray checks that array fields are followed too.
        held.inner = target;
        // A class-based proxy wraps target; the assertions below check that binding reaches the
        // target and the behaviors it holds, not only the proxy.
        ProxyFactory factory = new ProxyFactory(target);
        factory.setProxyTargetClass(true);
        Script proxy = (Script) factory.getProxy();

        ObjectContext object = new ObjectContext(page, "object", "Object", null);
        object.initContext(new ObjectContext[0], new Object[]{proxy});

        for (Script script : List.of(target, held, inArray)) {
            assertEquals("object", script.objectId);
            assertSame(object, script.objectContext);
        }
        // Binding in buildPage already reached formInner through formScript's inner field.
        assertSame(form, formInner.objectContext);
    }

    @Test
    void runsRefInitializersInOrder() {
        page.addRefInitializer(() -> log.add("first"));
        page.addRefInitializer(() -> log.add("second"));
        page.initRefs();
        // Initializers run in the order they were added.
        assertEquals(List.of("first", "second"), log);
    }

    @Test
    void startsBehaviorsThenHeldBehaviorsThenChildrenThenNextRoot() {
        page.start();
        // Each object's behaviors start, then the behaviors they hold, then its children
        // depth-first, and only then the next root, so dialog comes last.
        assertEquals(List.of("form", "formInner", "panel", "button", "field", "dialog"), log);
    }

    @Test
    void findsScriptsInOwnContext() {
        SubScript sub = new SubScript("sub", log);
        Script plain = new Script("plain", log);
        ProxyFactory factory = new ProxyFactory(new Script("target", log));
        factory.setProxyTargetClass(true);
        ObjectContext object = new ObjectContext(page, "object", "Object", null);
        object.initContext(new ObjectContext[0], new Object[]{sub, factory.getProxy(), plain});

        // getScript returns the first match in array order, and SubScript counts as Script, so sub
        // wins over the proxy and plain.
        assertSame(sub, plain.getScript(Script.class));
        assertNull(plain.getScript(Integer.class));
        // All three match Script, the proxy included; SubScript narrows the result to sub alone.
        assertEquals(3, plain.getScripts(Script.class).size());
        assertEquals(Set.of(sub), plain.getScripts(SubScript.class));
        // By-name lookup is expected to find plain only: sub's class is SubScript, and the
        // class-based proxy is a generated subclass, so neither has that exact name.
        assertEquals(Optional.of(plain), object.getScript(Script.class.getName()));
        assertEquals("object", plain.getObjectId());
        assertEquals("testPage", plain.getPageId());
    }

    @Test
    void findsScriptsInChildren() {
        // Child lookups go one level down: Panel is Form's only child, and Button has no children,
        // so it gets null.
        assertSame(panelScript, formScript.getChildScript(Script.class));
        assertNull(buttonScript.getChildScript(Script.class));
        assertEquals(List.of(panelScript), List.copyOf(formScript.getChildScripts(Script.class)));
        // getScriptsInChildren walks all descendants depth-first and leaves out the caller's own
        // object; from the page it begins at each root in order.
        assertEquals(List.of(panelScript, buttonScript, fieldScript),
                List.copyOf(formScript.getScriptsInChildren(Script.class)));
        assertEquals(List.of(formScript, panelScript, buttonScript, fieldScript, dialogScript),
                List.copyOf(page.getScriptsInChildren(Script.class)));
    }

    @Test
    void findsScriptsByObjectIdAcrossThePage() {
        // Lookup by object id spans the whole page, crossing from Panel's subtree into the Dialog
        // root.
        assertSame(dialogScript, buttonScript.getScriptInObject("dialog", Script.class));
        assertSame(fieldScript, page.getScriptInObject("field", Script.class));
        // A found object whose behaviors don't match the type gives null, unlike an unknown id,
        // which throws.
        assertNull(buttonScript.getScriptInObject("field", SubScript.class));
        assertSame(form, page.findObjectContext("form"));
        assertSame(field, page.findObjectContext("field"));
        PageObjectNotFoundException e = assertThrows(PageObjectNotFoundException.class,
                () -> buttonScript.getScriptInObject("missing", Script.class));
        // The message must name both the missing id and the page id.
        assertTrue(e.getMessage().contains("missing") && e.getMessage().contains("testPage"), e.getMessage());
    }

    @Test
    void navigatesTheHierarchy() {
        assertSame(panel, buttonScript.getParentContext());
        assertSame(form, panel.getParentContext());
        assertSame(panel, page.getParentContext("field"));
        // A root object has no parent context.
        assertNull(formScript.getParentContext());
        assertEquals(List.of(button, field), panel.getChildrenContext());
        assertEquals("Form → Panel → Button", button.getPathInPage());
    }

    @Test
    void rejectsWrongInitAndEarlyLookups() {
        // Contexts already initialized in buildPage reject a second initContext, for objects and
        // for the page alike.
        assertThrows(IllegalStateException.class, () -> form.initContext(new ObjectContext[0], new Object[0]));
        assertThrows(IllegalStateException.class, () -> page.initContext(new ObjectContext[0]));

        ObjectContext object = new ObjectContext(page, "late", "Late", null);
        // Scripts cannot be queried before initContext.
        assertThrows(IllegalStateException.class, () -> object.getScripts(Script.class));
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> object.initContext(null, new Object[0]));
        assertTrue(e.getMessage().contains("late"), e.getMessage());
        object.initContext(new ObjectContext[0], new Object[]{buttonScript});
        assertSame(buttonScript, object.getScript(Script.class));
    }
}
