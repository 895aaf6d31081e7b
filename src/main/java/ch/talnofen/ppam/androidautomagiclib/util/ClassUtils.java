/*
 * Reflection helpers that rethrow the checked reflection exceptions wrapped in `ActionException`;
 * they compile without a throws clause, so it is unchecked.
 */
package ch.talnofen.ppam.androidautomagiclib.util;

public final class ClassUtils 
{
    public static <T> T instantiate(Class<T> pClass)
    {
        try 
        {
            // Needs a public no-argument constructor; an exception thrown by that constructor
            // arrives wrapped in `InvocationTargetException`.
            return pClass.getConstructor().newInstance();
        } 
        catch (java.lang.IllegalAccessException e) 
        {
            throw new ActionException(e);
        } 
        catch (java.lang.InstantiationException e) 
        {
            throw new ActionException(e);
        } 
        catch (java.lang.NoSuchMethodException e) 
        {
            throw new ActionException(e);
        } 
        catch (java.lang.reflect.InvocationTargetException e) 
        {
            throw new ActionException(e);
        }
    }
    
    @SuppressWarnings("unchecked")
    public static <T> Class<T> loadClass(String pClassName)
    {
        try 
        {
            // The cast is unchecked: a `T` that does not match the loaded class only fails later,
            // with a ClassCastException where a value is used as `T`.
            return (Class<T>) Class.forName(pClassName);
        } 
        catch (ClassNotFoundException e) 
        {
            throw new ActionException(e);
        }
    }
}
