/*
 * Runs one complete signing flow against a ServeiAocSimulat server started on a free local port,
 * with a TMESimulat as the TMEEJBRemote bean. The SIG-prefixed Properties point every AOC endpoint
 * at that server and repeat its secret. Spring then scans the sig.aoc package, so SignaAoc and
 * TMEAdapter are built over those properties, and TMEAdapter turns them into DadesConnexioAoc. The
 * steps run in order: StartProcess yields the token, the window is opened with that token as a
 * user's browser would, and only then is the signature fetched. The server is stopped in the
 * finally block whatever step fails.
 */
package cat.gencat.justicia.exemple;

import cat.gencat.justicia.sig.aoc.utils.DadesConnexioAoc;
import cat.gencat.justicia.sig.aoc.utils.SignaAoc;
import cat.gencat.justicia.sig.aoc.utils.TMEAdapter;
import cat.gencat.justicia.simulat.ServeiAocSimulat;
import cat.gencat.justicia.simulat.TMESimulat;
import cat.gencat.justicia.tme.ejb.TMEEJBRemote;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Exemple: fa la part de l'aplicació web, contra els stand-ins de l'AOC i del TME.
 */
public class ExempleSignatura {

	public static void main(String[] args) throws Exception {
		// 1.- Stand-ins: servei AOC en un port lliure i TME amb la configuració del mòdul SIG
		final ServeiAocSimulat aoc = new ServeiAocSimulat(0, "secret-exemple");
		final Properties parametres = new Properties();
		// Must equal the secret given to ServeiAocSimulat; with another value the server reports
		// an error instead of a token, as SignaAocTest checks.
		parametres.setProperty("SIG.AocSecretSigna", "secret-exemple");
		parametres.setProperty("SIG.AocAdrInitProcess", aoc.getAdreca() + "/initProcess");
		parametres.setProperty("SIG.AocAdrStartSign", aoc.getAdreca() + "/startProcess");
		parametres.setProperty("SIG.AocAdrGetSignature", aoc.getAdreca() + "/getSignature/");
		parametres.setProperty("SIG.AocAdrFinestra", aoc.getAdreca() + "/finestra");
		System.out.println("Servei AOC (stand-in) a " + aoc.getAdreca());

		// 2.- Context Spring com el de l'aplicació web
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
			// Registered before scan and refresh, so the scanned beans that need a TMEEJBRemote,
			// TMEAdapter among them, receive this TMESimulat reading the same Properties.
			context.registerBean(TMEEJBRemote.class, () -> new TMESimulat(parametres));
			context.scan("cat.gencat.justicia.sig.aoc");
			context.refresh();
			final SignaAoc signaAoc = context.getBean(SignaAoc.class);

			// 3.- Configuració, petició StartProcess per a dos documents i inici del procés
			final DadesConnexioAoc dades = context.getBean(TMEAdapter.class).obteDadesConnexio("SIG");
			final List<String> noms = Arrays.asList("primer.txt", "segon.txt");
			final List<String> hashos = new ArrayList<String>();
			for (String text : Arrays.asList("Primer document", "Segon document")) {
				// Only the Base64 of each text's SHA-1 digest is sent, never the text, and the
				// algorithm name passed below must name the same digest; names and hashes are two
				// parallel lists in the same order.
				byte[] hash = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
				hashos.add(Base64.encodeBase64String(hash));
			}
			// The third argument is false and the fourth is empty here; the server-side start in
			// SignaAocActionHelperTest instead passes true with a token from peticioAOCInitProcess
			// and a callback URL.
			final String json = signaAoc.preparaJsonStartProcess(0, "https://app.exemple/retorn", false, "", noms,
					hashos, "SHA-1", dades.getAocPkcs11Libs(), dades);
			final String resposta = signaAoc.iniciaAOCComposta(dades, "app.exemple", json);
			System.out.println("StartProcess: " + resposta);
			// The token is read from the StartProcess JSON and identifies the process in every
			// later call.
			final String token = (String) ((JSONObject) new JSONParser().parse(resposta)).get("token");
			System.out.println("Token: " + token);

			// 4.- El navegador de l'usuari obre la finestra de signatura
			final HttpURLConnection finestra = (HttpURLConnection) new URL(dades.getAocAdrFinestra() + "?id=" + token)
					.openConnection();
			// Redirects are not followed, so the printed Location shows where the window sends the
			// browser back; reading getResponseCode is what actually sends the request.
			finestra.setInstanceFollowRedirects(false);
			System.out.println("Finestra: " + finestra.getResponseCode() + " -> " + finestra.getHeaderField("Location"));

			// 5.- Obtenció de la signatura, en bytes i en fitxers
			for (Map.Entry<String, byte[]> entrada : signaAoc.peticioAOCObteSignaturaBytes(dades, "app.exemple", token).entrySet()) {
				System.out.println("Signatura " + entrada.getKey() + ": " + entrada.getValue().length + " bytes");
			}
			// A new temporary directory receives the signature files and is left in place when the
			// example ends.
			final String directori = Files.createTempDirectory("sig-aoc").toString() + File.separator;
			for (Map.Entry<String, File> entrada : signaAoc.peticioAOCObteSignaturaFile(dades, "app.exemple", directori, token).entrySet()) {
				System.out.println("Fitxer " + entrada.getKey() + ": " + entrada.getValue().getAbsolutePath());
			}
		} finally {
			// 6.- Atura el stand-in
			aoc.atura();
		}
	}
}
