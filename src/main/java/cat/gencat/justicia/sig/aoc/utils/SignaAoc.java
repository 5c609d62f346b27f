package cat.gencat.justicia.sig.aoc.utils;

import cat.gencat.justicia.sig.aoc.compat.ServeiException;
import cat.gencat.justicia.sig.aoc.compat.ServeiUncheckedException;
import cat.gencat.justicia.sig.aoc.connection.ApacheHttpConnection;
import cat.gencat.justicia.sig.aoc.connection.IHttpConnection;
import cat.gencat.justicia.utils.logger.JusticiaLogger;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.springframework.stereotype.Service;

@Service("signaAoc")
public class SignaAoc extends SignaAocCompatible {
	
	
	/******************** Constructors i mètodes utilitaris **********************/
	
	/**
	 * Constructor per defecte, utilitza la implementació
	 * ApacheHttpConnection
	 * 
	 * @see SignaAoc#SignaAoc(IHttpConnection conn)
	 */
	public SignaAoc() {
		// Spring builds the bean through this no-arg constructor, so the bean always uses
		// ApacheHttpConnection.
		this(new ApacheHttpConnection());
	}

	/**
	 * @param IHttpConnection connexió HTTP a utilitzar
	 */
	public SignaAoc(IHttpConnection conn) {
		super(conn);
	}


	/***************** Mètodes externs **************/

	/**
	 * Monta la peticio al servei AOC que conté internament la peticio initProcess  <br>
	 * 
	 * La comunicació amb el servei AOC es fa a través d'una connexió SSL/TLS.<br>
	 * 	
	 * @param DadesConnexioAoc dades de configuracio del keystore
	 * @param String host del domini que fa la peticio
	 * @param jsonString el proces de negoci que es vol fer, el json ha d'incloure els parametres 
	 * d'identificacio de client, els de proces de negoci i els de fitxers
	 * @return la resposta del servei StartProcess
	 * @throws ServeiException 
	 */
	public String iniciaAOCComposta(DadesConnexioAoc dadesConnexio, String host, String jsonStringIn) throws ServeiException{
		
		JusticiaLogger.info(getClass(),"iniciaAOCComposta(): jsonStringIn=" + jsonStringIn);
		
		String resposta;
		try{
			
			// This runs two calls. InitProcess runs without disconnecting, then StartProcess
			// receives the input JSON with its "token" key set to the new token. jsonStringIn must
			// parse to a JSON object, or the cast fails and the failure is wrapped below.
			resposta = iniciaAOCCompostaCompatible(dadesConnexio, host, jsonStringIn);
			JusticiaLogger.info(getClass(),"resposta=" + resposta);
			return resposta;
		}catch (Exception e) {
			JusticiaLogger.error(this.getClass(), e);
			// The order keeps service exceptions unchanged. Every other failure is wrapped in
			// ServeiUncheckedException, so callers only ever see these two types. That includes
			// JSON parse, I/O and security errors, and the IllegalArgumentException raised when
			// the secret is empty.
			if (e instanceof ServeiUncheckedException) throw (ServeiUncheckedException)e;
			if (e instanceof ServeiException)	throw (ServeiException)e;
			throw new ServeiUncheckedException(e);
		}
		
	}
	
	/**
	 * Passa la peticio initProcess al servei AOC <br>
	 * 
	 * La comunicació amb el servei AOC es fa a través d'una connexió SSL/TLS.<br>
	 * 	
	 * @param DadesConnexioAoc dades de configuracio del keystore
	 * @param String host del domini que fa la peticio
	 * @return el token retornat pel servei InitProcess
	 * @throws ServeiException 
	 */
	public String peticioAOCInitProcess(DadesConnexioAoc dadesConnexio, String host) throws ServeiException{
		
		JusticiaLogger.info(this.getClass(), "peticioAOCInitProcess()");
		
		String resposta;
		try{
			
			// This variant disconnects after the InitProcess call, unlike the one used inside
			// iniciaAOCComposta.
			resposta =  peticioAOCInitProcessCompatible(dadesConnexio, host);
			JusticiaLogger.info(getClass(),"resposta=" + resposta);
			return resposta;
			
		}catch (Exception e) {

			JusticiaLogger.error(this.getClass(), e);
			if (e instanceof ServeiUncheckedException) throw (ServeiUncheckedException)e;
			if (e instanceof ServeiException)	throw (ServeiException)e;
			throw new ServeiUncheckedException(e);

		}
		  
	
	}
	
	
	/**
	 * Retorna la informació de signatures a partir d'un token obtingut amb {@link SignaAoc#peticioAOCInitProcess(DadesConnexioAoc, String)} <br>
	 * 
	 * La comunicació amb el servei AOC es fa a través d'una connexió SSL/TLS.<br>
	 * 
	 * @param DadesConnexioAoc dades de configuracio del keystore
	 * @param String token el token que caracteritza el bloc de la signatura a resoldre l'informació
	 * @return un Map indexat amb el token i el contingut en bytes dels fitxers
	 * @throws ServeiException 
	 */
	public  Map<String, byte[]> peticioAOCObteSignaturaBytes(DadesConnexioAoc dadesConnexio, String host, String token) throws ServeiException{

		JusticiaLogger.info(this.getClass(), "peticioAOCObteSignaturaBytes(): token=" + token);

		Map<String, byte[]> resposta;
		try{
			// An invalid or error response gives an empty map, not an exception. A ZIP result has
			// one entry per archived file, and any other result has one entry keyed by the token.
			resposta =  peticioAOCObteSignaturaBytesCompatible(dadesConnexio, host, token);
			if (resposta != null){
				Iterator<Entry<String, byte[]>> it = resposta.entrySet().iterator();
				while (it.hasNext()){
					Entry<String, byte[]> entry = it.next();
					// Only the length is logged, never the signature bytes.
					JusticiaLogger.info(getClass(),"key="+entry.getKey()+ ", length="+ (entry.getValue()!=null?entry.getValue().length:null));
				}
			}
			return resposta;
			
		}catch (Exception e) {

			JusticiaLogger.error(this.getClass(), e);
			if (e instanceof ServeiUncheckedException) throw (ServeiUncheckedException)e;
			if (e instanceof ServeiException)	throw (ServeiException)e;
			throw new ServeiUncheckedException(e);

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
	 * @throws ServeiException 
	 */
	public  Map<String, File> peticioAOCObteSignaturaFile(DadesConnexioAoc dadesConnexio, String host, String directoriTemp, String token) throws ServeiException{

		JusticiaLogger.info(this.getClass(), "peticioAOCObteSignaturaFile(): token=" + token);

		Map<String, File> resposta;
		try{
			// directoriTemp is where the result file is written. When the content turns out to be
			// a ZIP, the name is rebuilt as directoriTemp + token + ".ZIP".
			resposta = peticioAOCObteSignaturaFileCompatible(dadesConnexio, host, directoriTemp, token);
			if (resposta != null){
				Iterator<Entry<String, File>> it = resposta.entrySet().iterator();
				while (it.hasNext()){
					Entry<String, File> entry = it.next();
					JusticiaLogger.info(getClass(),"key="+entry.getKey()+ ", file="+ (entry.getValue()!=null?entry.getValue().getAbsolutePath():null));
				}
			}
			return resposta;
			
		}catch (Exception e) {
			JusticiaLogger.error(this.getClass(), e);
			if (e instanceof ServeiUncheckedException) throw (ServeiUncheckedException)e;
			if (e instanceof ServeiException)	throw (ServeiException)e;
			throw new ServeiUncheckedException(e);

		}

	}
	
	
}
