/*
 * Registers Log4j plugin classes by writing straight into the plugin registry's private
 * per-package map through reflection. initialise turns off Log4j JMX with a system property, then
 * injects LogCatAppender under this package. injectPlugins builds per-category PluginType lists
 * from each class's Plugin and PluginAliases annotations, stores them under the package key, and
 * only then adds the package to PluginManager. If the private field is missing or inaccessible, it
 * prints the stack trace, returns false and never adds the package.
 */
package com.alnolix.fr.jc3api.log4j2;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAliases;
import org.apache.logging.log4j.core.config.plugins.processor.PluginEntry;
import org.apache.logging.log4j.core.config.plugins.util.PluginManager;
import org.apache.logging.log4j.core.config.plugins.util.PluginRegistry;
import org.apache.logging.log4j.core.config.plugins.util.PluginType;
import org.apache.logging.log4j.core.config.plugins.util.ResolverUtil;
import org.apache.logging.log4j.core.util.Loader;

/**
 * This class injects, through reflection, Log4j plugin classes in
 * the root Plugins Registry. <br />
 * Log4J will then know the new components available in the package of your
 * choice. <br />
 */
public class PluginsInjector {
	/**
	 * The property is set before any registry access; the return value is injectPlugins' success
	 * flag.
	 */
	public static boolean initialise() {
		System.setProperty("log4j2.disable.jmx","true");
		return injectPlugins("com.alnolix.fr.jc3api.log4j2", new Class[] { LogCatAppender.class });
	}

	/**
	 * rootPackage is the map key, so calling this again for the same package replaces the earlier
	 * entry through put.
	 */
	public static boolean injectPlugins(String rootPackage, Class<?>[] pClasses) {
		// first retrieve the registry of plugins
		PluginRegistry registry = PluginRegistry.getInstance();

		// the private "pluginsByCategoryByPackage" map gets a new entry for
		// the given package
		Field field;
		try {
			// Depends on this exact private field name in PluginRegistry; if the field is not
			// found, the method returns false.
			field = registry.getClass().getDeclaredField("pluginsByCategoryByPackage");
			field.setAccessible(true);
			try {
				((ConcurrentMap<String, Map<String, List<PluginType<?>>>>)field.get(registry)).put(rootPackage, loadFromClasses(pClasses));
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				return false;
			}
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
			return false;
		}

		// Only reached once the map entry for rootPackage has been stored.
		PluginManager.addPackage(rootPackage);
		return true;
	}

	/**
	 * Groups classes by lower-cased category, so LogCatAppender's "Core" lands in the "core" list;
	 * each class must carry a Plugin annotation.
	 */
	private static Map<String, List<PluginType<?>>> loadFromClasses(final Class<?>[] pClasses) {
		final ResolverUtil util = new ResolverUtil();
		final ClassLoader classLoader = Loader.getClassLoader();
		if (classLoader != null) {
			util.setClassLoader(classLoader);
		}

		final Map<String, List<PluginType<?>>> newPluginsByCategory = new HashMap<String, List<PluginType<?>>>();
		for (final Class<?> clazz : pClasses) {
			final Plugin plugin = clazz.getAnnotation(Plugin.class);
			final String categoryLowerCase = plugin.category().toLowerCase();
			List<PluginType<?>> list = newPluginsByCategory.get(categoryLowerCase);
			if (list == null) {
				newPluginsByCategory.put(categoryLowerCase, list = new ArrayList<PluginType<?>>());
			}
			final PluginEntry mainEntry = new PluginEntry();
			// An empty elementType falls back to the plugin name; for LogCatAppender the element
			// name is "appender".
			final String mainElementName = plugin.elementType().equals("") ? plugin.name() : plugin.elementType();
			// The key is the lower-cased name, "logcat" for LogCatAppender.
			final String mainKey = plugin.name().toLowerCase();
			mainEntry.setKey(mainKey);
			mainEntry.setName(plugin.name());
			mainEntry.setCategory(plugin.category());
			mainEntry.setClassName(clazz.getName());
			mainEntry.setPrintable(plugin.printObject());
			mainEntry.setDefer(plugin.deferChildren());
			final PluginType<?> mainType = new PluginType(mainEntry, clazz, mainElementName);
			list.add(mainType);
			// Each alias adds another PluginType for the same class, keyed by its trimmed,
			// lower-cased text while keeping the plugin's own name.
			final PluginAliases aliases = (PluginAliases)clazz.getAnnotation((Class)PluginAliases.class);
			if (aliases != null) {
				for (final String alias : aliases.value()) {
					final PluginEntry entry = new PluginEntry();
					// With an empty elementType the trimmed alias itself becomes the element name.
					final String elementName = plugin.elementType().equals("") ? alias.trim() : plugin.elementType();
					final String key = alias.trim().toLowerCase();
					entry.setKey(key);
					entry.setName(plugin.name());
					entry.setCategory(plugin.category());
					entry.setClassName(clazz.getName());
					entry.setPrintable(plugin.printObject());
					entry.setDefer(plugin.deferChildren());
					final PluginType<?> type = new PluginType(entry, clazz, elementName);
					list.add(type);
				}
			}
		}
		return newPluginsByCategory;
	}
}
