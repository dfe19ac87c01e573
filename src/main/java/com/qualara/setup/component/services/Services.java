package com.qualara.setup.component.services;

import com.qualara.rdm.connection.ConnectionException;
import com.qualara.rdm.connection.ConnectionFactory;
import com.qualara.rdm.connection.ConnectionProvider;
import com.qualara.rdm.connection.internal.ConnectionProviderJNDI;
import com.qualara.setup.component.services.internal.PluginManagerServicesDAO;
import com.qualara.setup.component.services.internal.SpsslicGlobal;
import com.qualara.setup.component.services.internal.VersionInfoBeanFactory;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * "Services" are capabilities offered by the IBM SPSS platform on behalf of installed
 * components. Components should utilize these Services rather than
 * making direct reference to disk locations as installation directories
 * for web applications are not static (though they are predictable).
 */
public class Services {
    
    private static Map s_dirMap = null;
    private static VersionInfoBean s_versionInfoBean = null;
    private static Logger s_logger = Logger.getLogger(Services.class);

    private static Map s_loaders = Collections.synchronizedMap(new HashMap());
    
    /**
     * This returns a ClassLoader that should be used by applications to obtain context
     * specific classes (i.e., contained within the jars specified by this plugin).
     * The following directories within a component's space will be added to the
     * classpath of the parent (which will be the same parent that is used to
     * load the server specific classes):
     *
     * <code>&lt;plugin dir&gt;/&lt;plugin name&gt;/__lib</code>
     * <P>
     * In the case of Tomcat, this means that all HotDeploy components will
     * have their jar files made available immediately for the context of
     * that application.
     *
     * @param pluginID (for example <code>7F6ED7EB-4077-41FE-AC22-CE0FE56D83D2</code>)
     * that corresponds to a Component that has been installed under the
     * <code>PluginManagerServices.getInstallDir</code> directory.
     *
     * @param claimedDirectory the name of directory (for example, <code>__lib</code>) that
     * contains additional Java classes available for this Component.
     *
     * @return the classLoader for the given Component
     */
    public static ClassLoader getContextClassLoader( final String pluginID, final String claimedDirectory)
    {
        return getContextClassLoader(pluginID, claimedDirectory, false);
    }

    /**
     * This returns a ClassLoader that should be used by applications to obtain context
     * specific classes (i.e., contained within the jars specified by this plugin).
     * The following directories within a component's space will be added to the
     * classpath of the parent (which will be the same parent that is used to
     * load the server specific classes):
     *
     * <code>&lt;plugin dir&gt;/&lt;plugin name&gt;/__lib</code>
     * <P>
     * In the case of Tomcat, this means that all HotDeploy components will
     * have their jar files made available immediately for the context of
     * that application.
     *
     * @param pluginID (for example <code>7F6ED7EB-4077-41FE-AC22-CE0FE56D83D2</code>)
     * that corresponds to a Component that has been installed under the
     * <code>PluginManagerServices.getInstallDir</code> directory.
     * 
     * @param claimedDirectory the name of directory (for example, <code>__lib</code>) that
     * contains additional Java classes available for this Component.
     *
     * @param parentLast <code>true</code> will cause loading of classes from the ContextClassLoader
     * before trying to load them from the presumed parent of that classloader.
     * <code>false</code> will delegate to the parent class loader first
     *
     * @return the classLoader for the given Component
     */
    public static synchronized ClassLoader getContextClassLoader(
        final String pluginID,
        final String claimedDirectory,
        final boolean parentLast)
    {
        String key = getClassLoaderKey(pluginID, claimedDirectory, parentLast);
        // check to see if we already have a classloader for this
        ClassLoader contextClassLoader = (ClassLoader)s_loaders.get(key);
        
        if ( contextClassLoader == null)
        {
            ClassLoader parentLoader = getParentClassLoader(pluginID, parentLast);
            contextClassLoader =
                createContextClassLoader( pluginID, claimedDirectory, parentLast, parentLoader);
            if (contextClassLoader != parentLoader)
                s_loaders.put(key, contextClassLoader);
        }
        
        return contextClassLoader;
    }
    
    /**
     * Returns the appropriate default classloader used as the "parent" classloader when
     * creating a classloader for a component
     *
     * @param pluginID pluginID that the clazzloader is being supplied for
     * 
     * @return a ClassLoader
     */
    private static ClassLoader getParentClassLoader(String pluginID, boolean parentLast)
    {
        ClassLoader parentLoader = Services.class.getClassLoader();
        // special case for the main platform:
        if ( pluginID.equalsIgnoreCase("7F6ED7EB-4077-41FE-AC22-CE0FE56D83D2") == false)
        {
            // all other components defer to the parent component in lieu of the server's
            // default "parent"
            parentLoader = getContextClassLoader("7F6ED7EB-4077-41FE-AC22-CE0FE56D83D2", "__lib",parentLast);
        }
        return parentLoader;
    }
    
    /**
     * Manages a simple map of classloaders. keyed on default composite of pluginID
     * and claimed directory.
     *
     * @param pluginID The plugin
     * @param claimedDirectory Claimed directory
     * @param parentLast Indicates whether delegation should come before or after default
     * classloader search
     *
     * @return String
     */
    private static String getClassLoaderKey(String pluginID, String claimedDirectory, boolean parentLast)
    {
        StringBuffer key = new StringBuffer(pluginID);
        key.append("$");
        key.append(claimedDirectory);
        key.append("$");
        key.append(parentLast);
        return key.toString();
    }

