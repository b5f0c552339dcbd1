package ch.e2e.bridge.server.jms.impl;

import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.beans.Introspector;
import java.util.Map;

/**
 * Sets configured properties on a Java bean, such as a vendor's connection factory.
 */
public class JavaBeanHelper {

	/**
	 * Sets each property through the bean's setter, its text converted to the setter's type.
	 * 
	 * @throws Exception with the property's name as message if the bean has no such writable
	 *           property or the value does not fit
	 */
	public static void setProperties(Map<String, String> properties, Object bean) throws Exception {
		PropertyDescriptor[] descriptors = Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors();
		// Properties are set in the map's iteration order; those set before a failing one stay
		// set.
		for (Map.Entry<String, String> property : properties.entrySet()) {
			PropertyDescriptor descriptor = null;
			// There is no break: if several descriptors match, the last writable one wins.
			for (PropertyDescriptor candidate : descriptors) {
				if (candidate.getName().equals(property.getKey()) && candidate.getWriteMethod() != null) {
					descriptor = candidate;
				}
			}
			// An unknown or read-only property and a type without an editor fail alike, with only
			// the property name as the message.
			PropertyEditor editor = descriptor == null ? null : PropertyEditorManager.findEditor(descriptor.getPropertyType());
			if (editor == null) {
				throw new Exception(property.getKey());
			}
			try {
				editor.setAsText(property.getValue());
				descriptor.getWriteMethod().invoke(bean, editor.getValue());
			} catch (Exception e) {
				throw new Exception(property.getKey(), e);
			}
		}
	}
}
