/*
 * Lets script code reach Java classes by reflection: it loads classes from type names, resolves
 * methods and constructors from text signatures such as name(int,java.lang.String), invokes them,
 * and reads or writes fields. Each entry point first resolves the class and passes it through
 * checkAllowed, which throws EvaluationException for class names under the blocked prefixes, and
 * only then looks up the member. Script arguments are coerced to the declared parameter or field
 * types by convertArgument before the reflective call. Every reflective failure, from a missing
 * class to an exception thrown inside the called method, surfaces as an EvaluationException
 * carrying the cause.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.functions;

import ch.talnofen.ppam.androidautomagic.AutomagicApplication;
import ch.talnofen.ppam.androidautomagic.simplelang.SimpleLangRuntime;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ReflectionUtils {

    private static final Logger logger = Logger.getLogger(ReflectionUtils.class.getName());

    /**
     * Calls a public method, possibly inherited, on target, choosing the overload by the exact
     * parameter types listed in signature; args are matched to those types by position, and the
     * method's return value is passed back, null for void methods.
     */
    public static Object invokeInstanceMethod(Object target, String signature, ArrayList<Object> args) {
        // The signature must be a name, then '(' and a final ')'; everything between the first '('
        // and the last ')' is the comma-separated type list, e.g. "substring(int,int)" gives name
        // substring and types int and int.
        int indexOfOpeningParenthesis = signature.indexOf("(");
        if (indexOfOpeningParenthesis == -1) {
            throw new EvaluationException("method signature must contain a list of parameter types");
        }
        if (!signature.endsWith(")")) {
            throw new EvaluationException("method signature must contain a list of parameter types");
        }

        String simpleMethodName = signature.substring(0, indexOfOpeningParenthesis);

        String argumentTypeListString = signature.substring(indexOfOpeningParenthesis + 1, signature.length() - 1);
        Class[] argTypes = {};
        // An empty or blank list, as in "toString()" or "toString( )", leaves argTypes empty so
        // the no-argument overload is looked up.
        if (!argumentTypeListString.trim().equals("")) {
            String[] argumentTypeStrings = argumentTypeListString.split(",");
            argTypes = new Class[argumentTypeStrings.length];
            for (int i = 0; i < argumentTypeStrings.length; i++) {
                String typeString = argumentTypeStrings[i];
                try {
                    // loadClass strips whitespace, so "int, int" resolves the same as "int,int".
                    argTypes[i] = loadClass(typeString);
                } catch (ClassNotFoundException e) {
                    throw new EvaluationException("Type of parameter " + i + " " + typeString + " not found.", e);
                }
            }
        }

        // The null check comes after the signature has been parsed, so a malformed signature
        // reports its syntax error even when target is null.
        if (target == null) {
            throw new EvaluationException("Attempt to invoke method " + signature + " on a null object reference");
        }

        Class<?> clazz = target.getClass();

        // The check uses the runtime class of target, so the blocked prefixes apply to what the
        // object actually is rather than to any declared type.
        checkAllowed(clazz);

        Method method;
        try {
            // getMethod finds public methods declared in the class or inherited from its
            // superclasses and interfaces.
            method = clazz.getMethod(simpleMethodName, argTypes);
        } catch (NoSuchMethodException e) {
            throw new EvaluationException("No method with name " + simpleMethodName + " found in class " + target.getClass().getName(), e);
        }
        try {
            // A refused setAccessible is logged and otherwise ignored; the call still goes ahead
            // and may then fail with IllegalAccessException.
            method.setAccessible(true);
        } catch (Exception e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "Can not make method accessible", e);
            }
        }

        Object[] methodArgs = new Object[args.size()];
        // Each argument is converted to the parameter type at its own index, e.g. an Integer
        // passed for a long parameter goes through Values.asLong.
        for (int i = 0; i < args.size(); i++) {
            methodArgs[i] = convertArgument(args.get(i), argTypes[i]);
        }
        try {

            // An exception thrown inside the called method arrives as InvocationTargetException
            // and is rewrapped with that wrapper as the cause.
            return method.invoke(target, methodArgs);
        } catch (IllegalAccessException e) {
            throw new EvaluationException("Could not call method " + target.getClass().getName() + "#" + simpleMethodName, e);
        } catch (InvocationTargetException e) {
            throw new EvaluationException("Method call failed", e);
        }
    }

    /**
     * Resolves, without calling it, a public method of the named class or its supertypes from a
     * text signature; the class is checked against the block list before the signature is parsed,
     * so a blocked class fails first.
     */
    public static Method findMethod(String className, String signature) {
        Class<?> clazz;
        try {
            clazz = loadClass(className);
        } catch (ClassNotFoundException e) {
            throw new EvaluationException("Class " + className + " not found", e);
        }

        checkAllowed(clazz);

        int indexOfOpeningParenthesis = signature.indexOf("(");
        if (indexOfOpeningParenthesis == -1) {
            throw new EvaluationException("method signature must contain a list of parameter types");
        }
        if (!signature.endsWith(")")) {
            throw new EvaluationException("method signature must contain a list of parameter types");
        }

        String simpleMethodName = signature.substring(0, indexOfOpeningParenthesis);

        String tmpTypeStr = signature.substring(indexOfOpeningParenthesis + 1, signature.length() - 1);

        Class[] argTypes = {};
        if (!tmpTypeStr.trim().equals("")) {
            String[] argumentTypeStrings = tmpTypeStr.split(",");
            argTypes = new Class[argumentTypeStrings.length];
            for (int i = 0; i < argumentTypeStrings.length; i++) {
                String typeString = argumentTypeStrings[i];
                try {
                    argTypes[i] = loadClass(typeString);
                } catch (ClassNotFoundException e) {
                    throw new EvaluationException("Type of parameter " + i + " " + typeString + " not found.", e);
                }
            }
        }

        try {
            return clazz.getMethod(simpleMethodName, argTypes);
        } catch (NoSuchMethodException e) {
            throw new EvaluationException("No method with name " + simpleMethodName + " found in class " + clazz.getName(), e);
        }
    }

    /**
     * Looks only at methods declared directly in the named class, so inherited ones are not found;
     * a match is rejected only when it is neither static nor public, so public instance methods
     * and static methods of any visibility are returned.
     */
    public static Method findAccessibleMethod(String className, String signature) {
        Class<?> clazz;
        try {
            clazz = loadClass(className);
        } catch (ClassNotFoundException e) {
            throw new EvaluationException("Class " + className + " not found", e);
        }

        checkAllowed(clazz);

        int indexOfOpeningParenthesis = signature.indexOf("(");
        if (indexOfOpeningParenthesis == -1) {
            throw new EvaluationException("method signature must contain a list of parameter types");
        }
        if (!signature.endsWith(")")) {
            throw new EvaluationException("method signature must contain a list of parameter types");
        }

        String simpleMethodName = signature.substring(0, indexOfOpeningParenthesis);

        String tmpTypeStr = signature.substring(indexOfOpeningParenthesis + 1, signature.length() - 1);

        Class[] argTypes = {};
        if (!tmpTypeStr.trim().equals("")) {
            String[] argumentTypeStrings = tmpTypeStr.split(",");
            argTypes = new Class[argumentTypeStrings.length];
            for (int i = 0; i < argumentTypeStrings.length; i++) {
                String typeString = argumentTypeStrings[i];
                try {
                    argTypes[i] = loadClass(typeString);
                } catch (ClassNotFoundException e) {
                    throw new EvaluationException("Type of parameter " + i + " " + typeString + " not found.", e);
                }
            }
        }

        try {
            Method method = clazz.getDeclaredMethod(simpleMethodName, argTypes);
            if (!Modifier.isStatic(method.getModifiers()) && !Modifier.isPublic(method.getModifiers())) {
                // Throwing NoSuchMethodException here routes the rejection through the catch
                // below, so callers get the same message for a missing method and a rejected one.
                throw new NoSuchMethodException("Method is not accessible");
            }
            return method;
        } catch (NoSuchMethodException e) {
            throw new EvaluationException("No method with name " + simpleMethodName + " found in class " + clazz.getName(), e);
        }
    }

    /**
     * Calls a static method found the same way as in findAccessibleMethod, passing null as the
     * receiver, and returns its result.
     */
    public static Object invokeStaticMethod(String className, String signature, ArrayList<Object> args) {
        Class<?> clazz;
        try {
            clazz = loadClass(className);
        } catch (ClassNotFoundException e) {
            throw new EvaluationException("Class " + className + " not found", e);
        }

        checkAllowed(clazz);

        int indexOfOpeningParenthesis = signature.indexOf("(");
        if (indexOfOpeningParenthesis == -1) {
            throw new EvaluationException("method signature must contain a list of parameter types");
        }
        if (!signature.endsWith(")")) {
            throw new EvaluationException("method signature must contain a list of parameter types");
        }

        String simpleMethodName = signature.substring(0, indexOfOpeningParenthesis);

        String argumentTypeListString = signature.substring(indexOfOpeningParenthesis + 1, signature.length() - 1);
        Class[] argTypes = {};
        if (!argumentTypeListString.trim().equals("")) {
            String[] argumentTypesStrings = argumentTypeListString.split(",");
            argTypes = new Class[argumentTypesStrings.length];
            for (int i = 0; i < argumentTypesStrings.length; i++) {
                String typeString = argumentTypesStrings[i];
                try {
                    argTypes[i] = loadClass(typeString);
                } catch (ClassNotFoundException e) {
                    throw new EvaluationException("Type of parameter " + i + " " + typeString + " not found.", e);
                }
            }
        }

        Method method;
        try {
            method = clazz.getDeclaredMethod(simpleMethodName, argTypes);
            if (!Modifier.isStatic(method.getModifiers()) && !Modifier.isPublic(method.getModifiers())) {
                throw new NoSuchMethodException("Method is not accessible");
            }
        } catch (NoSuchMethodException e) {
            throw new EvaluationException("No method with name " + simpleMethodName + " found in class " + clazz.getName(), e);
        }
        try {
            // Needed for static methods that are not public; if the platform refuses, the failure
            // is only logged and invoke may then throw IllegalAccessException, reported as "Could
            // not call method".
            method.setAccessible(true);
        } catch (Exception e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "Can not make method accessible", e);
            }
        }

        Object[] methodArgs = new Object[args.size()];
        for (int i = 0; i < args.size(); i++) {
            methodArgs[i] = convertArgument(args.get(i), argTypes[i]);
        }
        try {

            return method.invoke(null, methodArgs);
        } catch (IllegalAccessException e) {
            throw new EvaluationException("Could not call method " + clazz.getName() + "." + simpleMethodName, e);
        } catch (InvocationTargetException e) {
            throw new EvaluationException("Method call failed", e);
        }
    }

    /**
     * Creates an object through a public constructor chosen by the type list in signature; the
     * text before '(' selects nothing and only appears in an error message, so "(int)" and
     * "new(int)" pick the same constructor.
     */
    public static Object createInstance(String className, String signature, ArrayList<Object> args) {
        Class<?> clazz;
        try {
            clazz = loadClass(className);
        } catch (ClassNotFoundException e) {
            throw new EvaluationException("Class " + className + " not found", e);
        }

        checkAllowed(clazz);

        int indexOfOpeningParenthesis = signature.indexOf("(");
        if (indexOfOpeningParenthesis == -1) {
            throw new EvaluationException("method signature must contain a list of parameter types");
        }
        if (!signature.endsWith(")")) {
            throw new EvaluationException("method signature must contain a list of parameter types");
        }

        String simpleMethodName = signature.substring(0, indexOfOpeningParenthesis);

        String argumentTypeListString = signature.substring(indexOfOpeningParenthesis + 1, signature.length() - 1);
        Class[] argTypes = {};
        if (!argumentTypeListString.trim().equals("")) {
            String[] argumentTypesStrings = argumentTypeListString.split(",");
            argTypes = new Class[argumentTypesStrings.length];
            for (int i = 0; i < argumentTypesStrings.length; i++) {
                String typeString = argumentTypesStrings[i];
                try {
                    argTypes[i] = loadClass(typeString);
                } catch (ClassNotFoundException e) {
                    throw new EvaluationException("Type of parameter " + i + " " + typeString + " not found.", e);
                }
            }
        }

        Constructor constructor;
        try {
            constructor = clazz.getConstructor(argTypes);
        } catch (NoSuchMethodException e) {
            throw new EvaluationException("No constructor found in class " + clazz.getName() + " that matches " + signature, e);
        }
        try {
            constructor.setAccessible(true);
        } catch (Exception e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "Can not make constructor accessible", e);
            }
        }

        Object[] methodArgs = new Object[args.size()];
        for (int i = 0; i < args.size(); i++) {
            methodArgs[i] = convertArgument(args.get(i), argTypes[i]);
        }
        try {
            // InstantiationException covers abstract classes, and an exception thrown by the
            // constructor body comes back as InvocationTargetException.
            return constructor.newInstance(methodArgs);
        } catch (InstantiationException e) {
            throw new EvaluationException("Could not instantiate object of class " + clazz.getName(), e);
        } catch (IllegalAccessException e) {
            throw new EvaluationException("Could not call method " + clazz.getName() + "." + simpleMethodName, e);
        } catch (InvocationTargetException e) {
            throw new EvaluationException("Method call failed", e);
        }
    }

    /**
     * Reads a static field declared directly in the named class; getDeclaredField does not see
     * inherited fields, and since setAccessible is not called, a field the caller cannot access
     * raises IllegalAccessException.
     */
    public static Object getStaticField(String className, String fieldName) {
        Class<?> clazz;
        try {
            clazz = loadClass(className);
        } catch (ClassNotFoundException e) {
            throw new EvaluationException("Class " + className + " not found", e);
        }

        checkAllowed(clazz);

        Field field;
        try {
            field = clazz.getDeclaredField(fieldName);
        } catch (NoSuchFieldException e) {
            throw new EvaluationException("No field with name " + fieldName + " found in class " + clazz.getName(), e);
        }

        try {
            // For a static field the receiver argument is ignored, so null is passed.
            return field.get(null);
        } catch (IllegalAccessException e) {
            throw new EvaluationException("Could not get field " + clazz.getName() + "." + fieldName, e);
        }
    }

    /**
     * Writes a static field after converting value to the field's type, then reads it back so the
     * caller gets the stored value; for an int field the result comes back as an Integer, since
     * Field.get boxes primitives.
     */
    public static Object setStaticField(String className, String fieldName, Object value) {
        Class<?> clazz;
        try {
            clazz = loadClass(className);
        } catch (ClassNotFoundException e) {
            throw new EvaluationException("Class " + className + " not found", e);
        }

        checkAllowed(clazz);

        Field field;
        try {
            field = clazz.getDeclaredField(fieldName);
        } catch (NoSuchFieldException e) {
            throw new EvaluationException("No field with name " + fieldName + " found in class " + clazz.getName(), e);
        }

        try {
            field.set(null, convertArgument(value, field.getType()));
            return field.get(null);
        } catch (IllegalAccessException e) {
            throw new EvaluationException("Could not get field " + clazz.getName() + "." + fieldName, e);
        }
    }

    /**
     * Reads a public instance field, declared or inherited, of the runtime class of target.
     */
    public static Object getField(Object target, String fieldName) {
        if (target == null) {
            throw new EvaluationException("Attempt to get field " + fieldName + " on a null object reference");
        }

        Class<?> clazz = target.getClass();

        checkAllowed(clazz);

        Field field;
        try {
            field = clazz.getField(fieldName);
        } catch (NoSuchFieldException e) {
            throw new EvaluationException("No field with name " + fieldName + " found in class " + target.getClass().getName(), e);
        }

        try {
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw new EvaluationException("Could not get field " + target.getClass().getName() + "." + fieldName, e);
        }
    }

    /**
     * Writes a public instance field after converting value to the field's type and returns the
     * value read back, so the caller sees the result of the conversion.
     */
    public static Object setField(Object target, String fieldName, Object value) {
        if (target == null) {
            throw new EvaluationException("Attempt to set field " + fieldName + " on a null object reference");
        }

        Class<?> clazz = target.getClass();

        checkAllowed(clazz);

        Field field;
        try {
            field = clazz.getField(fieldName);
        } catch (NoSuchFieldException e) {
            throw new EvaluationException("No field with name " + fieldName + " found in class " + target.getClass().getName(), e);
        }

        try {
            field.set(target, convertArgument(value, field.getType()));
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw new EvaluationException("Could not get field " + target.getClass().getName() + "." + fieldName, e);
        }
    }

    /**
     * Coerces a script value to a parameter or field type: null passes through, a value already of
     * the type is returned as is, and the byte, short, float, double, int, long, char and String
     * types, boxed or primitive, are converted through Values. Any other type, including boolean,
     * gets value unchanged and the reflective call decides whether it fits.
     */
    private static Object convertArgument(Object value, Class argType) {
        if (value == null) {
            return null;
        }

        // For a primitive argType isInstance is always false, so even a Long passed for long goes
        // on to Values.asLong.
        if (argType.isInstance(value)) {
            return value;
        }

        if (argType == Byte.class || argType == byte.class) {
            return Values.asByte(value);
        } else if (argType == Short.class || argType == short.class) {
            return Values.asShort(value);
        } else if (argType == Float.class || argType == float.class) {
            return Values.asFloat(value);
        } else if (argType == Double.class || argType == double.class) {
            return Values.asDouble(value);
        } else if (argType == Integer.class || argType == int.class) {
            return Values.asInteger(value);
        } else if (argType == Long.class || argType == long.class) {
            return Values.asLong(value);
        } else if (argType == Character.class || argType == char.class) {
            return Values.asCharacter(value);
        } else if (argType == String.class) {
            return Values.asString(value);
        }

        return value;
    }


    /**
     * Builds a source-style type name for the block list: null yields java.lang.Object, and arrays
     * are unwrapped to their base type with one "[]" per dimension, e.g. int[][] gives base int
     * plus "[][]", so "int[][]", and String[] gives "java.lang.String[]". Since array names keep
     * the element's full class name in front, arrays of blocked classes also match the blocked
     * prefixes.
     */
    public static String getTypeName(Class<?> typeClass) {
        if (typeClass == null) {
            return Object.class.getName();
        } else if (typeClass.isArray()) {
            String optionalBrackets = "";
            Class baseType = typeClass;
            while (baseType.isArray()) {
                baseType = baseType.getComponentType();
                optionalBrackets += "[]";
            }

            return getSimpleTypeName(baseType) + optionalBrackets;
        } else {
            return getSimpleTypeName(typeClass);
        }
    }

    /**
     * Primitives get their keyword; any other class falls back to Class.getName, the full dotted
     * name, with '$' before the names of nested classes.
     */
    private static String getSimpleTypeName(Class<?> typeClass) {
        if (typeClass == byte.class) {
            return "byte";
        } else if (typeClass == short.class) {
            return "short";
        } else if (typeClass == int.class) {
            return "int";
        } else if (typeClass == long.class) {
            return "long";
        } else if (typeClass == float.class) {
            return "float";
        } else if (typeClass == double.class) {
            return "double";
        } else if (typeClass == char.class) {
            return "char";
        } else if (typeClass == boolean.class) {
            return "boolean";
        } else {
            return typeClass.getName();
        }
    }

    /**
     * Turns a type name from a signature into a Class: a primitive keyword, a fully qualified
     * class name, or either of these followed by brackets for an array.
     */
    public static Class<?> loadClass(String typeString) throws ClassNotFoundException {
        // the member dialogs join parameter types with a no-break space, which Android's \s matches
        // and the JVM's does not
        typeString = typeString.replaceAll("[\\s\u00A0]", "");

        // Dimensions are counted from every '[' starting at the first one, e.g.
        // "java.lang.String[][]" gives base "java.lang.String" and two dimensions;
        // Array.newInstance then builds an empty two-dimensional array only to obtain the class
        // String[][].
        int bracketIndex = typeString.indexOf("[");
        if (bracketIndex != -1) {
            String basic = typeString.substring(0, bracketIndex);
            int arrayLength = 0;
            for (int i = bracketIndex; i < typeString.length(); i++) {
                if (typeString.charAt(i) == '[') {
                    arrayLength++;
                }
            }
            return Array.newInstance(loadPrimitiveOrClass(basic), new int[arrayLength]).getClass();
        } else {
            return loadPrimitiveOrClass(typeString);
        }
    }

    /**
     * Primitive keywords map to their primitive Class objects, which Class.forName cannot load by
     * name; anything else must be a full binary name such as java.lang.String, so a bare "String"
     * throws ClassNotFoundException.
     */
    private static Class<?> loadPrimitiveOrClass(String basic) throws ClassNotFoundException {
        switch (basic) {
            case "byte":
                return Byte.TYPE;
            case "short":
                return Short.TYPE;
            case "int":
                return Integer.TYPE;
            case "long":
                return Long.TYPE;
            case "float":
                return Float.TYPE;
            case "double":
                return Double.TYPE;
            case "char":
                return Character.TYPE;
            case "boolean":
                return Boolean.TYPE;
            default:
                return Class.forName(basic);
        }
    }

    /**
     * Checks the name produced by getTypeName, so an array type is judged by its element's class
     * name.
     */
    public static void checkAllowed(Class<?> object) {
        checkAllowedClassName(getTypeName(object));
    }

    // Blocks reflective access to the application's own and bundled library classes, except a few allowed ones
    public static void checkAllowedClassName(final String className) {
        // The two exact-name exemptions must run before the prefix rules, because both classes
        // live under the application's own blocked prefix. A name that matches none of the rules
        // returns without error.
        if (className.equals(getTypeName(AutomagicApplication.class))) {
            return;
        } else if (className.equals(getTypeName(SimpleLangRuntime.class))) {
            return;
        } else if (className.startsWith("ch.talnofen.ppam.androidautomagic")) {
            throw new EvaluationException("Unsupported class " + className);
        } else if (className.startsWith("com.android.vending.licensing")) {
            throw new EvaluationException("Unsupported class " + className);
        } else if (className.startsWith("mobeta.android.dslv")) {
            throw new EvaluationException("Unsupported class " + className);
        } else if (className.startsWith("org.jsonmod")) {
            throw new EvaluationException("Unsupported class " + className);
        }
    }
}