    /**
     *
     * @param pluginID The plugin
     * @param claimedDirectory Claimed directory
     * @param parentLast Indicates whether delegation should come before or after default
     * classloader search
     *
     * @return A ClassLoader
     */
    private static ClassLoader createContextClassLoader(
        final String pluginID,
        final String claimedDirectory,
        final boolean parentLast,
        final ClassLoader parentLoader)
    {
        ClassLoader contextClassLoader = parentLoader;
        
        try
        {
            File componentDirectory = getComponentDirectory(pluginID);
            
            File libDirectory = new File( componentDirectory, claimedDirectory );
            if ( componentDirectory != null && libDirectory.exists() == true && libDirectory.isDirectory() == true)
            {
                File[] files = libDirectory.listFiles();
                List array = new ArrayList();
                for (int i = 0; i < files.length; i++)
                {
                    File file = files[i];
                    if (file.isFile())
                    {
                        array.add(file);
                    }
                }
                if (array.size() > 0)
                {
                    files = (File[])array.toArray(new File[array.size()]);
                    URL[] paths = new URL[files.length];
                    for (int i = 0; i < files.length; i++)
                    {
                        File file = files[i];
                        try
                        {
                            paths[i] = file.toURI().toURL();
                        }
                        catch (MalformedURLException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    if (parentLast)
                    {
                        contextClassLoader =
                            new ContextClassLoader(paths, parentLoader, !parentLast, pluginID, claimedDirectory);
                    }
                    else
                    {
                        contextClassLoader = new URLClassLoader(paths, parentLoader);
                    }
                }
            }
        }
        catch (Exception e)
        {
            s_logger.error(e);
        }
        
        return contextClassLoader; 
    }
    
    /**
     * This returns the directory where a loaded component was installed.
     * <P>
     * <code>&lt;plugin dir&gt;/&lt;plugin name&gt;</code>
     * <P>
     * In the case of Tomcat, this directory is meant to exist in the context-specific
     * WEB-INF directory (though the delivery mechanism is opaque to components)
     *
     * @param pluginID (for example <code>7F6ED7EB-4077-41FE-AC22-CE0FE56D83D2</code>)
     * that corresponds to a Component that has been installed under the
     * <code>PluginManagerServices.getInstallDir</code> directory.
     * 
     * @return File
     */
    public static synchronized File getComponentDirectory(String pluginID)
    {
        ensureDirMap();
        File componentDir = (File)s_dirMap.get(pluginID);
        if ( componentDir != null )
        {
            componentDir.mkdirs();
        }
        
        return componentDir;
    }
    
    /**
     * Returns the installation base file for the platform.
     * @return File
     */
    public static File getPlatformDirectory()
    {
        File platformDir = new File(PluginManagerServicesDAO.getInstallDir(), "platform");
        platformDir.mkdirs();
        
        return platformDir;
    }
    
    /**
     * @return A VersionInfoBean
     */
    public static synchronized VersionInfoBean getVersionInfo() {
        ensureVersionInfoBean();
        return s_versionInfoBean;
    }
    /**
     * Synchronized ensure that we do not have multiple refreshers kicking off at
     * various intervals. Reads only once, when the bean is created for the first time
     */
    private synchronized static void ensureVersionInfoBean() {
        if (s_versionInfoBean == null) {
            s_versionInfoBean = VersionInfoBeanFactory.create();
        }
    }

    /**
     * Looks at dependent table(s) to determine what directory a component has been installed to
     */
    private static void ensureDirMap(){
        if ( s_dirMap == null ){
            PluginManagerServicesDAO hotDeployDAO = new PluginManagerServicesDAO();
            Map map = hotDeployDAO.getComponentDirectoryMap();
            
            synchronized ( Services.class ){
                s_dirMap = map;
            }
        }
    }
    
    /**
     * Clears the cached component directory map and version information.
     */
    public static synchronized void clearCache()
    {
        s_dirMap = null;
        s_versionInfoBean = null;
    }
    
    /**
     * Registers a component directory without reading it from the database; used by unit tests.
     *
     * @param pluginID The plugin
     * @param directory Directory of the component
     */
    public static void unitTestAddDirectory(String pluginID, File directory){
        if ( s_dirMap == null ){
            s_dirMap = new HashMap();
        }
        s_dirMap.put(pluginID, directory);
    }
    
    public static Boolean isLicensed(String pluginID)
    {
    	if (!isParticipating())
    	{
    		return Boolean.TRUE;
    	}
    	return SpsslicGlobal.isLicensed(pluginID);
    }
    
    public static boolean isLicenseOK(String pluginID)
    {
    	if (!isParticipating())
    	{
    		return true;
    	}
    	return SpsslicGlobal.isLicenseOK(pluginID);
    }
    
    public static boolean anyLicense()
    {
    	if (!isParticipating())
    	{
    		return true;
    	}
    	return SpsslicGlobal.anyLicense();
    }
    
    private static boolean isParticipating()
    {
		try {
			ConnectionProvider provider = ConnectionFactory.getConnectionProvider(null);
			return (provider instanceof ConnectionProviderJNDI);
		} catch (ConnectionException e) {
		}
    	return false;
    }
	
	public static String getVersion(String pluginId)
	{
        PluginManagerServicesDAO hotDeployDAO = new PluginManagerServicesDAO();
        PluginManagerServicesDAO.VersionInfo info = hotDeployDAO.getVersion(pluginId);
        if (info != null)
        {
        	return info.getVersion();
        }
        return null;
	}
}
