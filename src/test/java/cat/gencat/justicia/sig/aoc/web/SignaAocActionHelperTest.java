/*
 * Tests the two web helpers, SignaAocActionHelper taken from the Spring context and
 * SignaAocActionHelperCompatible built directly on an ApacheHttpConnection, using mock servlet
 * requests and responses. One ServeiAocSimulat and one context serve every test and are stopped
 * after the last. The tests follow the browser flow from the initial call to the token in the
 * return URL, the error with no documents, and which request parameter gives the token. They also
 * follow the server flow, where the application starts the process and a small HttpServer receives
 * the AOC callback that is then replayed into the helper. Where the plain helper returns a map or
 * throws, the compatible one writes JSON and an HTTP status to the response.
 */
package cat.gencat.justicia.sig.aoc.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cat.gencat.justicia.sig.aoc.compat.ServeiException;
import cat.gencat.justicia.sig.aoc.connection.ApacheHttpConnection;
import cat.gencat.justicia.sig.aoc.utils.DadesConnexioAoc;
import cat.gencat.justicia.sig.aoc.utils.SignaAoc;
import cat.gencat.justicia.sig.aoc.utils.SignaAocTest;
import cat.gencat.justicia.sig.aoc.utils.SignaUtils;
import cat.gencat.justicia.sig.aoc.utils.TMEAdapter;
import cat.gencat.justicia.simulat.ServeiAocSimulat;
import cat.gencat.justicia.simulat.TMESimulat;
import cat.gencat.justicia.tme.ejb.TMEEJBRemote;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.sun.net.httpserver.HttpServer;

class SignaAocActionHelperTest {

	/** Una acció del servlet sobre un helper */
	private interface Accio {
		/**
		 * Lets each helper's start and callback actions run in one loop, as method references or
		 * lambdas.
		 */
		void executa(DadesConnexioAoc dades, HttpServletRequest peticio, HttpServletResponse resposta) throws IOException;
	}

	private static ServeiAocSimulat aoc;

	/**
	 * Closed in aturaAplicacio before the server is stopped.
	 */
	private static AnnotationConfigApplicationContext context;

	/**
	 * Read once from the context for module SIG and shared by all tests.
	 */
	private static DadesConnexioAoc dades;

	private static SignaAocActionHelper helper;

	/**
	 * Built directly rather than by Spring, with its own connection.
	 */
	private static final SignaAocActionHelperCompatible compatible = new SignaAocActionHelperCompatible(new ApacheHttpConnection());

	@TempDir
	File directori;

	@BeforeAll
	static void iniciaAplicacio() throws Exception {
		aoc = new ServeiAocSimulat(0, "secret-web");
		final Properties parametres = new Properties();
		parametres.setProperty("SIG.AocSecretSigna", "secret-web");
		parametres.setProperty("SIG.AocAdrInitProcess", aoc.getAdreca() + "/initProcess");
		parametres.setProperty("SIG.AocAdrStartSign", aoc.getAdreca() + "/startProcess");
		parametres.setProperty("SIG.AocAdrGetSignature", aoc.getAdreca() + "/getSignature/");
		parametres.setProperty("SIG.AocAdrFinestra", aoc.getAdreca() + "/finestra");
		context = new AnnotationConfigApplicationContext();
		context.registerBean(TMEEJBRemote.class, () -> new TMESimulat(parametres));
		// Scanning the sig.aoc package builds SignaAocActionHelper, SignaAoc and TMEAdapter over
		// the TMEEJBRemote registered above.
		context.scan("cat.gencat.justicia.sig.aoc");
		context.refresh();
		helper = context.getBean(SignaAocActionHelper.class);
		dades = context.getBean(TMEAdapter.class).obteDadesConnexio("SIG");
	}

	@AfterAll
	static void aturaAplicacio() {
		context.close();
		aoc.atura();
	}

	private static MockHttpServletRequest peticioJson(String json) {
		MockHttpServletRequest peticio = new MockHttpServletRequest("POST", "/aoc");
		peticio.setContentType("application/json");
		peticio.setContent(json.getBytes(StandardCharsets.UTF_8));
		peticio.addHeader("Host", "app.prova");
		peticio.addHeader("Origin", "https://app.prova");
		return peticio;
	}

