/*
 * Checks how TMEAdapter turns flat, module-prefixed properties from a TMESimulat into
 * DadesConnexioAoc. Each test builds its own Spring context holding only the adapter and the
 * TMEEJBRemote bean over a fresh Properties, then asks it for a module's settings. The cases cover
 * every field of the SIG module, the default module for a null or empty name, a second module's
 * own prefix, assembling the proxy map, and an unknown module.
 */
package cat.gencat.justicia.sig.aoc.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cat.gencat.justicia.simulat.TMESimulat;
import cat.gencat.justicia.tme.ejb.TMEEJBRemote;

import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class TMEAdapterTest {

	/** TMEAdapter tal com el munta l'aplicació, amb el stand-in del TME com a TMEEJBRemote */
	private static TMEAdapter adaptador(String... clausIValors) {
		final Properties parametres = new Properties();
		// Arguments come as key, value pairs.
		for (int i = 0; i < clausIValors.length; i += 2) {
			parametres.setProperty(clausIValors[i], clausIValors[i + 1]);
		}
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		// TMEAdapter takes its TMEEJBRemote from the context, so this bean must be registered
		// before refresh.
		context.registerBean(TMEEJBRemote.class, () -> new TMESimulat(parametres));
		context.register(TMEAdapter.class);
		context.refresh();
		return context.getBean(TMEAdapter.class);
	}

	@Test
	void configuracioDelModulIModulPerDefecte() {
		TMEAdapter adaptador = adaptador("SIG.AocAdrInitProcess", "http://aoc/init", "SIG.AocAdrStartSign", "http://aoc/start",
				"SIG.AocAdrGetSignature", "http://aoc/get/", "SIG.AocSecretSigna", "secret", "SIG.AocAdrFinestra", "http://aoc/finestra",
				"SIG.AocPkcs11Libs", "lib.so", "SIG.AocDebugDir", "/tmp/debug/", "SIG.AocHostSimulat", "app.prova",
				"SIG.Aoc_bloc1", "{\"bloc_a\":{\"clau\":\"valor\"}}", "ALT.AocAdrInitProcess", "http://alt/init");

		// A null module reads the SIG keys, and so does the empty name below; ALT reads only
		// ALT-prefixed keys.
		DadesConnexioAoc dades = adaptador.obteDadesConnexio(null);
		assertEquals("http://aoc/init", dades.getAocAdrInitProcess());
		assertEquals("http://aoc/start", dades.getAocAdrStartSign());
		assertEquals("http://aoc/get/", dades.getAocAdrGetSignature());
		assertEquals("secret", dades.getAocSecretSigna());
		assertEquals("http://aoc/finestra", dades.getAocAdrFinestra());
		assertEquals("lib.so", dades.getAocPkcs11Libs());
		assertEquals("/tmp/debug/", dades.getAocDebugDir());
		assertEquals("app.prova", dades.getAocHostSimulat());
		// The Aoc_bloc1 value is parsed as JSON and its top-level key bloc_a becomes the block
		// name.
		assertEquals("valor", dades.getAppletBloc().get("bloc_a").get("clau"));
		// With no proxy properties the map is null, not empty.
		assertNull(dades.getProxy());

		assertEquals("secret", adaptador.obteDadesConnexio("").getAocSecretSigna());
		assertEquals("http://alt/init", adaptador.obteDadesConnexio("ALT").getAocAdrInitProcess());
	}

	@Test
	void proxyNomesAmbServidor() {
		// The four AocProxy properties map to serverName, serverPort, username and password, the
		// keys ApacheHttpConnection reads.
		DadesConnexioAoc dades = adaptador("SIG.AocProxyHost", "proxy.prova", "SIG.AocProxyPort", "8080",
				"SIG.AocProxyUser", "usuari", "SIG.AocProxyPassword", "clau").obteDadesConnexio("SIG");
		assertEquals("proxy.prova", dades.getProxy().get("serverName"));
		assertEquals("8080", dades.getProxy().get("serverPort"));
		assertEquals("usuari", dades.getProxy().get("username"));
		assertEquals("clau", dades.getProxy().get("password"));

		// A port with no host gives no proxy at all.
		assertNull(adaptador("SIG.AocProxyPort", "8080").obteDadesConnexio("SIG").getProxy());
	}

	@Test
	void modulDesconegutDonaDadesBuides() {
		// An unknown module gives null fields and an empty block map rather than an error or SIG's
		// values.
		DadesConnexioAoc dades = adaptador("SIG.AocSecretSigna", "secret").obteDadesConnexio("CAP");
		assertNull(dades.getAocSecretSigna());
		assertNull(dades.getAocAdrInitProcess());
		assertTrue(dades.getAppletBloc().isEmpty());
	}
}
