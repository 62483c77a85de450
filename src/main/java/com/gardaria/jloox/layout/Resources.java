package com.gardaria.jloox.layout;

import com.gardaria.jloox.Lx;
import com.gardaria.jloox.LxConstants;

import java.awt.Image;
import java.net.URL;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * The resources class file permits us to localize class properties at runtime.
 * All the class which needs to be localize should call Resources.get("classname.propertyname", "default").
 * If the properties is not found in the com.gardaria.jloox.layout.resources.Resources bundle, the default value is returned.
 */
public final class Resources implements LxConstants
{
    private static ClassLoader _loader;
    private static ResourceBundle _resources;
    private static Hashtable _hash = new Hashtable();
	/**
	 * Initialize the class.
	 */
    static
    {

    	// The loader is used by getURL.
	    _loader = Resources.class.getClassLoader();

		String buName = "com/gardaria/jloox".replace('/', '.') + ".layout.resources.Resources";
		
        try
        {
			 
            _resources = ResourceBundle.getBundle(buName, Locale.getDefault());
        }
		
        catch(MissingResourceException e)
        {
            // A missing bundle terminates the whole JVM with status 1.
            System.err.println(buName + ".properties not found");
            System.exit(1);
        }
        try
        {
			// Under a security manager that forbids this, the property is left unset.
			System.setProperty("jloox.version", "3.4.0");
        }
        catch(SecurityException e)
        {
        	// Cannot set system property.
        }
    }
    /**
     * Disable the public constructor.
     */
    private Resources()
    {
    }
    /**
     * Get the String value of context.name. If context.name is not found, return defaultValue.
     * @param name The name associated with a localizable value.
     * @param defaultValue The default value for the name.
     */
    public static String get(String name, String defaultValue)
    {
        // Only values found in the bundle are cached. A missing key is looked up again on every
        // call and returns the default.
        String result = (String) _hash.get(name);

        if(result != null)
        {
            return result;
        }
		
        try
        {
			
            result = _resources.getString(name);
            if(result != null)
            {
                _hash.put(name, result);
            }
			
            return (result != null) ? result : defaultValue;
        }
        catch(MissingResourceException e)
        {
        }
        return defaultValue;
    }
    /**
     * @param name The name of the icon to get.
     */
	public static Icon getIcon(String name)
    {
        try
        {
            // Any failure, including a missing image, gives null instead of an exception.
            return new ImageIcon(Resources.getImage(name));
        }
        catch(Exception e)
        {
        }
        return null;
    }
    /**
     * @param name The name of the image to get.
     */
	public static Image getImage(String name)
    {
        if(name == null)
        {
            return null;
        }
        try
        {
            return Lx.getImage(getURL(name));
        }
        catch(Exception e)
        {
        }
        return null;
    }
    /**
     * @param name The name of the image URL to get.
     */
    public static URL getURL(String name)
    {
        // The system class loader is used only when this class reports no loader.
        if(_loader != null)
        {
            return _loader.getResource(name);
        }
        return ClassLoader.getSystemResource(name);
    }
	

	
}
