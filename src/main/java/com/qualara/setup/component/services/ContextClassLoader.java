package com.qualara.setup.component.services;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Class loader over a component's jars that, when not parent-first,
 * looks in its own jars before asking its parent.
 */
public class ContextClassLoader extends URLClassLoader
{
    public ContextClassLoader(URL[] urls, ClassLoader parent, boolean parentFirst, String pluginID, String claimedDirectory)
    {
        super(urls, parent);
        fParentFirst = parentFirst;
    }

    protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException
    {
        if (fParentFirst)
            return super.loadClass(name, resolve);

        synchronized (getClassLoadingLock(name))
        {
            Class loaded = findLoadedClass(name);
            if (loaded == null)
            {
                try
                {
                    loaded = findClass(name);
                }
                catch (ClassNotFoundException e)
                {
                    return super.loadClass(name, resolve);
                }
            }
            if (resolve)
                resolveClass(loaded);
            return loaded;
        }
    }

    /** <code>true</code>, if the parent is asked first. */
    private boolean fParentFirst;
}
