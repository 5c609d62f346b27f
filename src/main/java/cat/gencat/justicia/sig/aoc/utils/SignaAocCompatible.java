package cat.gencat.justicia.sig.aoc.utils;

import cat.gencat.justicia.sig.aoc.compat.ServeiException;
import cat.gencat.justicia.sig.aoc.connection.IHttpConnection;
import cat.gencat.justicia.utils.logger.JusticiaLogger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.springframework.util.StringUtils;

public class SignaAocCompatible {

	public static final int DEFAULT_BUFFER_SIZE = 4096;

	public static final String ENCODING_UTF_8 = "UTF-8";
	public static final String ENCODING_ISO_8859_1 = "ISO-8859-1";
	

	IHttpConnection conn;
	
	/******************** Constructors i mètodes utilitaris **********************/
	
	/**
	 * 
	 * @param conn la connexio HTTP
	 */
	public SignaAocCompatible(IHttpConnection conn) {
		
		this.conn = conn;
	}
	
	
	/*
	 * 
	 * Prepara i passa la peticio IniciaProces i despres passa la peticio 
	 * de StartProcess
	 * 
	 * 
	 */
	public String iniciaAOCCompostaCompatible(DadesConnexioAoc dadesConnexio, String host, String jsonStringIn) throws ParseException, IOException, GeneralSecurityException, ServeiException{

		
		JusticiaLogger.info(getClass(),"iniciaAOCCompostaCompatible(): jsonStringIn=" + jsonStringIn);
		
		// 1.- Cridem al servei InitProcess
		String token = this.peticioAOCInitProcessCompatible(dadesConnexio,host,false);
		
		JusticiaLogger.info(getClass(),"iniciaAOCCompostaCompatible(): token=" + token);
		
		// 2.- Preparem la petició
		
		JSONParser parser = new JSONParser();
		
		// 2.1.- Parsejem la petició
		
		Object obj = parser.parse(jsonStringIn);
		
		@SuppressWarnings("unchecked")
		Map<String, String> map = (Map<String, String>)obj;

		// 2.2.- Afegim token
		map.put("token", token);

		// 3.- La tornem a serialitzar per passar-la de nou
		
		String resposta =  conn.peticioAOCStartProcess(dadesConnexio, host, new JSONObject(map).toString());


		JusticiaLogger.info(getClass(),"iniciaAOCCompostaCompatible(): resposta=" + resposta);
		return resposta;

	}

	
	
	
	public String peticioAOCInitProcessCompatible(DadesConnexioAoc dadesConnexio, String host) throws GeneralSecurityException, IOException, ServeiException{
		
		return peticioAOCInitProcessCompatible( dadesConnexio,  host,true);
		
	}
	
