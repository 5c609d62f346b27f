/*
 * Stand-in de la llibreria de registre del Departament de Justícia, que no es pot obtenir aquí.
 * Només té els mètodes que fa servir aquesta llibreria i els passa a commons-logging.
 */
package cat.gencat.justicia.utils.logger;

import org.apache.commons.logging.LogFactory;

public final class JusticiaLogger {

	private JusticiaLogger() {
	}

	public static void debug(Class<?> classe, String... parts) {
		LogFactory.getLog(classe).debug(uneix(parts));
	}

	public static void info(Class<?> classe, String... parts) {
		LogFactory.getLog(classe).info(uneix(parts));
	}

	public static void error(Class<?> classe, String... parts) {
		LogFactory.getLog(classe).error(uneix(parts));
	}

	public static void error(Class<?> classe, Throwable error) {
		LogFactory.getLog(classe).error(error.getMessage(), error);
	}

	private static String uneix(String... parts) {
		StringBuilder text = new StringBuilder();
		for (String part : parts) {
			text.append(part);
		}
		return text.toString();
	}
}
