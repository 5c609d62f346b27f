/*
 * Stand-in del servei de signatura de l'AOC, que no es pot obtenir aquí: un servidor HTTP petit a 127.0.0.1
 * amb el secret compartit de l'aplicació que fa InitProcess, StartProcess, la finestra de signatura
 * (en lloc de l'usuari que signa amb el seu certificat, signa amb un parell de claus propi) i GetSignature.
 * Adreces: /initProcess, /startProcess, /finestra?id=token, /getSignature/ (o /getSignature/url/, que respon
 * el resultat com a URL) i /resultat/token (els bytes del resultat).
 */
package cat.gencat.justicia.simulat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ServeiAocSimulat {

	private final HttpServer servidor;

	private final String secret;

	private final KeyPair claus;

	/** Petició StartProcess de cada token; buida fins que el procés s'inicia */
	private final Map<String, JSONObject> processos = new ConcurrentHashMap<String, JSONObject>();

	/** Resposta GetSignature de cada token signat */
	private final Map<String, JSONObject> resultats = new ConcurrentHashMap<String, JSONObject>();

	/**
	 * @param port port on escolta, 0 per a un de lliure
	 * @param secret secret compartit amb l'aplicació (AocSecretSigna)
	 */
	public ServeiAocSimulat(int port, String secret) throws IOException, GeneralSecurityException {
		this.secret = secret;
		KeyPairGenerator generador = KeyPairGenerator.getInstance("RSA");
		generador.initialize(2048);
		this.claus = generador.generateKeyPair();
		this.servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		this.servidor.createContext("/", this::aten);
		this.servidor.start();
	}

	public String getAdreca() {
		return "http://127.0.0.1:" + servidor.getAddress().getPort();
	}

	/** Petició StartProcess rebuda per al token */
	public JSONObject getPeticio(String token) {
		return processos.get(token);
	}

	public void atura() {
		servidor.stop(0);
	}

	private void aten(HttpExchange intercanvi) throws IOException {
		final String cami = intercanvi.getRequestURI().getPath();
		String token = cami.substring(cami.lastIndexOf('/') + 1);
		final JSONObject resposta = new JSONObject();
		resposta.put("status", "KO");
		try {
			if ("/initProcess".equals(cami)) {
				if (autoritzat(intercanvi.getRequestHeaders())) {
					token = UUID.randomUUID().toString();
					processos.put(token, new JSONObject());
					resposta.put("status", "OK");
					resposta.put("token", token);
				} else {
					resposta.put("message", "Autoritzacio incorrecta");
				}
			} else if ("/startProcess".equals(cami)) {
				JSONObject peticio = (JSONObject) new JSONParser().parse(
						new InputStreamReader(intercanvi.getRequestBody(), StandardCharsets.UTF_8));
				token = String.valueOf(peticio.get("token"));
				if (processos.containsKey(token) && processos.get(token).isEmpty()) {
					processos.put(token, peticio);
					resposta.put("status", "OK");
					resposta.put("token", token);
				} else {
					resposta.put("message", "Token desconegut o ja iniciat");
				}
			} else if ("/finestra".equals(cami)) {
				String consulta = String.valueOf(intercanvi.getRequestURI().getQuery());
				signa(consulta.substring(consulta.indexOf("id=") + 3), intercanvi);
				return;
			} else if (cami.startsWith("/resultat/") && resultats.containsKey(token)) {
				envia(intercanvi, 200, Base64.decodeBase64((String) resultats.get(token).get("signResult")));
				return;
			} else if (cami.startsWith("/getSignature/")) {
				if (!autoritzat(intercanvi.getRequestHeaders())) {
					resposta.put("error", "Autoritzacio incorrecta");
				} else if (!resultats.containsKey(token)) {
					resposta.put("error", "Token sense signatura");
				} else {
					resposta.putAll(resultats.get(token));
					if (cami.startsWith("/getSignature/url/")) {
						resposta.put("signResult", getAdreca() + "/resultat/" + token);
					}
				}
			} else {
				envia(intercanvi, 404, new byte[0]);
				return;
			}
		} catch (Exception e) {
			resposta.put("message", String.valueOf(e));
		}
		intercanvi.getResponseHeaders().set("Content-Type", "application/json");
		envia(intercanvi, 200, resposta.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * La finestra: signa cada hash de document_to_sign (una signatura, o un ZIP amb una entrada
	 * per doc_name si n'hi ha diversos) i retorna a redirectUrl o envia el resultat a callbackUrl.
	 */
	private void signa(String token, HttpExchange intercanvi) throws Exception {
		final JSONObject peticio = processos.get(token);
		if (peticio == null || peticio.isEmpty()) {
			envia(intercanvi, 404, new byte[0]);
			return;
		}
		final JSONObject config = (JSONObject) peticio.get("applet_cfg");
		final String[] noms = String.valueOf(config.get("doc_name")).split(";");
		final String[] hashos = String.valueOf(config.get("document_to_sign")).split(";");
		byte[] signatura;
		if (hashos.length == 1) {
			signatura = signaHash(hashos[0]);
		} else {
			ByteArrayOutputStream zip = new ByteArrayOutputStream();
			try (ZipOutputStream sortida = new ZipOutputStream(zip)) {
				for (int i = 0; i < hashos.length; i++) {
					sortida.putNextEntry(new ZipEntry(noms[i]));
					sortida.write(signaHash(hashos[i]));
				}
			}
			signatura = zip.toByteArray();
		}
		final JSONObject resultat = new JSONObject();
		resultat.put("status", "OK");
		resultat.put("token", token);
		resultat.put("type", hashos.length == 1 ? "SIG" : "ZIP");
		resultat.put("signResult", Base64.encodeBase64String(signatura));
		resultats.put(token, resultat);

		if (peticio.get("callbackUrl") != null) {
			HttpURLConnection callback = (HttpURLConnection) new URL((String) peticio.get("callbackUrl")).openConnection();
			callback.setDoOutput(true);
			callback.setRequestProperty("Content-Type", "application/json");
			try (OutputStream cos = callback.getOutputStream()) {
				cos.write(resultat.toString().getBytes(StandardCharsets.UTF_8));
			}
			envia(intercanvi, 200, ("callback: " + callback.getResponseCode()).getBytes(StandardCharsets.UTF_8));
		} else {
			intercanvi.getResponseHeaders().set("Location", peticio.get("redirectUrl") + "?token_id=" + token);
			envia(intercanvi, 302, new byte[0]);
		}
	}

	private byte[] signaHash(String hash) throws GeneralSecurityException {
		Signature signatura = Signature.getInstance("SHA256withRSA");
		signatura.initSign(claus.getPrivate());
		signatura.update(hash.getBytes(StandardCharsets.UTF_8));
		return signatura.sign();
	}

	/** Recalcula l'HMAC del domini (Origin) i la data (Date) i el compara amb Authorization */
	private boolean autoritzat(Headers capcaleres) throws GeneralSecurityException {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		byte[] esperat = mac.doFinal((capcaleres.getFirst("Origin") + "_" + capcaleres.getFirst("Date"))
				.getBytes(StandardCharsets.UTF_8));
		return ("SC " + Base64.encodeBase64String(esperat)).equals(capcaleres.getFirst("Authorization"));
	}

	private static void envia(HttpExchange intercanvi, int codi, byte[] cos) throws IOException {
		intercanvi.sendResponseHeaders(codi, cos.length == 0 ? -1 : cos.length);
		intercanvi.getResponseBody().write(cos);
		intercanvi.close();
	}
}