	@Test
	void cridaInicialISignaturaFinsAlToken() throws Exception {
		MockHttpServletRequest peticio = new MockHttpServletRequest();
		peticio.addHeader("Host", "app.prova");
		// This request carries a Windows User-Agent and leads to keystore_type 1; the compatible
		// call below, with no User-Agent, leads to 0.
		peticio.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64)");
		// The hashes go in a request attribute as a String array here, and names and return URL in
		// parameters; the compatible call below passes the hashes as parameters.
		peticio.setAttribute("hashdocs", new String[] { "aGFzaA==" });
		peticio.addParameter("namedocs", "document.pdf");
		peticio.addParameter("urlResposta", "https://app.prova/retorn?pas=2");
		Map<String, String> resposta = helper.cridaInicialAOCSignatura(dades, peticio);
		assertEquals("OK", resposta.get("status"));
		assertEquals(dades.getAocAdrFinestra(), resposta.get("windowUrl"));
		String token = resposta.get("token");
		// getPeticio gives the JSON the server received, and json-simple parses whole numbers as
		// Long, hence 1L.
		assertEquals(1L, ((JSONObject) aoc.getPeticio(token).get("applet_cfg")).get("keystore_type"));

		// l'AOC torna el navegador a urlResposta amb el token a tokenpar
		String retorn = SignaAocTest.obreFinestra(dades, token).getHeaderField("Location");
		// The return URL already has a query, so the server appends &tokenpar=?token_id= followed
		// by the token.
		assertEquals("https://app.prova/retorn?pas=2&tokenpar=?token_id=" + token, retorn);
		MockHttpServletRequest peticioRetorn = new MockHttpServletRequest();
		// 9 is the length of tokenpar=, so the value passed on is ?token_id= plus the token, and
		// both helpers must extract the token from it.
		peticioRetorn.addParameter("tokenpar", retorn.substring(retorn.indexOf("tokenpar=") + 9));
		assertEquals(token, helper.obteTokenDeRequest(peticioRetorn));
		assertEquals(token, compatible.obteTokenDeRequest(peticioRetorn));

