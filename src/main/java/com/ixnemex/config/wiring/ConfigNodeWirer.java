package com.ixnemex.config.wiring;

import com.ixnemex.config.ConfigNode;
import com.ixnemex.config.ConfigNodeUtil;
import com.ixnemex.config.HasMetadata;
import com.ixnemex.config.NumberedNodeComparator;
import com.ixnemex.config.NumberedNodeFilter;
import com.ixnemex.util.types.BeanUtil2;
import com.ixnemex.util.types.CaseInsensitiveMap;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 *
 * Simple wirer that uses public setters, adders and getters in the class hierarchy to configure Java objects from a ConfigNode tree.
 *
 * For each child node of the configuration, the property is looked up as a setter (on a mixin first, then on the object),
 * a plural setter, an adder, a map adder, a naked add(key, value) method, or a getter returning an existing List.
 * Arrays, Lists and Maps are built from the child nodes; Lists and arrays use sequential integer keys, where gaps are allowed.
 * Values starting with "ref:" are references to objects already wired, resolved from the root.
 *
 */
public class ConfigNodeWirer {
   
   
   
    /**
     * Exposes SecurityManager's protected getClassContext so the wirer can read the classes on the
     * call stack. The instance is never installed.
     */
    private final class Snoop
        extends SecurityManager {
        @Override
        public Class[] getClassContext() {
            
            return super.getClassContext();
        }
    }

    /**
     * Implementation of the MixinFactory that delegates to a constructor of the Mixin taking the target.
     * 
     *
     * @param <T> the Mixin target type
     */
    private class ClassMixinFactory<T> implements MixinFactory<T> {
        Class<Mixin<T>> mixin;

        /**
         * Create a ClassMixinFactory that produces instances of mixin, constructed with the target.
         * 
         * @param mixin the class for this factory to produce.
         */

        public ClassMixinFactory(Class<Mixin<T>> mixin) {
            this.mixin = mixin;
        }

