/*
 * Sets (property, value) pairs onto a target object through its setters. A Factory collects the
 * pairs and gives each new mixin its target and that same list. init() then walks the list in
 * insertion order and finds a setter for each property on the target, matching case-insensitively.
 * It invokes each setter it finds with the value. A missing setter or a rejected value skips that
 * pair, while an exception thrown inside a setter ends the walk.
 */
package com.ixnemex.config.wiring;

import com.ixnemex.util.types.BeanUtil2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

public class DependencySetterMixin implements Mixin<Object>, Autowired {
    static public class Factory implements MixinFactory<Object> {

        

        
        /**
         * This list is shared, not copied: every mixin made by this factory receives this very
         * list, so pairs added later are also seen by mixins made earlier.
         */
        protected List<Dependency> dependencies = new LinkedList<>();

        public void addDependency(String property, Object value) {
            dependencies.add(new Dependency(property, value));
        }

        public Mixin<Object> newInstance(Object target) throws ConfigurationException {
            DependencySetterMixin mixin = new DependencySetterMixin(target);
            mixin.setDependencies(dependencies);
            return mixin;
        }

    }

    public static class Dependency {
        private String property;
        private Object value;

        public Dependency(String property, Object value) {
            this.property = property;
            this.value = value;
        }

        public Object getValue() {
            return this.value;
        }

        public String getProperty() {
            return this.property;
        }

        public void setProperty(String property) {
            this.property = property;
        }

        public String toString() {
            return "{" + this.property + "=" + this.value + "}";
        }

    }

    List<Dependency> dependencies = new LinkedList<>();
    protected Object target;

    public DependencySetterMixin(Object target) {
        this.target = target;
    }


    public void setDependencies(List<Dependency> dependencies) {
        this.dependencies = dependencies;
    }

   
    @Override
    public void init()  {
        for (Dependency d : dependencies) {
            try {

                
                // A null property is derived from the value's class; for example, a java.io.File
                // value targets "file". The name is written back into the shared Dependency, and a
                // null value at this point throws a NullPointerException that is not caught.
                if (d.getProperty() == null) {
                    d.setProperty(d.getValue().getClass().getSimpleName().toLowerCase());
                }
                BeanUtil2 bu = new BeanUtil2();
                bu.setCaseInSensitive(true);;
                Method setter = bu.getSetter(target, d.getProperty());
                if (setter == null)
                    continue;
                setter.invoke(target, d.getValue());
            } catch (IllegalArgumentException | IllegalAccessException ex) {
                // dependencies the target cannot accept are skipped
            } catch (InvocationTargetException ex) {
                // A failure inside the setter itself is rethrown unchecked, because init()
                // declares no checked exceptions; the remaining pairs are then not applied.
                throw new RuntimeException(ex);
            } 
        }
    }

}