		// el helper compatible escriu la resposta en json
		MockHttpServletRequest peticioCompatible = new MockHttpServletRequest();
		peticioCompatible.addHeader("Host", "app.prova");
		// Two documents, as repeated hashdocs and namedocs parameters in matching order.
		peticioCompatible.addParameter("hashdocs", "aGFzaA==", "aGFzaDI=");
		peticioCompatible.addParameter("namedocs", "a.pdf", "b.pdf");
		peticioCompatible.addParameter("urlResposta", "https://app.prova/retorn");
		MockHttpServletResponse respostaCompatible = new MockHttpServletResponse();
		compatible.cridaInicialAOCSignatura(dades, peticioCompatible, respostaCompatible);
		JSONObject json = (JSONObject) new JSONParser().parse(respostaCompatible.getContentAsString());
		assertEquals("OK", json.get("status"));
		assertEquals(dades.getAocAdrFinestra(), json.get("windowUrl"));
		assertEquals(0L, ((JSONObject) aoc.getPeticio((String) json.get("token")).get("applet_cfg")).get("keystore_type"));
	}

	@Test
	void cridaInicialSenseDocuments() throws Exception {
		MockHttpServletRequest peticio = new MockHttpServletRequest();
		peticio.addHeader("Host", "app.prova");
		peticio.addParameter("urlResposta", "https://app.prova/retorn");
		// Without documents the plain helper throws ServeiException, while the compatible one
		// answers 400 with status KO.
		assertThrows(ServeiException.class, () -> helper.cridaInicialAOCSignatura(dades, peticio));

		MockHttpServletResponse resposta = new MockHttpServletResponse();
		compatible.cridaInicialAOCSignatura(dades, peticio, resposta);
		assertEquals(400, resposta.getStatus());
		assertEquals("KO", ((JSONObject) new JSONParser().parse(resposta.getContentAsString())).get("status"));
	}

	@Test
	void obteTokenDeRequest() {
		MockHttpServletRequest peticio = new MockHttpServletRequest();
		// tokenAoc alone gives its value, but once token_id is also present token_id takes
		// precedence for both helpers.
		peticio.addParameter("tokenAoc", "t-aoc");
		assertEquals("t-aoc", helper.obteTokenDeRequest(peticio));
		assertEquals("t-aoc", compatible.obteTokenDeRequest(peticio));
		peticio.addParameter("token_id", "t-id");
		assertEquals("t-id", helper.obteTokenDeRequest(peticio));
		assertEquals("t-id", compatible.obteTokenDeRequest(peticio));
	}

	@Test
	void startDesDelServidorICallback() throws Exception {
		// A one-element array lets the handler lambda hand the callback body back to the test.
		final String[] rebut = new String[1];
		// Port 0 on the loopback address takes any free port, read back below for the callback
		// URL.
		HttpServer aplicacio = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		aplicacio.createContext("/callback", intercanvi -> {
			rebut[0] = SignaUtils.convertStreamToString(intercanvi.getRequestBody(), "UTF-8");
			// A length of -1 means the response has no body.
			intercanvi.sendResponseHeaders(200, -1);
			intercanvi.close();
		});
		aplicacio.start();
		final String directoriTemp = directori.getPath() + File.separator;
		try {
			// Each row pairs a helper's start action with its callback action so both helpers run
			// the same steps; the callback lambdas supply the temporary directory with a trailing
			// separator.
			for (Accio[] accions : new Accio[][] {
					{ helper::cridaAOCStartdesdeServidor, (d, p, r) -> helper.repRespostaAOCCallback(d, directoriTemp, p, r) },
					{ compatible::cridaAOCStartdesdeServidor, (d, p, r) -> compatible.repRespostaAOCCallback(d, directoriTemp, p, r) } }) {
				// Here the token comes from InitProcess and goes into the JSON with the third
				// argument true and the callback URL, unlike the browser flow where StartProcess
				// returns the token.
				String token = context.getBean(SignaAoc.class).peticioAOCInitProcess(dades, "app.prova");
				String json = context.getBean(SignaAoc.class).preparaJsonStartProcess(0,
						"http://127.0.0.1:" + aplicacio.getAddress().getPort() + "/callback", true, token,
						Collections.singletonList("document.pdf"), Collections.singletonList("aGFzaA=="), "SHA-1", null, dades);
				MockHttpServletResponse resposta = new MockHttpServletResponse();
				accions[0].executa(dades, peticioJson(json), resposta);
				assertEquals(200, resposta.getStatus());
				assertEquals("https://app.prova", resposta.getHeader("Access-Control-Allow-Origin"));
				assertEquals("OK", ((JSONObject) new JSONParser().parse(resposta.getContentAsString())).get("status"));

				// l'usuari signa i l'AOC envia el resultat al callback de l'aplicació
				assertEquals(200, SignaAocTest.obreFinestra(dades, token).getResponseCode());
				resposta = new MockHttpServletResponse();
				MockHttpServletRequest callback = peticioJson(rebut[0]);
				// A content type with a charset parameter must still be taken as JSON.
				callback.setContentType("application/json; charset=UTF-8");
				accions[1].executa(dades, callback, resposta);
				// A good callback answers an empty JSON object and leaves token.SIG in the
				// directory.
				assertEquals("{}", resposta.getContentAsString());
				assertTrue(new File(directori, token + ".SIG").isFile());

				resposta = new MockHttpServletResponse();
				// A KO report such as a cancellation gives 400.
				accions[1].executa(dades, peticioJson("{\"status\":\"KO\",\"error\":\"cancel·lat\"}"), resposta);
				assertEquals(400, resposta.getStatus());
			}
		} finally {
			aplicacio.stop(0);
		}

		MockHttpServletRequest peticioText = peticioJson("{}");
		peticioText.setContentType("text/plain");
		MockHttpServletResponse resposta = new MockHttpServletResponse();
		// A body not declared as JSON is refused with 400.
		helper.cridaAOCStartdesdeServidor(dades, peticioText, resposta);
		assertEquals(400, resposta.getStatus());
	}
}