        /**
         * Make a new instance of this factory's Mixin, delegating to the target...
         * @param target the target of the mixin.
         */
        @Override
        public Mixin<T> newInstance(T target) throws ConfigurationException {
            try {
                Constructor<Mixin<T>> constructor = getConstructor(mixin, target.getClass());
                // Null means "no mixin" to callers. An unsuitable mixin raises no exception.
                if (constructor == null) {
                    log.log(Level.FINEST, "Found no suitable constructor for mixin {0} on target {1}", new Object[] {mixin.getClass(), target.getClass()});
                    return null;
                }
                @SuppressWarnings("unchecked")
                Mixin<T> instance = constructor.newInstance(target);
                return instance;
            } catch (SecurityException e) {
                return null;
            } catch (NoSuchMethodException e) {
                log
                    .log(
                        Level.FINEST,
                        "Unable to instantiate mixin {0} for class {1}. Is there an appropriate constructor (Inner classes must be static)",
                        new Object[] { mixin.getClass(), target.getClass() });
                return null;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Picks the first public one-parameter constructor that accepts the target's class. When
         * several match, the choice follows getConstructors order, which is unspecified.
         */
        private <T> Constructor<Mixin<T>> getConstructor(Class<Mixin<T>> mixin, Class< ? > targetClass) throws NoSuchMethodException {
            Constructor< ? >[] constructors = mixin.getConstructors();
            for (Constructor< ? > constructor : constructors) {
                if (constructor.getParameterTypes() != null
                        && constructor.getParameterTypes().length == 1
                        && constructor.getParameterTypes()[0].isAssignableFrom(targetClass)) {
                    return (Constructor<Mixin<T>>) constructor;
                }
            }
            return null;
        }

    }

    Object root;
    String rootPath;

    /**
     * This wirer's root node.
     */
    ConfigNode rootNode;
    /**
     * Must be set before wiring, because compaction happens while arrays and lists are built.
     */
    private boolean compact = false;
    
    Logger log = Logger.getLogger(getClass().getName());

    /**
     * Get the root object of this wirer. 
     * This is initially the first object to be wired.
     * 
     * References are resolved from this object.
     * @return the object
     */
    public Object getRoot() {
        return root;
    }

    /**
     * Return the root path for this wirer. This is a Java path from the first object to be wired.
     * @return the root path
     */
    public String getRootPath() {
        return rootPath;
    }

    /**
     * Instantiate a wirer with default type factories.
     * 
     * Default type factories are:
     * Integer, int, Long, long, String, Boolean, boolean, byte[], char[], BigInteger.
     * 
     */
    public ConfigNodeWirer() {

        // Each built-in factory is a "*" default, so it applies whenever no type name is given.
        // Longs are parsed from the string value, Integers come from getInt.
        addFactory(Integer.class, new Factory() {
            @Override
            public Object newInstance(ConfigNode node) {

                return new Integer(node.getInt());
            }
        });
        addFactory(int.class, new Factory() {
            @Override
            public Object newInstance(ConfigNode node) {
                return new Integer(node.getInt());
            }
        });
        addFactory(Long.class, new Factory() {
            @Override
            public Object newInstance(ConfigNode node) {
                return new Long(node.getString());
            }
        });
        addFactory(long.class, new Factory() {
            @Override
            public Object newInstance(ConfigNode node) {
                return new Long(node.getString());
            }
        });
        addFactory(String.class, new Factory() {
            @Override
            public Object newInstance(ConfigNode node) {
                return node.getString();
            }
        });
        addFactory(Boolean.class, new Factory() {
            @Override
            public Object newInstance(ConfigNode node) {
                return new Boolean(node.getBoolean());
            }
        });
        addFactory(Boolean.TYPE, new Factory() {
            @Override
            public Object newInstance(ConfigNode node) {
                return new Boolean(node.getBoolean());
            }
        });
        addFactory(new byte[] {}.getClass(), new Factory() {
            @Override
            public Object newInstance(ConfigNode node) {
                return node.getByteArray();
            }
        });
        addFactory(new char[] {}.getClass(), new Factory() {
            @Override
            public Object newInstance(ConfigNode node) {
                return node.getString().toCharArray();
            }
        });
        addFactory(BigInteger.class, new Factory() {
            @Override
            public Object newInstance(ConfigNode node) {
                return new BigInteger(node.getString());
            }
        });
    }

    /**
     * Add a single type factory for all named keys.
     * 
     * The name of the type which is discriminated upon is given by the keys type or class.
     * These can be reserved by use of an appropriate setter on the target class.
     * 
     * @param <T> the type of the factory
     * @param interf the interface/class for which the factory produces
     * @param f the factory
     */
    public <T> void addFactory(Class<T> interf, Factory f) {
        // Registered as the "*" default, replacing any default already set for the same type.
        addTypeFactory(interf, "*", f);
    }

    /**
     * Add a type name for a type.
     * 
     * @param <T>
     *            the type of what's being configured, generally an interface or abstract class
     * @param interf
     *            the interface or abstract class being configured
     * @param name
     *            the name of the type
     * @param concrete the
     *            class to instantiate for the name
     * @throws IllegalArgumentException
     *             if the class is not concrete, or interf is not an interface or abstract class
     */
    public <T> void addTypeName(Type interf, String name, Class< ? extends T> concrete) {
        Class interf0;
        // The factory is registered under interf exactly as given, not under its raw type, so
        // lookups must use an equal Type.
        if (!concrete.isInterface() && !Modifier.isAbstract(concrete.getModifiers())) {
            if (interf instanceof Class) { 
                interf0 = (Class)interf;
            }
            else if (interf instanceof ParameterizedType) {
                interf0 = (Class)((ParameterizedType)interf).getRawType();
            }
            else {
                throw new IllegalArgumentException(interf.toString() + " is not a Class or ParametrizedType");
            }
            if (interf0.isInterface() || Modifier.isAbstract(interf0.getModifiers())) {
                Factory f = new SimpleFactory(concrete, this);
                addTypeFactory(interf, name, f);
            }
            else {
                throw new IllegalArgumentException(interf0.getName() + " is not an interface or abstract class");
            }
        }
        else {
            throw new IllegalArgumentException(concrete.getName() + " is not a concrete class");
        }
    }
    

    /**
     * Add a factory for an interface / abstract class.
     * 
     * The name of the type is determined by the keys "type" or "class" if there isn't itself a setter for it.
     * 
     * @param <T>
     *            the type of what's being configured
     * @param interf
     *            the interface (or zero-arg-constructed abstract) class being configured
     * @param name
     *            the type name, or "*" for the default
     * @param f the factory to produce instances of the concrete class
     */
    public <T> void addTypeFactory(Type interf, String name, Factory f) {
        if (!typeFactoryMap.containsKey(interf)) {
            typeFactoryMap.put(interf, new CaseInsensitiveMap<>(new HashMap<String, Factory>()));
        }
        // A later registration under the same name replaces the earlier factory.
        typeFactoryMap.get(interf).put(name, f);
    }

    /**
     * Add a default name for a concrete class.
     * 
     * @param <T>
     *            the type of what's being configured
     * @param interf
     *            the interface or abstract class being configured
     * @param c the concrete class to instantiate
     * @throws IllegalArgumentException
     *             if the class is not concrete, or interf is not an interface or abstract class
     */
    public <T> void addTypeDefault(Type interf, Class< ? extends T> c) {
        addTypeName(interf, "*", c);
    }

    // Mixins...

    /**
     * Add a mixin to the wirer.
     * 
     * The mixin is constructed with the target as its only argument.
     * 
     * @param <T> the target type
     * @param c the class of the target
     * @param mixin the mixin class
     */
    public <T> void addMixin(Class<T> c, Class< ? extends Mixin<? super T>> mixin) {
        // One mixin per target class. Adding another for the same class replaces it.
        mixinFactories.put(c, new ClassMixinFactory<T>((Class<Mixin<T>>)mixin));
    }

    /**
     * Add a mixin factory to the wirer.
     * 
     * @param <T> the target type
     * @param c the class of the target
     * @param factory the factory for the mixin
     */
    public <T> void addMixinFactory(Class<T> c, MixinFactory<? super T> factory) {
        mixinFactories.put(c, factory);
    }

    protected Map<Class, MixinFactory> mixinFactories = new HashMap<Class, MixinFactory>();

    protected <T> MixinFactory< ? > findMixinFactory(Class<T> c) {
        return (MixinFactory< ? >)get(mixinFactories, c);
    }

    protected <T> Mixin<?> newMixin(T target) {
        try {
            @SuppressWarnings("unchecked")
            MixinFactory<? super T> factory = (MixinFactory<? super T>) findMixinFactory(target.getClass());
            if (factory == null) {
                return null;
            }
            Mixin< ? > instance = factory.newInstance(target);
            // Each new mixin gets setWirer and init as soon as it is created.
            init(instance);
            return instance;
        } catch (SecurityException e) {
            return null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Get a value from a map based on a type. If an exact match exists, that's returned, otherwise the superclasses
     * and then the type's interfaces are searched for a match.
     * 
     * The map must contain only classes as keys.
     * 
     * @param map
     *            the map to search
     * @param type
     *            the class to find the nearest value for
     * @return the value nearest to the type (including, optionally, type itself), or null if none is found.
     */

    private Object get(Map<Class, ? extends Object> map, Class< ? > type) {

        for (Class< ? > c = type; c != null; c = c.getSuperclass()) {
            if (map.containsKey(c)) {
                return map.get(c);
            }
        }
        Class[] ifcs = type.getInterfaces();
        for (Class ifc : ifcs) {
            if (map.containsKey(ifc)) {
                return map.get(ifc);
            }
        }
        return null;
    }

    /**
     * Wire o based on the configuration n, relative to the root.
     * 
     * @param o
     *            the object to configure
     * @param n
     *            the configuration
     * @throws ConfigurationException
     * @see #wire(Object, ConfigNode, String)
     */

    public void wire(Object o, ConfigNode n) throws ConfigurationException {
        // Only the first call sets root. Later calls resolve references from that first object.
        if (root == null) {
            root = o;
            rootPath = "";
            rootNode = n;
        }
        // This overload takes the thread's context class loader, while the other entry points read
        // the call stack.
        callingClassLoader = Thread.currentThread().getContextClassLoader(); 
        wire0(o, n, root, rootPath);
    }

    private ClassLoader findCallingClassLoader() {
        Snoop snoop = new Snoop();
        Class[] classes = snoop.getClassContext();
        // Takes a fixed depth in the class stack. Adding or removing a call level between the
        // public entry point and here changes whose class loader is used.
        return classes[3].getClassLoader();
    }

    public ClassLoader getCallingClassLoader() {
        return callingClassLoader;
    }

 
    /**
     * Wire o based on the configuration n, relative to the root.
     * 
     * Wiring is done such that the root is the given o --- refs will be interpreted from it, not
     * any other root. This is for reconfiguring a bean inside the context of an already-wired configuration.
     * 
     * @param o
     *            the object to configure
     * @param n
     *            the configuration
     * @param rootPath
     *            the root path, must be o's path from the parent root.
     * @throws ConfigurationException
     */
    public void wire(Object o, ConfigNode n, String rootPath) throws ConfigurationException {
        callingClassLoader = findCallingClassLoader();
        // rootNode is replaced while the root and rootPath fields stay unchanged. References in
        // this call resolve from o using the given rootPath.
        this.rootNode = n;
        wire0(o, n, o, rootPath);
    }

    /**
     * Behaves exactly as wire(), except that the object itself is not initialised.
     * 
     * @param o
     *            the object to configure
     * @param n
     *            the configuration
     * @param root
     *            the root
     * @param rootPath
     *            the root path, must be o's path from the parent root.
     * @throws ConfigurationException
     */
    public void wireNoInit(Object o, ConfigNode n, Object root, String rootPath) throws ConfigurationException {
        callingClassLoader = findCallingClassLoader();
        wire0NoInit(o, n, root, rootPath);
    }

    private void wire0(Object o, ConfigNode n, Object root, String rootPath) throws ConfigurationException {
        wire0NoInit(o, n, root, rootPath);
        // init runs after every property is set, so an Autowired object sees its full
        // configuration.
        init(o);
    }

    private void wire0NoInit(Object o, ConfigNode n, Object root, String rootPath) throws ConfigurationException {
        if (n == null) {
            return;
        }
        List<ConfigNode> children = n.children();
        for (ConfigNode child : children) {

            Object target = o;
            String property = child.getKey();
            Method setter = null;
            // A fresh mixin is made for every child property, so mixin state is not shared between
            // properties. newMixin also runs init on it.
            Mixin<?> mixin = newMixin(o);

            // A mixin setter takes precedence over a setter of the same name on the object.
            if (mixin != null) {
                setter = util.getSetter(mixin, property);
                if (setter != null) {
                    target = mixin;
                }
            }
            if (setter == null) {
                setter = util.getSetter(o, property);
            }
            Class< ? > parameterClass = null;
            if (setter == null) {
                // Plural form: a child "item" can be set through setItems.
                setter = util.getSetter(o, property + "s");
                // Another mixin is attempted only when the earlier attempt produced none.
                if (setter == null && mixin == null) {
                    mixin = newMixin(o);
                }
                if (setter == null && mixin != null) {
                    setter = util.getSetter(mixin, property + "s");
                    if (setter != null) {
                        target = mixin;
                    }
                }
                if (setter != null) {
                    parameterClass = setter.getParameterTypes()[0];
                }
                if (setter == null) {
                    Method adder = util.getAdder(o, property);
                    if (adder == null && mixin == null) {
                        mixin = newMixin(o);
                    }
                    if (adder == null && mixin != null) {
                        adder = util.getAdder(mixin, property);
                        if (adder != null) {
                            target = mixin;
                        }
                    }
                    if (adder != null) {
                        parameterClass = adder.getParameterTypes()[0];
                        createChildrenAndWireAdder(child, parameterClass, root, rootPath, target, adder);
                        continue;
                    }
                }
                if (setter == null) {
                    Method adder = util.getAdder(o, property);
                    if (adder == null && mixin == null) {
                        mixin = newMixin(o);
                    }
                    if (adder == null && mixin != null) {
                        adder = util.getAdder(mixin, property);
                        if (adder != null) {
                            target = mixin;
                        }
                    }
                    if (adder != null) {
                        parameterClass = adder.getParameterTypes()[0];
                        createChildrenAndWireAdder(child, parameterClass, root, rootPath, target, adder);
                        continue;
                    }
                }
                if (setter == null) {
                    Method adder = getMapAdder(property, o.getClass());
                    if (adder == null && mixin == null) {
                        mixin = newMixin(o);
                    }
                    if (adder == null && mixin != null) {
                        adder = getMapAdder(property, mixin.getClass());
                        if (adder != null) {
                            target = mixin;
                        }
                    }
                    if (adder != null) {
                        // Index 1 is the value parameter of add(key, value).
                        parameterClass = adder.getParameterTypes()[1];
                        if (parameterClass != Map.class) {
                            createChildrenAndWireMapAdder(child, parameterClass, root, rootPath, target, adder);
                            continue;
                        }
                        // For a raw Map value parameter, the generic type is passed on so its type
                        // arguments reach the factory lookup.
                        createChildrenAndWireMapAdder(child, adder.getGenericParameterTypes()[1], root, rootPath, target, adder);
                        continue;
                    }
                }
                // "type" and "class" are never handed to a naked add, because they choose the
                // concrete class when the object is made.
                if (setter == null && !property.equals("type") && !property.equals("class")) {
                    // Matched only by name and arity: the first public void add with two
                    // parameters that getMethods returns.
                    Method adder = getNakedAdder(o.getClass());
                    if (adder == null && mixin == null) {
                        mixin = newMixin(o);
                    }
                    if (adder == null && mixin != null) {
                        adder = getNakedAdder(mixin.getClass());
                        if (adder != null) {
                            target = mixin;
                        }
                    }
                    if (adder != null) {
                        parameterClass = adder.getParameterTypes()[1];
                        createChildrenAndWireNakedAdder(child, parameterClass, root, rootPath, target, adder);
                        continue;
                    }
                }
                // Last resort: a getter, singular or plural, that returns a List gets the children
                // appended in place. A getter of any other type falls through to the error below.
                if (setter == null) {
                    // we can still continue if we find a getter for this
                    Method getter = util.getGetter(o, property);
                    if (getter == null) {
                        getter = util.getGetter(o, property + "s");
                    }
                    if (getter != null) {
                        // We have a getter, invoke it.

                        Object innerTarget = invokeGetter(o, getter);

                        parameterClass = getter.getReturnType();

                        if (List.class.isAssignableFrom(parameterClass)) {
                            Class< ? > componentClass = getGetterComponentClass(getter);
                            if (componentClass == null) {
                                throw newConfigurationExceptionOn("Unable to determine component class for List", child, null);
                            }
                            createChildrenAndWireExistingList(child, componentClass, root, rootPath, (List<Object>) innerTarget);
                            continue;
                        }
                    }
                }
                // "type" and "class" with no matching property were already read by getType when
                // the object was created, so they are skipped here.
                if (setter == null) {
                    if (property.equals("type") || property.equals("class")) {
                        // this is consumed directly upthread, so continue.
                        continue;
                    }
                    // fail regardless. Naturally we could try to dereference this value but there's no guarantee we can
                    // or should
                    throw newConfigurationExceptionOn("There is no property " + property + " on " + o.getClass(), child, null);
                }
            }

            parameterClass = setter.getParameterTypes()[0];
            // Object arrays are wired element by element. Primitive arrays first try a factory
            // registered for the array class itself.
            if (parameterClass.isArray()) {
                if (!parameterClass.getComponentType().isPrimitive()) {
                    Object value = createChildrenAndWire(child, parameterClass, root, rootPath);
                    invokeSetter(target, setter, value);
                } else {
                    Object value = createChildrenAndWirePrimitive(child, parameterClass, root, rootPath);
                    invokeSetter(target, setter, value);
                }
            } else if (List.class.isAssignableFrom(parameterClass)) {
                // Any List subtype takes this route. The element type comes from the setter's
                // generic parameter.
                Class< ? > componentClass = getListComponentClass(child, setter);
                if (componentClass == null) {
                    throw newConfigurationExceptionOn("Unable to determine component class for List", child, null);
                }
                @SuppressWarnings("unchecked")
                Object value = createChildrenAndWireList(child, componentClass, root, rootPath, (Class<List<Object>>)parameterClass);
                invokeSetter(target, setter, value);
            } else if (parameterClass.equals(Map.class)) {
                // Only a parameter declared exactly as Map takes this route. A concrete map type
                // such as HashMap goes through createAttributeAndWire.
                Class< ? > componentClass = getMapComponentClass(child, setter);
                if (componentClass == null) {
                    throw newConfigurationExceptionOn("Unable to determine component class for Map", child, null);
                }
                @SuppressWarnings("unchecked")
                Object value = createChildrenAndWireMap(child, componentClass, root, rootPath, (Class<java.util.Map<Object,Object>>) parameterClass);
                invokeSetter(target, setter, value);
            } else { 
                createAttributeAndWire(target, setter, parameterClass, child, root, rootPath);
            }
        }
    }

    private void createChildrenAndWireNakedAdder(ConfigNode component, Class< ? > componentClass, Object root, String rootPath, Object target, Method adder)
            throws ConfigurationException {

        Object v;
        try {
            v = makeOrDereferenceComponent(componentClass, root, rootPath, component);
            // The child itself is the value, added under its own key.
            adder.invoke(target, component.getKey(), v);
        } catch (IllegalArgumentException e) {
            throw newConfigurationExceptionOn("", component, e);
        } catch (InstantiationException e) {
            throw newConfigurationExceptionOn(componentClass.getName() + "  has no public null argument constructor", component, null);
        } catch (IllegalAccessException e) {
            throw newConfigurationExceptionOn(componentClass.getName() + "  has no public null argument constructor", component, null);
        } catch (InvocationTargetException e) {
            throw newConfigurationExceptionOn("", component, e.getCause());
        }
    }

    private Method getNakedAdder(Class< ? extends Object> c) {
        Method[] methods = c.getMethods();
        try {
            for (Method method : methods) {
                if (method.getReturnType().equals(Void.TYPE) && Modifier.isPublic(method.getModifiers())
                        && method.getParameterTypes().length == 2 && method.getName().equals("add")) {
                    return method;
                }
            }
            return null;
        } catch (SecurityException e) {
            return null;
        }
    }

    private void createChildrenAndWireMapAdder(ConfigNode child, Class< ? > componentClass, Object root, String rootPath, Object target, Method adder)
            throws ConfigurationException {

        Object v;
        try {

            // Every child is passed, numbered or not, in the node's child order, under its own
            // key.
            List<ConfigNode> components = child.children();
            for (ConfigNode component : components) {
                v = makeOrDereferenceComponent(componentClass, root, rootPath, component);
                adder.invoke(target, component.getKey(), v);
            }
        } catch (IllegalArgumentException e) {
            throw newConfigurationExceptionOn("", child, e);
        } catch (InstantiationException e) {
            throw newConfigurationExceptionOn(componentClass.getName() + "  has no public null argument constructor", child, null);
        } catch (IllegalAccessException e) {
            throw newConfigurationExceptionOn(componentClass.getName() + "  has no public null argument constructor", child, null);
        } catch (InvocationTargetException e) {
            throw newConfigurationExceptionOn("", child, e.getCause());
        }
    }

    private void createChildrenAndWireMapAdder(ConfigNode child, Type componentType, Object root, String rootPath, Object target, Method adder)
            throws ConfigurationException {

        Object v;
        try {

            List<ConfigNode> components = child.children();
            for (ConfigNode component : components) {
                v = makeOrDereferenceComponent(componentType, root, rootPath, component);
                adder.invoke(target, component.getKey(), v);
            }
        } catch (IllegalArgumentException e) {
            throw newConfigurationExceptionOn("", child, e);
        } catch (InstantiationException e) {
            throw newConfigurationExceptionOn(componentType.toString() + "  has no public null argument constructor", child, null);
        } catch (IllegalAccessException e) {
            throw newConfigurationExceptionOn(componentType.toString() + "  has no public null argument constructor", child, null);
        } catch (InvocationTargetException e) {
            throw newConfigurationExceptionOn("", child, e.getCause());
        }
    }

    /**
     * Make a component or dereference it if it has the reference marker.
     */
    private Object makeOrDereferenceComponent(Type componentType, Object root, String rootPath, ConfigNode component) throws ConfigurationException,
            InstantiationException, IllegalAccessException {
        // Throws when a reference does not resolve, unlike the Class overload.
        Object referenced = dereference(root, rootPath, component);
        if (referenced != null) {
            return referenced;
        }

        String type = getType(component, componentType);
        Factory f = getFactoryFor(componentType, type);
        Object v = f.newInstance(component);
        // Each created element is initialised at once, before it is handed to its parent.
        init(v);

        return v;
    }
    
    /**
     * Return null if this is a literal, or return the object if it is a reference. 
     * @param root the current root
     * @param rootPath the current root path
     * @param component the current node
     * @return the referenced object, or null
     * @throws ConfigurationException if the object isn't found
     */
    public Object dereference(Object root, String rootPath, ConfigNode component) throws ConfigurationException {
        String s = component.getString();
        if (s!=null && s.trim().startsWith("ref:")) {
            String path = s.substring(4);
            // References are written from the top root. With a non-empty rootPath, that prefix
            // plus its dot is stripped, so the value must begin with rootPath and a dot. Example:
            // rootPath "app.db" and "ref:app.db.pool" resolve "pool" from root.
            if (!rootPath.isEmpty()) {
                path = path.substring(rootPath.length()+1);
            }
            // Resolution reads the objects as they stand now, so only objects already set earlier
            // in the wiring can be found. A path leading to a null property is reported as
            // unresolved.
            Object object = getObject(root, path);
            if (object == null) {
                throw newConfigurationExceptionOn("Reference " + path + " does not resolve. Is it forward?", component, null);
            }
            else {
                return object;
            }
        }
        return null;
    }


    /**
     * Children failing NumberedNodeFilter are dropped and the rest are ordered by
     * NumberedNodeComparator. Lists, arrays and single-value adders all depend on this.
     */
    private static List<ConfigNode> getSortedNodes(List<ConfigNode> nodes) {
        return nodes.stream()
            .filter(NumberedNodeFilter::test)
            .sorted(NumberedNodeComparator::compare)
            .collect(Collectors.toList());
    }


    private void createChildrenAndWireAdder(ConfigNode child, Class< ? > componentClass, Object root, String rootPath, Object target, Method adder)
            throws ConfigurationException {

        Object v;
        try {

            // Only numbered children reach the adder, in numeric order, one call per element.
            // Other children are ignored.
            List<ConfigNode> components = getSortedNodes(child.children());
            for (ConfigNode component : components) {
                v = makeOrDereferenceComponent(componentClass, root, rootPath, component);
                adder.invoke(target, v);
            }
        }
        catch (IllegalArgumentException e) {
            throw newConfigurationExceptionOn("", child, e);
        }
        catch (InstantiationException e) {
            throw newConfigurationExceptionOn(componentClass.getName() + "  has no public null argument constructor", child, null);
        }
        catch (IllegalAccessException e) {
            throw newConfigurationExceptionOn(componentClass.getName() + "  has no public null argument constructor", child, null);
        }
        catch (InvocationTargetException e) {
            throw newConfigurationExceptionOn("", child, e.getCause());
        }
    }

    /**
     * Create the Exception that should be thrown when a ConfigNode-related error occurs.
     * 
     * This adds the full path (relative to the root) of the node to the exception.
     * @param text the reason text, or the child exception's message.
     * @param n the node on which the error occured.
     * @param cause the underlying cause, or null
     * @return a constructed ConfigurationException describing this. 
     */
    public ConfigurationException newConfigurationExceptionOn(String text, ConfigNode n, Throwable cause) {
        StringBuilder message = new StringBuilder();
        // The full key is shortened by rootPath's length, so messages show the key relative to the
        // current root.
        message.append(ConfigNodeUtil.getFullKey(n).substring(rootPath==null?0:rootPath.length()));
        if (n instanceof HasMetadata) {
            String at = " at line ";
            HasMetadata hm = (HasMetadata)n;
            Iterator<ConfigNode> descendants = n.descendants();
            // When the node has no file or line metadata and no value of its own, the first
            // descendant with metadata is used instead, and the wording becomes "at or near line".
            // If no descendant has metadata, the last one visited is used.
            while (descendants.hasNext() && hm.getMeta("file") == null && hm.getMeta("line")==null && n.getString()==null) {
                hm = (HasMetadata)descendants.next();
                // we found the closest relevant value. But the error isn't with this value. So subtly alter the message.
                at = " at or near line ";
            }
            if (hm.getMeta("file") != null) {
                message.append(" in ").append(hm.getMeta("file"));
            }
            if (hm.getMeta("line") != null) {
                message.append(at).append(hm.getMeta("line"));
            }
        }
        message.append(": ").append(text);
        ConfigurationException e = new ConfigurationException(message.toString(),cause);
        // Marks the message as already holding the node path. makeOrDereferenceComponent checks
        // this before wrapping again.
        e.setQualified(true);
        return e;
    }

    private Object createChildrenAndWireMap(ConfigNode child, Class< ? > componentClass, Object root, String rootPath, Class<Map<Object,Object>> c) throws ConfigurationException {
        Map<Object, Object> result = null;
        Object v;
        try {
            int modifiers = c.getModifiers();
            // Concrete map classes are built with their no-arg constructor, and interfaces or
            // abstract types get a HashMap. Keys are the children's keys as strings.
            if (!Modifier.isAbstract(modifiers) && !Modifier.isInterface(modifiers)) {
                result = c.newInstance();
            } else {
                result = new HashMap<Object, Object>();
            }
            List<ConfigNode> components = child.children();
            for (ConfigNode component : components) {
                v = makeOrDereferenceComponent(componentClass, root, rootPath, component);
                result.put(component.getKey(), v);
            }
        } catch (InstantiationException e) {
            throw newConfigurationExceptionOn(componentClass.getName() + "  has no public null argument constructor", child, null);
        }
        catch (IllegalAccessException e) {
            throw newConfigurationExceptionOn(componentClass.getName() + "  has no public null argument constructor", child, null);
        }

        return result;
    }

    private Class< ? > getListComponentClass(ConfigNode list, Method setter) {
        return getComponentClass(setter, 0);
    }

    private Class< ? > getMapComponentClass(ConfigNode map, Method setter) {
        return getComponentClass(setter, 1);
    }

    private Class< ? > getComponentClass(Method setter, int index) {
        Class< ? > componentClass = null;
        Type[] parameterTypes = setter.getGenericParameterTypes();
        // A raw parameter yields null, which callers report as an undeterminable component class.
        if (parameterTypes[0] instanceof ParameterizedType) {
            Type[] arguments = ((ParameterizedType) parameterTypes[0]).getActualTypeArguments();
            // Only a plain class type argument works here. A wildcard or parameterized argument
            // makes the cast throw ClassCastException. Index 0 is the List element, 1 the Map
            // value.
            componentClass = (Class< ? >) arguments[index];
        }
        return componentClass;
    }

    private Class< ? > getGetterComponentClass(Method getter) {
        Class< ? > componentClass = null;
        Type parameterType = getter.getGenericReturnType();
        if (parameterType instanceof ParameterizedType) {
            Type[] returnType = ((ParameterizedType) parameterType).getActualTypeArguments();
            componentClass = (Class< ? >) returnType[0];
        }
        return componentClass;
    }

    private Object createChildrenAndWireList(ConfigNode child, Class< ? > componentClass, Object root, String rootPath,  Class<List<Object>> c) 
    throws ConfigurationException {
        List<Object> rv;
        try {
            rv = makeList(c);
        }
        catch (InstantiationException e) {
            throw newConfigurationExceptionOn("Unable to instantiate " + c, child, e);
        }
        catch (IllegalAccessException e) {
            throw newConfigurationExceptionOn("Unable to instantiate " + c, child, e);
        }
        createChildrenAndWireExistingList(child, componentClass, root, rootPath, rv);
        return rv;
    }
    
    private void createChildrenAndWireExistingList(ConfigNode child, Class< ? > componentClass, Object root, String rootPath, List<Object> existingList) throws ConfigurationException {
        Object v;
        try {
            // Elements are first placed at their numbered key, so gaps become nulls before
            // compaction or appending.
            Vector<Object> result = new Vector<Object>();
            List<ConfigNode> components = getSortedNodes(child.children());
            for (ConfigNode component : components) {
                v = makeOrDereferenceComponent(componentClass, root, rootPath, component);
                setAt(result, v, component);
            }
            // The key is made relative to rootPath so it matches the route getObject builds when
            // resolving references. Example: full key "app.servers" with rootPath "app" gives
            // "servers".
            String fullKey = ConfigNodeUtil.getFullKey(child);
            String relativeKey;
            if (rootPath.length()>0) {
                relativeKey = fullKey.substring(rootPath.length()+1);
            } else {
                relativeKey = fullKey;
            }
            if (compact) {
                compactList(existingList, result,relativeKey);
            } else {
                // Elements are appended, and entries already in the list are kept.
                existingList.addAll(result);
            }
        } catch (InstantiationException e) {
            throw newConfigurationExceptionOn(componentClass.getName() + "  has no public null argument constructor", child, null);
        }
        catch (IllegalAccessException e) {
            throw newConfigurationExceptionOn(componentClass.getName() + "  has no public null argument constructor", child, null);
        }
    }
    


    /**
     * When compacting, this map contains a map from the path of an array or list to the original indexes of the elements kept.
     */

    Map<String, List<Integer>> indexMap = new HashMap<String, List<Integer>>();

    /**
     * Drops null elements, whether gaps or null values, and records the original index of each
     * kept element under the relative path. Example: [x, null, y] adds x and y and stores [0, 2].
     */
    private void compactList(List<Object> listToFill, Vector<Object> result, String path) throws InstantiationException, IllegalAccessException {
        int i = -1;
        ArrayList<Integer> indexes = new ArrayList<Integer>(result.size());
        indexMap.put(path, indexes);
        for (Object o : result) {
            i++;
            
            if (o == null)
                continue;
            listToFill .add(o);
            indexes.add(i);
        }
    }

    @SuppressWarnings("unchecked")
    private List<Object> makeList(Class<List<Object>> c) throws InstantiationException, IllegalAccessException {
        List<Object> rv;
        int modifiers = c.getModifiers();
        if (!Modifier.isAbstract(modifiers) && !Modifier.isInterface(modifiers)) {
            rv = c.newInstance();
        }
        else {
            // Interfaces and abstract list types get a LinkedList.
            rv = new LinkedList<Object>();
        }
        return rv;
    }
    
    /**
     * Produce any object of a class, using the type information from the 
     * given node and resolving references from the root.
     * @param componentClass the class to produce
     * @param n the configuration of the object
     * @return the new or referenced object
     * @throws ConfigurationException
     */
    public Object makeInstance(Class< ? > componentClass, ConfigNode n) throws ConfigurationException {
        try {
            return makeOrDereferenceComponent(componentClass, root, rootPath, n);
        } catch (InstantiationException e) {
            throw newConfigurationExceptionOn("Unable to instantiate " + componentClass, n, null);
        } catch (IllegalAccessException e) {
            throw newConfigurationExceptionOn("Unable to instantiate " + componentClass, n, null);
        }
    }
    
    private Object makeOrDereferenceComponent(Class< ? > componentClass, Object root, String rootPath, ConfigNode component) throws ConfigurationException,
            InstantiationException, IllegalAccessException {
        try { 
            String s = component.getString();
            // Unlike the Type overload, an unresolved reference returns null here instead of
            // throwing, so the setter can receive null.
            if (s!=null && s.trim().startsWith("ref:")) {
                String path = s.substring(4);
                if (!rootPath.isEmpty()) {
                    path = path.substring(rootPath.length()+1);
                }
                return getObject(root, path);
            }
            
            String type = getType(component, componentClass);
            
            Factory f = getFactoryFor(componentClass, type);
            
            Object v = f.newInstance(component);
            
            init(v);
            return v;
        }
        catch (ConfigurationException e) {
            
            // An exception that already carries the node path passes through unchanged, so nested
            // failures are not prefixed a second time.
            if (!e.isQualified()) {
                throw newConfigurationExceptionOn(e.getMessage(), component, e);
            }
            throw e;
        }
    }

    private String getType(ConfigNode component, Type componentType) {
        String type = null;

        Class< ? > componentClass = null;
        // Type variables and wildcards carry no class, so no type name is read for them.
        if (componentType instanceof Class< ? > ) {
            componentClass = (Class< ? >) componentType;
        } else if (componentType instanceof ParameterizedType) {
            componentClass = (Class< ? >) ((ParameterizedType) componentType).getRawType();
        } else
            return null;
        
        // "class" is checked after "type", so "class" wins when both are given. Each is read as a
        // type name only when the lookup finds no setter of that name on the component class.
        if (component.get("type") != null && util.getXer("type", "set", componentClass, true, 1) == null) {
            type = component.get("type").getString();
        }
        if (component.get("class") != null && util.getXer("class", "set", componentClass, true, 1) == null) {
            type = component.get("class").getString();
        }
        return type;
    }

    private String getType(ConfigNode component, Class< ? > componentClass) {
        String type = null;
        if (component.get("type") != null && util.getXer("type", "set", componentClass, true, 1) == null) {
            type = component.get("type").getString();
        }
        if (component.get("class") != null && util.getXer("class", "set", componentClass, true, 1) == null) {
            type = component.get("class").getString();
        }
        return type;
    }



    /**
     * The array is created with the declared component type, so the setter accepts its runtime
     * type.
     */
    private <T> T[] createChildrenAndWire(ConfigNode child, Class<T> parameterClass, Object root, String rootPath) throws ConfigurationException {

        try {
            Vector<T> result = new Vector<T>();
            Class< ? > componentType = parameterClass.getComponentType();

            T v;
            List<ConfigNode> components = getSortedNodes(child.children());
            for (ConfigNode component : components) {
                v = (T) makeOrDereferenceComponent(componentType, root, rootPath, component);
                setAt(result, v, component);
            }
            String fullKey = ConfigNodeUtil.getFullKey(child);
            String relativeKey;
            if (rootPath.length()>0) {
                relativeKey = fullKey.substring(rootPath.length()+1);
            } else {
                relativeKey = fullKey;
            }
            if (compact) {
                return compactArray(result,componentType, relativeKey);
            } else {
                // Without compaction, gaps stay as null elements. Keys 0 and 2 give a length-3
                // array with null in the middle.
                return result.toArray((T[]) Array.newInstance(componentType, result.size()));
            }
        } catch (InstantiationException e) {
            throw newConfigurationExceptionOn(parameterClass.getName() + "  has no public null argument constructor", child, null);
        }
        catch (IllegalAccessException e) {
            throw newConfigurationExceptionOn(parameterClass.getName() + "  has no public null argument constructor", child, null);
        }
    }
    

    
    private Object createChildrenAndWirePrimitive(ConfigNode child, Class< ? > parameterClass, Object root, String rootPath) throws ConfigurationException {
        try {
            // byte[] and char[] have factories from the constructor, so such a value is built from
            // the node's own value, not from numbered children. Other primitive arrays have none.
            Factory f = typeFactoryMap.containsKey(parameterClass) ? getFactoryFor(parameterClass, getType(child, parameterClass)) : null;
            if (f != null) {
                return f.newInstance(child);
            }
            Vector<Object> result = new Vector<Object>();
            Class< ? > componentType = parameterClass.getComponentType();
            Object v;
            List<ConfigNode> components = getSortedNodes(child.children());
            for (ConfigNode component : components) {
                v = makeOrDereferenceComponent(componentType, root, rootPath, component);
                setAt(result, v, component);
            }
            String fullKey = ConfigNodeUtil.getFullKey(child);
            String relativeKey;
            if (rootPath.length()>0) {
                relativeKey = fullKey.substring(rootPath.length()+1);
            } else {
                relativeKey = fullKey;
            }
            Object[] values;
            if (compact) {
                values = compactArray(result, Object.class, relativeKey);
            } else {
                values = result.toArray();
            }
            // The elements are unboxed into an array of the primitive type; a gap stays 0.
            Object array = Array.newInstance(componentType, values.length);
            for (int i = 0; i < values.length; i++) {
                if (values[i] != null) {
                    Array.set(array, i, values[i]);
                }
            }
            return array;
        }
        catch (InstantiationException e) {
            throw newConfigurationExceptionOn(parameterClass.getName() + "  has no public null argument constructor", child, null);
        }
        catch (IllegalAccessException e) {
            throw newConfigurationExceptionOn(parameterClass.getName() + "  has no public null argument constructor", child, null);
        }

    }

    /*
     * Given an initialised vector that may contain nulls, compact the array and set up the indexMap map.
     */
    private <T> T[] compactArray(Vector<T> result, Class< ? > componentType, String path) {
        ArrayList<T> rv = new ArrayList<T>(result.size());
        ArrayList<Integer> indexes = new ArrayList<Integer>(result.size());
        indexMap.put(path, indexes);
        int i = -1;
        for (T o : result) {
            i++;
            
            if (o == null)
                continue;
            rv.add(o);
            indexes.add(i);
        }
        return rv.toArray((T[]) Array.newInstance(componentType, rv.size()));
    }
    
    /**
     * The child key must parse as an int. A repeated key overwrites the earlier value. Example:
     * key "3" on an empty vector grows it to size 4, with slots 0 to 2 left null.
     */
    private <T> int setAt(Vector<T> result, T v, ConfigNode component) {
        int index = Integer.parseInt(component.getKey());
        if (index >= result.size()) {
            result.setSize(index + 1);
        }
        result.set(index, v);
        return index;
    }
    
    private void createAttributeAndWire(Object o, Method setter, Class< ? > parameterClass, ConfigNode child, Object root, String rootPath)
            throws ConfigurationException {
        try {
            // Scalars and single objects, references included, use the same factory lookup as
            // collection elements.
            Object value = makeOrDereferenceComponent(parameterClass, root, rootPath, child);
            invokeSetter(o, setter, value);
        }
        catch (InstantiationException e) {
            throw new RuntimeException(e);
        }
        catch (IllegalAccessException e) {
            throw newConfigurationExceptionOn("", child, e);
        }
    }

    /**
     * Find a factory for the parameter of this type. If no direct factory exists, a SimpleFactory is created.
     * @param parameterType the class of the parameter
     * @param type the name of the type, or null to instantiate parameterType.
     * @return a Factory suitable for producing instances of the type
     * @throws ConfigurationException if the object cannot be instantiated based on the name/parameterType arguments.
     */

    public Factory getFactoryFor(Type parameterType, String type) throws ConfigurationException {
        Class< ? > interf0;
        if (parameterType instanceof Class< ? > ) {
            interf0 = (Class< ? >) parameterType;
        }
        else if (parameterType instanceof ParameterizedType) {
            interf0 = (Class< ? >) ((ParameterizedType) parameterType).getRawType();
        }
        else {
            throw new ConfigurationException(parameterType + " not supported Type type");
        }
        // Factories are looked up by the exact Type used at registration. A ParameterizedType
        // registration is found only for an equal ParameterizedType, and a registration on a
        // supertype is not inherited.
        Map<String, Factory> typeMap = typeFactoryMap.get(parameterType);
        try {
            // With no name map, a given type name is loaded as a class and must be a subtype of
            // the declared type.
            if (typeMap == null) {
                // if no name map exists for this type
                if (type == null && (interf0.isInterface() || Modifier.isAbstract(interf0.getModifiers()))) {
                    // if there is no calling name, and it is an interface or abstract class, fail.
                    throw new ConfigurationException(interf0.getName() + " is abstract, and no concretization specified");
                }
                // load the calling name's class
                Class< ? > c = (type != null) ? Class.forName(type, true, callingClassLoader) : interf0;
                // but only if it's a concretization
                if (!interf0.isAssignableFrom(c)) {
                    throw new ConfigurationException(c + " is not a concretization of " + interf0);
                }
                // When the named class has its own registrations, its default factory is used
                // through a lookup with no name.
                if (typeFactoryMap.containsKey(c)) {
                    return getFactoryFor(c, null);
                }
                return new SimpleFactory(c, this);
            }

            // typeMap not null

            if (type == null && typeMap.containsKey("*")) {
                // if no name and there's a default, return that.
                return typeMap.get("*");
            }

            // A declared abstract or interface type with no type name and no "*" default cannot be
            // instantiated.
            if (type == null && (interf0.isInterface() || Modifier.isAbstract(interf0.getModifiers()))) {
                throw new ConfigurationException(interf0.getName() + " is abstract, and no concretization specified");
            }

            if (typeMap.containsKey(type)) {
                // the name in the map, return the mapped factory
                return typeMap.get(type);
            }

            // A "*" factory that is a ClassParametrizedFactory takes any unregistered name before
            // class loading is attempted.
            if (typeMap.containsKey("*") && typeMap.get("*") instanceof ClassParametrizedFactory) {
                // there is a class-based default factory, return that for any class.
                return typeMap.get("*");
            }

            Class< ? > c = null;
            try {
                // Class.forName with initialize true runs the named class's static initializers,
                // loading through the class loader captured by the last wire call.
                c = (type != null ? Class.forName(type, true, callingClassLoader) : interf0);
            }
            catch (ClassNotFoundException e) {
                // An unknown class name falls back to the "*" default when there is one.
                if (typeMap.containsKey("*")) { // if there's a default in the map...
                    return typeMap.get("*"); // return it.
                }
                throw e; // we can't find the class AND there's no default.
            }

            if (!interf0.isAssignableFrom(c)) {
                // make sure that the factory makes an instance of the argument
                throw new ConfigurationException(c + " is not a concretization of " + interf0);
            }
            // return the factory.
            return new SimpleFactory(c, this);
        }
        catch (ClassNotFoundException e) {
            // rethrow an exception if we can't even find a class with the name
            throw new ConfigurationException(type + " not defined as a type of " + interf0.getName());
        }
    }

    Map<Type, Map<String, Factory>> typeFactoryMap = new HashMap<Type, Map<String, Factory>>();
    /**
     * Set on every public wire call and used by Class.forName for type names.
     */
    private ClassLoader callingClassLoader;
    private BeanUtil2 util = new BeanUtil2();

    public void init(Object o) throws ConfigurationException {
        if (o == null) {
            return;
        }
        try {
            try {
                // setWirer must be public and take exactly ConfigNodeWirer. It is called before
                // init, so initialisation can use the wirer.
                Method setWirer = o.getClass().getMethod("setWirer", ConfigNodeWirer.class);
                setWirer.setAccessible(true);
                setWirer.invoke(o, this);
            }
            catch (NoSuchMethodException e) {
            }
            // A SecurityException or IllegalAccessException ends here with no error, leaving the
            // object uninitialised.
            doInit(o);
        }
        catch (java.lang.SecurityException e) {

        }
        catch (IllegalArgumentException e) {
            throw new RuntimeException(e);
        }
        catch (IllegalAccessException e) {

        }
        catch (InvocationTargetException e) {
            throw new ConfigurationException(e.getCause());
        }
    }

    private boolean doInit(Object o) throws ConfigurationException {
        boolean hasInited = false;
        // The problem with this is whose post we honour --- this one or the delegatees
        hasInited |= doInit0(o);
        // A mixin is initialised only when the object itself is not Autowired. It is a new
        // instance, separate from the ones used for setting properties.
        if (hasInited) {
            return true;
        }
        // delegatees denoted by use of addMixin methods.
        // They aren't init'd unless our object is not init'd.
        // There can be only one. Subclass to get more.
        @SuppressWarnings("unchecked")
        Mixin< ? > mixin = newMixin(o);
        if (mixin != null) {
            hasInited |= doInit0(mixin);
        }
        return hasInited;
    }

    private boolean doInit0(Object o) throws ConfigurationException {
        // Any exception from init is wrapped in a ConfigurationException.
        if (o instanceof Autowired) {
            try {
                ((Autowired) o).init();
                return true;
            }
            catch (Exception e) {
               throw new ConfigurationException(e);
            }
        }
        return false;
    }

    private void invokeSetter(Object o, Method setter, Object value) throws ConfigurationException {
        try {
            setter.invoke(o, value);
        }
        catch (IllegalArgumentException e) {
            throw new ConfigurationException("Illegal argument to " + setter + " ,value=" + value, e);
        }
        catch (IllegalAccessException e) {
            throw new RuntimeException(o.getClass().getName() + "." + setter.getName(), e);
        }
        catch (InvocationTargetException e) {
            // The target exception is unwrapped, so the setter's own failure becomes the cause.
            throw new ConfigurationException(e.getCause());
        }
    }
    
    private Object invokeGetter(Object o, Method getter) throws ConfigurationException {
        try {
            return getter.invoke(o);
        }
        catch (IllegalArgumentException e) {
            throw new ConfigurationException("Illegal argument to " + getter, e);
        }
        catch (IllegalAccessException e) {
            throw new RuntimeException(o.getClass().getName() + "." + getter.getName(), e);
        }
        catch (InvocationTargetException e) {
            // Here the InvocationTargetException itself becomes the cause, unlike in invokeSetter.
            throw new ConfigurationException(e);
        }
    }


    /**
     * Navigate an object from the root using a Java path.
     * @param o the object to start from
     * @param path the dot-separated path
     * @return the object found, or null
     */
    private Object getObject(Object o, String path) {

        return getObject(o, path, "");
    }

    /**
     * route is the path to this point, relative to root.
     * 
     * @param o the object to start from
     * @param path the remaining dot-separated path
     * @param route the path travelled so far
     * @return the object found, or null
     */
    private Object getObject(Object o, String path, String route) {
        // Splits off only the first segment and resolves the rest from the child, so route grows
        // by one segment per level. Example: "servers.2.host" looks up "servers" with route "",
        // then "2" with route "servers", then "host" with route "servers.2".
        String[] parts = path.split("\\.", 2);
        Object child = getObject0(o, parts[0], route);
        if (parts.length == 1) {
            return child;
        } else if (child == null) {
            return null;
        }
        
        // The route has to be built the same way as the relative keys stored in indexMap, or
        // mapIndex misses the entry and uses the raw index.
        if (route != "") {
            route +=".";
        }
        route += parts[0];
        
        return getObject(child, parts[1], route);
    }

    /**
     * Translates an original numbered key into a position in a compacted list or array recorded
     * under route. Example: with indexes [0, 2] stored for "servers", index 2 maps to 1. Index 1
     * was a gap and yields -1, which makes the following array or list access throw. Routes with
     * no entry return the index unchanged.
     */
    int mapIndex(String route, int index) {
        if (indexMap.containsKey(route)) {
            return indexMap.get(route).indexOf(index);
        }
        return index;

    }

    private Object getObject0(Object o, String property, String route) {

        try {
            if (o.getClass().isArray()) {
                // Arrays are cast to Object[], so a reference can index only into object arrays.
                // The index from the path goes through mapIndex first, so after compaction it
                // names the original numbered key, not the compacted position.
                return ((Object[]) o)[mapIndex(route, Integer.parseInt(property))];
            } else if (o instanceof List) {
                return ((List< ? >) o).get(mapIndex(route, Integer.parseInt(property)));
            } else if (o instanceof Map) {
                return ((Map< ? , ? >) o).get(property);
            } else {

                // Only "get" getters, with the first letter upper-cased, are tried. An empty path
                // segment makes substring throw.
                Method getter = o.getClass().getMethod("get" + property.substring(0, 1).toUpperCase() + property.substring(1), (Class< ? >[]) null);

                return getter.invoke(o, (Object[]) null);
            }
        } catch (SecurityException e) {
            // Missing and failing getters give null, which dereference reports as a reference that
            // does not resolve.
            return null;
        } catch (NoSuchMethodException e) {
            return null;
        } catch (IllegalArgumentException e) {
            // NumberFormatException is an IllegalArgumentException, so a non-numeric segment into
            // an array or list lands here and is raised, not reported as an unresolved reference.
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            return null;
        } catch (InvocationTargetException e) {
            return null;
        }
    }

    private Method getMapAdder(String key, Class< ? > class1) {
        if (isCaseInSensitive()) {
            key = key.toLowerCase();
        }
        String methodName;
        // A one-letter key "x" gives addX.
        if (key.length() == 1) {
            methodName = "add" + key.toUpperCase();
        } else {
            methodName = "add" + key.substring(0, 1).toUpperCase() + key.substring(1);
        }
        Method[] methods = class1.getMethods();
        for (Method m : methods) {
            // Only public void methods with two parameters count as map adders.
            if (m.getReturnType().equals(Void.TYPE) && Modifier.isPublic(m.getModifiers()) && m.getParameterTypes().length == 2) {
                String name;
                if (isCaseInSensitive()) {
                    // In case-insensitive mode, both names are normalised to "add" plus an
                    // upper-case first letter and a lower-case rest. Example: child "hostName" and
                    // method addHOSTNAME both become addHostname.
                    if (m.getName().length() > 3) {
                        name = "add"
                                + m.getName().substring(3, 4).toUpperCase()
                                + m.getName().substring(4).toLowerCase();
                    } else {
                        name = "add" + m.getName().substring(3).toUpperCase();
                    }
                } else {
                    name = m.getName();
                }
                if (name.equals(methodName)) {

                    return m;
                }
            }
        }
        return null;
    }

    public boolean isCaseInSensitive() {
        return util.isCaseInSensitive();
    }

    public void setCaseInSensitive(boolean caseInSensitive) {
        util.setCaseInSensitive(caseInSensitive);
    }
    /**
     * When compact, gaps in numbered lists and arrays are removed and the original indexes
     * are recorded in indexMap, so that references by index still resolve.
     */
    public boolean isCompact() {
        return compact;
    }

    public void setCompact(boolean allowIndexResolution) {
        this.compact = allowIndexResolution;
    }
}
