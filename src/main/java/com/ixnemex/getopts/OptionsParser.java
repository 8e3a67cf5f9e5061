/*
 * Maps command-line arguments onto the public methods of a target object by reflection. parse
 * walks the arguments through a pushback iterator and handles three kinds: long options (--name or
 * --name=value), short options (-x or -xvalue), and plain arguments, which go to addArgument. Each
 * option name is resolved in this order: setName with one parameter, setName with none, then
 * noName as setName(false), then doName or a method with the option's own name. Values are
 * converted by a Factory chosen by parameter type. Results go to the optional ResultHandler and
 * method failures to the optional ExceptionHandler. After the last argument, an Autowired target
 * gets init.
 */
package com.ixnemex.getopts;

import com.ixnemex.config.wiring.Autowired;
import com.ixnemex.util.types.BeanUtil;
import com.ixnemex.util.types.ByteArray;
import com.ixnemex.util.types.PushbackIterator;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class OptionsParser {

    /**
     * Its public methods define the accepted options, and every lookup reflects over its class
     * again.
     */
    Object target;

    String longOption = "--";
    String shortOption = "-";
    /**
     * Checked only when deciding that the next argument is not a value; parse never treats it as
     * an option prefix itself.
     */
    String invertedShortOption = "+";
    /**
     * Lets --noverbose call setVerbose(false), but only when no method matches the full name.
     */
    String invertedLongOption = "no";
    /**
     * When true, -abc calls setA(true), setB(true) and setC(true). When false, -abc is option a
     * with the value bc.
     */
    boolean shortOptionsCombine = false;
    boolean caseInsensitive = false;
    /**
     * Reset for each argument. It is true when the value came from --name=value or is a plain
     * argument, so invokeWithArgument accepts it even when it starts with a dash.
     */
    private boolean valueAttached;

    /**
     * Keyed by the exact parameter class. A type without an entry is passed the raw string.
     */
    Map<Class<?>, Factory> factories = new HashMap<Class<?>, Factory>();

    private ResultHandler resultHandler;

    private ExceptionHandler exceptionHandler;

    public OptionsParser(Object target) {
        this.target = target;
        factories.put(Integer.class,new Factory() {

            @Override
            public Object newInstance(String s) {
                // Only a lowercase 0x prefix means hex: "0x1F" gives 31, while "0X1F" throws
                // NumberFormatException.
                if (s.startsWith("0x")) {
                    return Integer.parseInt(s.substring(2), 16);
                } else {
                    return Integer.parseInt(s);
                }
            }
        });
        factories.put(int.class, new Factory() {

            @Override
            public Object newInstance(String s) {
                if (s.startsWith("0x")) {
                    return Integer.parseInt(s.substring(2), 16);
                } else {
                    return Integer.parseInt(s);
                }
            }
        });
        factories.put(Double.class, new Factory() {

            @Override
            public Object newInstance(String s) throws IllegalArgumentException {
                return Double.parseDouble(s);
            }
        });
        factories.put(double.class, new Factory() {

            @Override
            public Object newInstance(String s) throws IllegalArgumentException {
                return Double.parseDouble(s);
            }
        });
        factories.put(String.class, new Factory() {

            @Override
            public Object newInstance(String s) {
                return s;
            }
        });
        factories.put(Boolean.class, new Factory() {

            @Override
            public Object newInstance(String s) {
                // The text "true" in any case gives true; every other text gives false.
                return new Boolean(s);
            }
        });
        factories.put(boolean.class, new Factory() {

            @Override
            public Object newInstance(String s) {
                return new Boolean(s);
            }
        });
        factories.put(new byte[0].getClass(), new Factory() {

            @Override
            public Object newInstance(String s) {
                return ByteArray.hex2bin(s);
            }
        });
        factories.put(new char[0].getClass(), new CharArrayFactory());
    }

    /**
     * Adds or replaces the converter for a type. Lookups match the exact class, so a subclass
     * needs its own entry.
     */
    public void addFactory(Class<?> c, Factory f) {
        factories.put(c, f);
    }

    public void parse(String[] args) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        // Pushback lets a value split off an argument, or a rejected value, be read again as the
        // next item.
        PushbackIterator<String> it = new PushbackIterator<String>(Arrays.asList(args).iterator());
        String option = null;
        while (it.hasNext()) {
            String arg = it.next();
            valueAttached = false;
            if (arg.startsWith(longOption)) {
                option = arg.substring(longOption.length());
                if (option.indexOf('=') > -1) {
                    // Only the first '=' splits, so --define=a=b gives option define and value
                    // a=b. The value is pushed back for invokeWithArgument to read.
                    String argument = option.split("=", 2)[1];
                    it.pushback(argument);
                    valueAttached = true;
                    option = option.split("=", 2)[0];
                }
            } else {
                // A lone "-" fails this test and is handled as a plain argument.
                if (arg.startsWith(shortOption) && !arg.equals(shortOption)) {
                    if (shortOptionsCombine) {
                        String options = arg.substring(1);
                        for (int i = 0; i < options.length(); i++) {
                            Method setter = getSetter(options.substring(i, i + 1), 1);
                            if (setter == null) {
                                throw new IllegalArgumentException("No option " + options.substring(i, i + 1));
                            }
                            invoke(setter, true);
                        }
                        continue;
                    } else {
                        // valueAttached stays false for -xvalue. An attached value that starts
                        // with a dash or '+', as in -x-5, is therefore rejected and read as an
                        // option on the next pass.
                        option = arg.substring(1, 2);
                        if (arg.length() > 2) {
                            it.pushback(arg.substring(2));
                        }
                    }
                } else {
                    // Plain arguments, including ones that start with '+', are marked attached so
                    // addArgument always accepts them. Without an addArgument method they are
                    // skipped silently.
                    if (getAddArgument() != null) {
                        Method addArgument = getAddArgument();
                        it.pushback(arg);
                        valueAttached = true;
                        invokeWithArgument(it, addArgument);
                    }
                    continue;
                }
            }
            // The order matters. A one-parameter setter wins over a no-parameter one, and the "no"
            // prefix is tried only when neither exists, so --noise matches setNoise before setIse.
            if (getSetter(option, 1) != null) {
                Method setter = getSetter(option, 1);
                invokeWithArgument(it, setter);
                continue;
            } else {
                if (getSetter(option, 0) != null) {
                    Method setter = getSetter(option, 0);
                    invoke(setter, null);
                    continue;
                } else {
                    if (option.startsWith(invertedLongOption) && getSetter(option.substring(invertedLongOption.length()), 1) != null) {
                        Method setter = getSetter(option.substring(invertedLongOption.length()), 1);
                        invoke(setter, false);
                        continue;
                    } else {
                        if (getDoer(option) != null) {
                            Method doer = getDoer(option);
                            invokeDo(doer);
                            continue;
                        } else {
                            throw new IllegalArgumentException("No option " + option);
                        }
                    }
                }
            }
        }
        // Runs once after every argument has been consumed, and is not reached if an option threw.
        doPostConstruct(target);
    }

    /**
     * Any exception from init, checked or unchecked, is rethrown wrapped as
     * IllegalArgumentException.
     */
    private boolean doPostConstruct(Object o) throws IllegalArgumentException {
        if (o instanceof Autowired) {
            try {
                Autowired a = (Autowired) o;
                a.init();
                return true;
            } catch (Exception x) {
                throw new IllegalArgumentException(x);
            }
        }
        return false;
    }


    /**
     * Only primitive boolean counts. A setter taking Boolean that is given no value is called with
     * null, not true.
     */
    private boolean takesBoolean(Method setter) {
        if (setter.getParameterTypes().length != 1) {
            return false;
        }
        return setter.getParameterTypes()[0].equals(boolean.class);
    }

    /**
     * Reads the next argument as the setter's value unless it is a separate argument that looks
     * like an option, or a word other than true or false after a boolean flag. Because of
     * that, a value such as "-5" cannot be passed this way.
     */
    private void invokeWithArgument(PushbackIterator<String> it, Method setter) throws IllegalAccessException, InvocationTargetException {
        try {
            Class<?> type = setter.getParameterTypes()[0];
            String next = null;
            if (it.hasNext()) {
                next = it.next();
                // An argument that looks like an option is rejected only when the value was not
                // attached, so --offset=-5 passes "-5".
                if (!valueAttached && (next.startsWith(longOption) ||
                        next.startsWith(shortOption) ||
                        next.startsWith(invertedShortOption) ||
                        takesBoolean(setter) && !next.equalsIgnoreCase("true") && !next.equalsIgnoreCase("false"))) {
                    it.pushback(next);
                    next = null;
                }
            }
            Object parameter;
            // A conversion failure such as NumberFormatException is not caught here and leaves
            // parse.
            if (next != null && factories.containsKey(type)) {
                parameter = factories.get(type).newInstance(next);
            } else {
                parameter = next;
            }
            // A boolean flag with no value becomes true. For example, "--verbose --x" calls
            // setVerbose(true) and leaves --x to be read next.
            if (parameter == null && takesBoolean(setter)) {
                invoke(setter, true);
            } else {
                invoke(setter, parameter);
            }
        } catch (InvocationTargetException e) {
            // Reached only when no ExceptionHandler is set, because invoke hands the exception to
            // the handler first. A NullPointerException in the setter is read as a missing value,
            // so setPort gives "port expects an argument".
            if (e.getCause() instanceof NullPointerException) {
                throw new IllegalArgumentException(BeanUtil.decapitalize(setter.getName().substring(3)) + " expects an argument");
            }
            throw e;
        }
    }

    /**
     * A method without parameters is called with no arguments. Any other gets the parameter, even
     * null, so a setter given no value runs and can report it.
     */
    private void invoke(Method setter, Object parameter) throws IllegalAccessException, InvocationTargetException {
        try {
            Object[] p;
            if (setter.getParameterCount() == 0)
                p = new Object[0];
            else
                p = new Object[]{parameter};
            // Method.invoke returns null for void methods, so the result handler is still called,
            // with a null result.
            Object result = setter.invoke(target, p);
            try {
                if (resultHandler != null)
                    resultHandler.handle(BeanUtil.getProperty(setter), result);
            } catch (HandlingException e) {
                // A handler failure is printed to standard error and parsing goes on.
                System.err.println(e);
            }
        } catch (InvocationTargetException e) {
            // With an ExceptionHandler set, the failure is reported and parsing goes on with the
            // next argument.
            if (exceptionHandler == null)
                throw e;
            else
                exceptionHandler.handle(e);
        }
    }

    /**
     * Handles results and exceptions the same way invoke does, for an action method with no
     * arguments.
     */
    private void invokeDo(Method doer) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        try {
            Object result = doer.invoke(target);
            try {
                if (resultHandler != null)
                    resultHandler.handle(BeanUtil.getProperty(doer), result);
            } catch (HandlingException e) {
                System.err.println(e);
            }
        } catch (InvocationTargetException e) {
            if (exceptionHandler == null)
                throw e;
            else
                exceptionHandler.handle(e);
        }
    }

    /**
     * getMethods lists public methods, inherited ones included. When overloads share a name and
     * parameter count, the first one in getMethods' unspecified order wins. In case-insensitive
     * mode --VERBOSE finds setVerbose.
     */
    private Method getSetter(String option, int numberOfArguments) {
        Method[] methods = target.getClass().getMethods();
        for (Method method : methods) {
            if (Modifier.isPublic(method.getModifiers()) &&
                    method.getParameterTypes().length == numberOfArguments) {
                if (caseInsensitive) {
                    if (method.getName().equalsIgnoreCase(camelCase("set", option))) {
                        return method;
                    }
                } else {
                    if (method.getName().equals(camelCase("set", option))) {
                        return method;
                    }
                }
            }
        }
        return null;
    }

    /**
     * An option matches doName or a method named exactly like the option, so --help reaches
     * doHelp() or help().
     */
    private Method getDoer(String option) {
        Method[] methods = target.getClass().getMethods();
        for (Method method : methods) {
            if (Modifier.isPublic(method.getModifiers()) &&
                    method.getParameterTypes().length == 0) {
                if (caseInsensitive) {
                    if (method.getName().equalsIgnoreCase(camelCase("do", option))) {
                        return method;
                    }
                    if (method.getName().equalsIgnoreCase(option)) {
                        return method;
                    }
                } else {
                    if (method.getName().equals(camelCase("do", option))) {
                        return method;
                    }
                    if (method.getName().equals(option)) {
                        return method;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The name is compared case-sensitively whatever caseInsensitive says.
     */
    private Method getAddArgument() {
        Method[] methods = target.getClass().getMethods();
        for (Method method : methods) {
            if (Modifier.isPublic(method.getModifiers()) &&
                    method.getParameterTypes().length == 1) {
                if (method.getName().equals("addArgument")) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * Upper-cases only the first letter: ("set", "dryRun") gives setDryRun. An empty name gives
     * the bare prefix.
     */
    private static String camelCase(String prefix, String name) {
        if (name.length() == 0) {
            return prefix;
        }
        if (name.length() == 1) {
            return prefix + name.toUpperCase();
        }
        return prefix + name.substring(0, 1).toUpperCase() + name.substring(1);
    }

    public void setShortOptionsCombine(boolean shortOptionsCombine) {
        this.shortOptionsCombine = shortOptionsCombine;
    }

    public void setCaseInsensitive(boolean caseInsensitive) {
        this.caseInsensitive = caseInsensitive;
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void setExceptionHandler(ExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }

}
