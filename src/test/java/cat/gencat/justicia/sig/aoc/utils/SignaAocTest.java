/*
 * Exercises SignaAoc against one ServeiAocSimulat started on a free port for the whole class, with
 * DadesConnexioAoc built by hand to point at it. Each signing test first calls signa, which starts
 * a process, reads the token and opens the signature window, and only then fetches the result as
 * bytes and as files. The cases cover a good, wrong and empty secret, a call routed through a
 * proxy, a single signature with a debug copy, two documents returned directly or as a URL, an
 * unknown token, and a ZIP reported with the SIG type.
 */
package cat.gencat.justicia.sig.aoc.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cat.gencat.justicia.sig.aoc.compat.ServeiException;
import cat.gencat.justicia.sig.aoc.compat.ServeiUncheckedException;
import cat.gencat.justicia.sig.aoc.connection.ApacheHttpConnection;
import cat.gencat.justicia.simulat.ServeiAocSimulat;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SignaAocTest {

	/**
	 * Passed as host to every SignaAoc call; for StartProcess ApacheHttpConnection sends it as the
	 * https Origin.
	 */
	private static final String HOST = "app.prova";

	private static ServeiAocSimulat aoc;

	/**
	 * JUnit gives each test method its own new, empty directory here.
	 */
	@TempDir
	File directori;

	@BeforeAll
	static void iniciaAoc() throws Exception {
		// Port 0 takes any free port; getAdreca then gives the base URL that every endpoint is
		// built on.
		aoc = new ServeiAocSimulat(0, "secret-prova");
	}

	@AfterAll
	static void aturaAoc() {
		aoc.atura();
	}

	/**
	 * A fresh object on each call, so a test can change the secret or an address without affecting
	 * another test; the secret must match the one the server was started with.
	 */
	private static DadesConnexioAoc dades() {
		DadesConnexioAoc dades = new DadesConnexioAoc();
		dades.setAocSecretSigna("secret-prova");
		dades.setAocAdrInitProcess(aoc.getAdreca() + "/initProcess");
		dades.setAocAdrStartSign(aoc.getAdreca() + "/startProcess");
		dades.setAocAdrGetSignature(aoc.getAdreca() + "/getSignature/");
		dades.setAocAdrFinestra(aoc.getAdreca() + "/finestra");
		return dades;
	}

	/** Obre la finestra de signatura del token com ho fa el navegador de l'usuari, sense seguir la redirecció */
	public static HttpURLConnection obreFinestra(DadesConnexioAoc dades, String token) throws IOException {
		// Public so SignaAocActionHelperTest drives the window the same way; the request is only
		// sent when the caller reads a response code or a header.
		HttpURLConnection finestra = (HttpURLConnection) new URL(dades.getAocAdrFinestra() + "?id=" + token).openConnection();
		finestra.setInstanceFollowRedirects(false);
		return finestra;
	}

	/** Inicia un procés per als documents i l'usuari els signa a la finestra; retorna el token */
	private static String signa(SignaAoc signaAoc, DadesConnexioAoc dades, String... noms) throws Exception {
		// One hash per name, in the same order as the names.
		List<String> hashos = new ArrayList<String>();
		for (String nom : noms) {
			hashos.add("hash-" + nom);
		}
		// PKCS#11 libraries are passed as null here, where the example passes
		// dades.getAocPkcs11Libs().
		String json = signaAoc.preparaJsonStartProcess(0, "https://app.prova/retorn", false, "", Arrays.asList(noms),
				hashos, "SHA-1", null, dades);
		JSONObject resposta = (JSONObject) new JSONParser().parse(signaAoc.iniciaAOCComposta(dades, HOST, json));
		assertEquals("OK", resposta.get("status"));
		String token = (String) resposta.get("token");
		// signa returns only after the window has answered with the 302 that sends the browser
		// back to the return URL.
		assertEquals(302, obreFinestra(dades, token).getResponseCode());
		return token;
	}

	@Test
	void initProcessAmbSecretCorrecteErroniIBuit() throws Exception {
		SignaAoc signaAoc = new SignaAoc();
		DadesConnexioAoc dades = dades();
		// A non-empty result means the server accepted the secret; SignaAocActionHelperTest uses
		// this same value as a process token.
		assertFalse(signaAoc.peticioAOCInitProcess(dades, HOST).isEmpty());

		// pel proxy de la configuració: el mateix stand-in fa de proxy cap a un host que no existeix
		DadesConnexioAoc perProxy = dades();
		// The .invalid domain never resolves, so this call can only succeed if the request really
		// goes through the proxy settings, which point at the same server's port.
		perProxy.setAocAdrInitProcess("http://aoc.invalid/initProcess");
		Map<String, String> proxy = new HashMap<String, String>();
		proxy.put("serverName", "127.0.0.1");
		// Only serverName and serverPort are set, so no proxy credentials are added.
		proxy.put("serverPort", String.valueOf(URI.create(aoc.getAdreca()).getPort()));
		perProxy.setProxy(proxy);
		assertFalse(signaAoc.peticioAOCInitProcess(perProxy, HOST).isEmpty());

		// A wrong secret is refused by the server and comes back as a checked ServeiException with
		// the errorReportat key.
		dades.setAocSecretSigna("un-altre");
		ServeiException error = assertThrows(ServeiException.class, () -> signaAoc.peticioAOCInitProcess(dades, HOST));
		assertEquals("errores.sig.cridaAOC.errorReportat", error.getClau());

		// An empty secret surfaces as the unchecked ServeiUncheckedException instead, so callers
		// see both kinds of exception.
		dades.setAocSecretSigna("");
		assertThrows(ServeiUncheckedException.class, () -> signaAoc.peticioAOCInitProcess(dades, HOST));
	}

	@Test
	void signaturaDUnDocumentEnBytesIFitxerAmbCopiaDeDebug() throws Exception {
		SignaAoc signaAoc = new SignaAoc();
		DadesConnexioAoc dades = dades();
		// The debug setting is a path prefix: the fetched signature is also copied to that prefix
		// plus the token plus .SIG, which the assertion on the bytes below reads back.
		dades.setAocDebugDir(directori.getPath() + File.separator + "debug-");
		String token = signa(signaAoc, dades, "document.pdf");

		Map<String, byte[]> bytes = signaAoc.peticioAOCObteSignaturaBytes(dades, HOST, token);
		assertEquals(1, bytes.size());
		// With one document the map has a single entry keyed by the token, and the server's
		// signature is 256 bytes long.
		assertEquals(256, bytes.get(token).length);
		assertArrayEquals(bytes.get(token), SignaUtils.leerArchivo(new File(directori, "debug-" + token + ".SIG")));

		// The directory is given without a trailing separator here and the file still lands inside
		// it, named token.SIG.
		Map<String, File> fitxers = signaAoc.peticioAOCObteSignaturaFile(dades, HOST, directori.getPath(), token);
		assertEquals(new File(directori, token + ".SIG").getCanonicalFile(), fitxers.get(token).getCanonicalFile());
		assertArrayEquals(bytes.get(token), SignaUtils.leerArchivo(fitxers.get(token)));
	}

	@Test
	void signaturaDeDosDocumentsEnZipIComAUrl() throws Exception {
		SignaAoc signaAoc = new SignaAoc();
		DadesConnexioAoc dades = dades();
		String token = signa(signaAoc, dades, "a.pdf", "b.pdf");

		Map<String, byte[]> bytes = signaAoc.peticioAOCObteSignaturaBytes(dades, HOST, token);
		// With two documents the result is keyed by document name instead of token.
		assertEquals(2, bytes.size());
		assertEquals(256, bytes.get("b.pdf").length);

		// el resultat com a URL es descarrega
		dades.setAocAdrGetSignature(aoc.getAdreca() + "/getSignature/url/");
		assertArrayEquals(bytes.get("a.pdf"), signaAoc.peticioAOCObteSignaturaBytes(dades, HOST, token).get("a.pdf"));
		// With a trailing separator this time; each document's file is written into the directory
		// under the document's own name.
		Map<String, File> fitxers = signaAoc.peticioAOCObteSignaturaFile(dades, HOST, directori.getPath() + File.separator, token);
		assertEquals(2, fitxers.size());
		assertEquals(new File(directori, "b.pdf").getCanonicalFile(), fitxers.get("b.pdf").getCanonicalFile());
		assertArrayEquals(bytes.get("b.pdf"), SignaUtils.leerArchivo(fitxers.get("b.pdf")));
	}

	@Test
	void respostaKOIZipAmbTipusErroni() throws Exception {
		// l'AOC respon un ZIP però el tipus diu SIG
		SignaAoc signaAoc = new SignaAoc(new ApacheHttpConnection() {
			@Override
			public String cridaAOCambAuthoritzation(String url, String domini, String date, DadesConnexioAoc dadesConnexio,
					String auth, boolean desconnecta) throws IOException {
				// Every quoted ZIP in an authorised response becomes quoted SIG, so SignaAoc
				// receives a ZIP body labelled as a SIG.
				return super.cridaAOCambAuthoritzation(url, domini, date, dadesConnexio, auth, desconnecta)
						.replace("\"ZIP\"", "\"SIG\"");
			}
		});
		DadesConnexioAoc dades = dades();
		// An unknown token gives empty maps, not an exception.
		assertTrue(signaAoc.peticioAOCObteSignaturaBytes(dades, HOST, "desconegut").isEmpty());
		assertTrue(signaAoc.peticioAOCObteSignaturaFile(dades, HOST, directori.getPath(), "desconegut").isEmpty());

		// signa also goes through the overriding connection, but StartProcess and downloads are
		// left unchanged.
		String token = signa(signaAoc, dades, "a.pdf", "b.pdf");
		assertEquals(2, signaAoc.peticioAOCObteSignaturaBytes(dades, HOST, token).size());
		Map<String, File> fitxers = signaAoc.peticioAOCObteSignaturaFile(dades, HOST, directori.getPath() + File.separator, token);
		// Despite the SIG label both entries are extracted into separate files.
		assertEquals(2, fitxers.size());
		assertTrue(fitxers.get("a.pdf").isFile());
	}
}