	/**
	 * 
	 * Passa la petició InitProcess
	 * 
	 * 
	 * @param dadesConnexio
	 * @param host
	 * @param desconnecta
	 * @return el token de la resposta
	 * @throws GeneralSecurityException
	 * @throws IOException
	 * @throws ServeiException
	 */
	public String peticioAOCInitProcessCompatible(DadesConnexioAoc dadesConnexio, String host, boolean desconnecta) throws GeneralSecurityException, IOException,  ServeiException{
		
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		String date = sdf.format(new Date());
		
		String domini="https://"+host;
		// Prepara el codi d'autorització
		String auth = preparaAuthAOCCompatible(dadesConnexio.getAocSecretSigna(), domini, date);
		
		String jsonString = this.conn.cridaAOCambAuthoritzation(dadesConnexio.getAocAdrInitProcess(), domini, date, dadesConnexio, auth, desconnecta);
		
		return obteTokenDeResposta(jsonString);


	}

	
	/*
	 * 
	 * Prepara la petició StartProcess
	 * 
	 * 
	 */
	public String preparaJsonStartProcess(int keystoreType, String urlRespostaIn, boolean isCallback, String token, 
							  List<String> namesDocs, List<String> hashDocs, String hashType, String pkcs11libs,
							  DadesConnexioAoc dadesConnexio)	throws IOException {	
		
		StringBuilder docNames = new StringBuilder();
		StringBuilder docHashes = new StringBuilder();
		
		boolean separador=false;
		for (String nameDoc: namesDocs){
			
			if (separador) docNames.append(';');
			docNames.append(nameDoc);
			// La primera volta no posa ';'
			separador=true;
			
		}

		separador=false;
		for (String hashDoc: hashDocs){
			
			if (separador) docHashes.append(';');
			docHashes.append(hashDoc);
			// La primera volta no posa ';'
			separador=true;
			
		}

		// Prepara el json object
		JSONObject jsobj = new JSONObject(); // json general de la petició
		JSONObject jsapp = new JSONObject(); // applet_cfg

		// Si la url ja conté ? hi afegeix el parametre &tokenpar=
		String urlResposta = urlRespostaIn;
		if (urlResposta.contains("?")){
			
			urlResposta = urlResposta.concat("&tokenpar=");
			
		}
		if (isCallback)
			jsobj.put("callbackUrl", urlResposta);
		else
			jsobj.put("redirectUrl", urlResposta);
		
		jsobj.put("token", token);
				
		jsapp.put("keystore_type", keystoreType);
		jsapp.put("signature_mode", 12);
		jsapp.put("doc_type", 3);
		jsapp.put("hash_algorithm", hashType);				
		jsapp.put("pkcs11_files", pkcs11libs);
		jsapp.put("doc_name", docNames.toString());								
		jsapp.put("document_to_sign", docHashes.toString());
		jsapp.putAll(dadesConnexio.getAppletBloc());
				
		jsobj.put("applet_cfg", jsapp);
		
		return jsobj.toString();
		
		
	}

	
	/**
	 * Retorna la informació de signatures a partir d'un token obtingut amb {@link SignaAoc#peticioAOCInitProcess(DadesConnexioAoc, String)} <br>
	 * 
	 * La comunicació amb el servei AOC es fa a través d'una connexió SSL/TLS.<br>
	 * 
	 * @param DadesConnexioAoc dades de configuracio del keystore
	 * @param String token el token que caracteritza el bloc de la signatura a resoldre l'informació
	 * @return un Map indexat amb el token i el contingut en bytes dels fitxers
	 * @throws GeneralSecurityException
	 * @throws IOException
	 */
	public Map<String, byte[]> peticioAOCObteSignaturaBytesCompatible(DadesConnexioAoc dadesConnexio, String host, String token) throws GeneralSecurityException, IOException{

		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		String date = sdf.format(new Date());
		
		String domini="https://"+host;
				
		// Rep el tipus de fitxer de la resposta
		StringBuilder tipFitx = new StringBuilder();

		String auth = preparaAuthAOCCompatible(dadesConnexio.getAocSecretSigna(), domini, date);

		String jsonString = this.conn.cridaAOCambAuthoritzation(dadesConnexio.getAocAdrGetSignature() + token, domini, date, dadesConnexio, auth, true);
			
		byte [] resposta = this.respostaGetSignaturaAocBytes(dadesConnexio, jsonString, tipFitx); 

		if (resposta == null) return new HashMap<String, byte[]>();

		// Si es un ZIP obté el conjunt 
		if (tipFitx.toString().equalsIgnoreCase("ZIP")){
			
			return SignaUtils.obteContingutDeZipBytes(resposta);					
				
		}
		// Si es un fitxer senzill retorna el map amb un sol element
		else{
			
			Map<String, byte[]> out = new HashMap<String, byte[]>(); 
			out.put(token, resposta);
			return out;
			
		}
	
	}
	
	
	/**
	 * Retorna la informació de signatures a partir d'un token obtingut amb {@link SignaAoc#peticioAOCInitProcess(DadesConnexioAoc, String)} <br>
	 * 
	 * La comunicació amb el servei AOC es fa a través d'una connexió SSL/TLS.<br>
	 * 
	 * @param DadesConnexioAoc dades de configuracio del keystore
	 * @param String token el token que caracteritza el bloc de la signatura a resoldre l'informació
	 * @return un Map indexat amb el token i el contingut en objectes File dels fitxers
	 * @throws GeneralSecurityException
	 * @throws IOException
	 */
	public  Map<String, File> peticioAOCObteSignaturaFileCompatible(DadesConnexioAoc dadesConnexio, String host, String directoriTemp, String token) throws GeneralSecurityException, IOException{

		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		String date = sdf.format(new Date());
		
		String domini="https://"+host;
	
		// Prepara el codi d'autorització
		String auth = preparaAuthAOCCompatible(dadesConnexio.getAocSecretSigna(), domini, date);


		String jsonString = this.conn.cridaAOCambAuthoritzation(dadesConnexio.getAocAdrGetSignature() + token, domini , date, dadesConnexio, auth, true);
		
		File resposta = this.respostaGetSignaturaAocFile(dadesConnexio, directoriTemp, jsonString);		

		if (resposta == null) return new HashMap<String, File>();

		if (resposta.getName().toUpperCase().endsWith(".ZIP")){
			return SignaUtils.obteContingutDeZipFile(resposta);					
		}else{
			Map<String, File> out = new HashMap<String, File>(); 
			out.put(token, resposta);
			return out;
		}


	}

	
	/**
	 * Nomes obte els bytes per si es vol tractar de calaix
	 * 
	 * El StringBuilder respTipFitxer rep el tipus del fitxer obtingut.
	 * 
	 * @param dadesConnexio
	 * @param jSonString
	 * @param respTipFitxer
	 * @return els bytes de la signatura, o null si la resposta no és vàlida
	 * 
	 */
	public byte[] respostaGetSignaturaAocBytes(DadesConnexioAoc dadesConnexio, String jSonString,  StringBuilder respTipFitxer)
			 throws IOException {

		byte[] resposta = null;
		JSONParser parser = new JSONParser();

		try {
			Object obj = parser.parse(jSonString);
			
			if (obj instanceof Map){
				
				@SuppressWarnings("unchecked")
				Map<String, String> map = (Map<String, String>)obj;
				
				if ("OK".equals(map.get("status"))) {
					
					String token = map.get("token");
					String signResult = map.get("signResult");
					String type = map.get("type");

					if (!StringUtils.isEmpty(token) && !StringUtils.isEmpty(signResult) && !StringUtils.isEmpty(type)
							&& esNomFitxerSimple(token) && esNomFitxerSimple(type)) {

						if (signResult.startsWith("http")) {
							// Nomes llegeix la URL i distribuim el contingut
							
							resposta = conn.escribirArchivoTemporalUrl(dadesConnexio, signResult, null);
							

						} else {
							// Nomes obte el contingut 
							resposta = Base64.decodeBase64(signResult.getBytes(ENCODING_ISO_8859_1));
						}

						// Comprova que el type és correcte (capçalera 'PK' d'un ZIP)
						if (80 == resposta[0] && 75 == resposta[1]
								&& !"ZIP".equals(type)) {
							
							JusticiaLogger.error(this.getClass(), "Resposta Ok però el tipus indicat és incorrecte: ", type, ", quan de fet és un ZIP");
							respTipFitxer.append("ZIP");

						} else{

							respTipFitxer.append(type);

						}

					} else {
						
						JusticiaLogger.error(this.getClass(), "Resposta Ok però mal formada: ", jSonString);
						
					}
					
					// Petició de debug
					if (!StringUtils.isEmpty(dadesConnexio.getAocDebugDir()) && resposta != null) {
						String pathname = dadesConnexio.getAocDebugDir()
								+ token
								+ "."
								+  respTipFitxer.toString();
						File sFichero = new File(pathname);
						ByteArrayInputStream input = new ByteArrayInputStream(resposta);
						try {
							SignaUtils.escribirArchivo(input, sFichero);
						} catch (IOException e) {
							JusticiaLogger.error(this.getClass(), e);
						} finally{
							input.close();
						}	
					}

				} else {
					
					// Resposta amb error
					JusticiaLogger.error(this.getClass(), "Resposta amb error de la crida AOC de resposta: ");

					if (StringUtils.isEmpty(map.get("error"))) {
						JusticiaLogger.error(this.getClass(), jSonString);
					} else {
						JusticiaLogger.error(this.getClass(), map.get("error"));
					}
					
				}
				
			} else{
				JusticiaLogger.error(this.getClass(), "Resposta invàlida de la crida AOC de resposta: ", String.valueOf(obj));
			}
			

		} catch (ParseException e) {
			JusticiaLogger.error(this.getClass(), "Error en el parseig de la crida AOC de resposta: ", jSonString);
			JusticiaLogger.error(this.getClass(), e);
		}

		return resposta;
	}
	
	
	/**
	 * 
	 * Tracta la resposta de GetSignatura i n'escriu el contingut en un fitxer
	 * 	
	 * @param dadesConnexio
	 * @param directoriTemp
	 * @param jSonString
	 * @return el fitxer escrit, o null si la resposta no és vàlida
	 * @throws IOException
	 * 
	 */
	public File respostaGetSignaturaAocFile(DadesConnexioAoc dadesConnexio, String directoriTemp, String jSonString) throws IOException {
	
		// Fitxer de resposta, per defecte null
		File resposta = null;
		
		JSONParser parser = new JSONParser();

		try {
			Object obj = parser.parse(jSonString);
			
			if (obj instanceof Map){
				
				@SuppressWarnings("unchecked")
				Map<String, String> map = (Map<String, String>)obj;
				
				if ("OK".equals(map.get("status"))) {
					
					String token = map.get("token");
					String signResult = map.get("signResult");
					String type = map.get("type");

					JusticiaLogger.debug(this.getClass(), "Resposta AOC per a token: ", token, " en tipus: ", type);

					if (!StringUtils.isEmpty(token)
							&& !StringUtils.isEmpty(signResult) 
							&& !StringUtils.isEmpty(type)
							&& esNomFitxerSimple(token)
							&& esNomFitxerSimple(type)) {

						resposta = SignaUtils.preparaFitxerAEscriure(directoriTemp, token, type);

						if (signResult.startsWith("http")) {
							// Nomes llegeix la URL i distribuim el contingut
							conn.escribirArchivoTemporalUrl(dadesConnexio, signResult, resposta);
							
				
						} else {
							// Nomes obte el contingut i el retorna
							byte[] data = Base64.decodeBase64(signResult.getBytes(ENCODING_ISO_8859_1));
							SignaUtils.escribirArchivo(new ByteArrayInputStream(data), resposta);

							// Comprova que el type és correcte (capçalera 'PK' d'un ZIP)
							if (80 == data[0] && 75 == data[1]
									&& !"ZIP".equals(type)) {
								
								JusticiaLogger.error(this.getClass(), "Resposta Ok però el tipus indicat és incorrecte: ", type, ", quan de fet és un ZIP");

								resposta.renameTo(new File(directoriTemp + token + ".ZIP"));
								resposta = new File(directoriTemp + token + ".ZIP");

							}
						} 
						
					} else {
						JusticiaLogger.error(this.getClass(), "Resposta Ok però mal formada: ", jSonString);
					}

				} else {
					
					// Resposta amb error
					JusticiaLogger.error(this.getClass(), "Resposta amb error de la crida AOC de resposta: ");

					if (StringUtils.isEmpty(map.get("error"))) {
						JusticiaLogger.error(this.getClass(), jSonString);
					} else {
						JusticiaLogger.error(this.getClass(), map.get("error"));
					}
				}
				
			} else{
				JusticiaLogger.error(this.getClass(), "Resposta invàlida de la crida AOC de resposta: ", String.valueOf(obj));
			}

		} catch (ParseException e) {
			JusticiaLogger.error(this.getClass(), "Error en el parseig de la crida AOC de resposta: ", jSonString);
			JusticiaLogger.error(this.getClass(), e);
		}

		return resposta;

	}
	
	
	/**
	 * Prepara el codi d'autorització HMAC-SHA256 a partir del domini i la data
	 * 
	 * @param secret
	 * @param domini
	 * @param date
	 * @return
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 * @throws UnsupportedEncodingException
	 * @throws IllegalArgumentException
	 */
	protected static String preparaAuthAOCCompatible(String secret, String domini, String date)
			throws  NoSuchAlgorithmException, InvalidKeyException, UnsupportedEncodingException, IllegalArgumentException {

		if (StringUtils.isEmpty(secret))
				throw new IllegalArgumentException("errores.sig.cridaAOC.faltaSecretConfiguracioTME");
		

		final String algoritme = "HmacSHA256";

		
		String dades = domini + "_" + date;

		Mac mac = Mac.getInstance(algoritme);
		mac.init(new SecretKeySpec(secret.getBytes(ENCODING_UTF_8), algoritme));

		byte[] digest = mac.doFinal(dades.getBytes(ENCODING_UTF_8));
		
		
		String auth = "SC ".concat(new String(Base64.encodeBase64(digest),ENCODING_UTF_8));

		if (auth.indexOf('\n') > 0) {			
			auth = auth.replace("\r\n", "").replace("\n\r", "").replace("\n","");
		}
		
		return auth;
	}

