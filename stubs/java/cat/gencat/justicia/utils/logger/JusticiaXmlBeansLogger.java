/*
 * Stand-in de la llibreria de registre del Departament de Justícia, que no es pot obtenir aquí:
 * registra el text XML d'un document XMLBeans a nivell debug.
 */
package cat.gencat.justicia.utils.logger;

import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlObject;

public final class JusticiaXmlBeansLogger {

	private JusticiaXmlBeansLogger() {
	}

	public static void debug(Class<?> classe, XmlObject document) {
		LogFactory.getLog(classe).debug(document.xmlText());
	}
}