	/**
	 * Indica si el valor es pot fer servir com a part d'un nom de fitxer
	 * sense sortir del directori on s'escriu.
	 */
	private static boolean esNomFitxerSimple(String nom) {
		return nom.indexOf('/') < 0 && nom.indexOf('\\') < 0 && nom.indexOf('\u0000') < 0
				&& !".".equals(nom) && !"..".equals(nom);
	}

	protected String obteTokenDeResposta(String jsonString) throws ServeiException {
		
		JSONParser parser = new JSONParser();

		try {
			Object obj = parser.parse(jsonString);
			
			if (!(obj instanceof Map))
				throw new ServeiException("errores.sig.cridaAOC.errorObjecteInesperat", "error resposta:" + obj, String.valueOf(obj));
			
			@SuppressWarnings("unchecked")
			Map<String, String> map = (Map<String, String>)obj;
			
			if ("OK".equals(map.get("status"))) {
				
				return map.get("token");
				
			} else {
				
				throw new ServeiException("errores.sig.cridaAOC.errorReportat", "error resposta:" + map.get("message"), map.get("message"));
				
			}
			
		} catch (ParseException e) {

			throw new ServeiException(e, "errores.sig.cridaAOC.errorParseigResposta", "error de parseig: " + jsonString, jsonString);

		}


	}
	
}
