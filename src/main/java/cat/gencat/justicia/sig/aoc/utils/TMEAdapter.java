/*
 * Asks the remote TME service for the AOC connection settings of a module and turns the returned
 * parameter list into a DadesConnexioAoc. obteDadesConnexio builds and logs the request, calls the
 * remote interface, and hands the configuration array to posaConfiguracioTme, which fills the
 * result field by field. Any failure is logged rather than thrown, so callers always get an object
 * back, possibly empty or only partly filled.
 */
package cat.gencat.justicia.sig.aoc.utils;

import cat.gencat.justicia.tme.ejb.TMEEJBRemote;
import cat.gencat.justicia.tme.model.xmlbeans.CercaParametresPeticioAOCDocument;
import cat.gencat.justicia.tme.model.xmlbeans.CercaParametresRespostaAOCDocument;
import cat.gencat.justicia.tme.model.xmlbeans.CercaParametresRespostaAOCDocument.CercaParametresRespostaAOC.Configuracio;
import cat.gencat.justicia.utils.logger.JusticiaLogger;
import cat.gencat.justicia.utils.logger.JusticiaXmlBeansLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service("tmeAdapter")
public class TMEAdapter {

	private static final String MODUL_SIG="SIG";
	@Autowired
	private TMEEJBRemote accessTME;

	/**
	 * Obté del TME les dades de connexió a l'AOC del mòdul indicat
	 * (per defecte, el mòdul SIG)
	 */
	public DadesConnexioAoc obteDadesConnexio(final String modul) {
		// Created before the try so that it is returned even when the TME call or parsing fails.
		final DadesConnexioAoc resposta= new DadesConnexioAoc();
		try {
			final CercaParametresPeticioAOCDocument envdoc = CercaParametresPeticioAOCDocument.Factory.newInstance();
			final CercaParametresPeticioAOCDocument.CercaParametresPeticioAOC env =  envdoc.addNewCercaParametresPeticioAOC();
			// Both null and "" fall back to the SIG module code.
			if( StringUtils.isEmpty(modul)){
				env.setCodiModul(MODUL_SIG);
			}else{
				env.setCodiModul(modul);
			}
			
			JusticiaXmlBeansLogger.debug(getClass(), envdoc);
			// la resposta no es registra perquè conté secrets i contrasenyes
			final CercaParametresRespostaAOCDocument retDoc =  accessTME.cercaCondicionsConfigAoc(envdoc);
			
			// When the response carries error data, the configuration array is ignored entirely
			// and the empty result is returned.
			if (retDoc.getCercaParametresRespostaAOC().isSetDadesError()){
				//error al TME
				JusticiaLogger.error(getClass(), "Error al TME: ", String.valueOf(retDoc.getCercaParametresRespostaAOC().getDadesError()));
			}else{
				Configuracio[] configs = retDoc.getCercaParametresRespostaAOC().getConfiguracioArray();
				posaConfiguracioTme(configs, resposta);
			}
		} catch (Exception ex) {
			// A ParseException thrown by posaConfiguracioTme also ends up here, so settings read
			// before the faulty JSON block stay set while later ones are lost.
			JusticiaLogger.error(getClass(), ex);
		}
		return resposta;
	}
	
	/**
	 * Carrega al objecte resposta les configuracions llegides
	 * @param configs configuracions llegides del TME
	 * @param resposta objecte resposta de les configuracions
	 * @throws ParseException 
	 */
	private static void posaConfiguracioTme(final Configuracio[] configs, DadesConnexioAoc resposta) throws ParseException{
		// Proxy settings are gathered here and only attached at the end, after every parameter has
		// been seen.
		Map<String, String> proxy= new HashMap<String, String>();
		for(Configuracio config:configs){
			
			if( "AocAdrGetSignature".equals( config.getCodiParam())){
				resposta.setAocAdrGetSignature(config.getValorParam());
			}else if( "AocAdrInitProcess".equals( config.getCodiParam())){
				resposta.setAocAdrInitProcess(config.getValorParam());
			}else if( "AocAdrStartSign".equals( config.getCodiParam())){
				resposta.setAocAdrStartSign(config.getValorParam());
			}else if( "AocSecretSigna".equals( config.getCodiParam())){
				resposta.setAocSecretSigna(config.getValorParam());
			}else if( "AocHostSimulat".equals( config.getCodiParam())){
				resposta.setAocHostSimulat(config.getValorParam());
			}else if( "AocAdrFinestra".equals( config.getCodiParam())){
				resposta.setAocAdrFinestra(config.getValorParam());				
			}else if( "AocPkcs11Libs".equals( config.getCodiParam())){
				resposta.setAocPkcs11Libs(config.getValorParam());				
			}else if( "AocDebugDir".equals( config.getCodiParam())){
				resposta.setAocDebugDir(config.getValorParam());				
			}else if( "AocProxyHost".equals( config.getCodiParam())&& !StringUtils.isEmpty(config.getValorParam())){
				proxy.put("serverName",config.getValorParam());				
			}else if( "AocProxyPort".equals( config.getCodiParam())&& !StringUtils.isEmpty(config.getValorParam())){
				proxy.put("serverPort", config.getValorParam());				
			}else if( "AocProxyUser".equals( config.getCodiParam())&& !StringUtils.isEmpty(config.getValorParam())){
				proxy.put("username", config.getValorParam());
			}else if( "AocProxyPassword".equals( config.getCodiParam())&& !StringUtils.isEmpty(config.getValorParam())){
				proxy.put("password", config.getValorParam());				
			}else if( config.getCodiParam().contains("Aoc_bloc")){
				final JSONParser jsonParser = new JSONParser();
				// The value must be a JSON object whose members are themselves objects. A syntax
				// error throws ParseException.
				Map<String,JSONObject> mapJson= (Map<String,JSONObject>) jsonParser.parse(config.getValorParam());
				for (Entry<String, JSONObject> entry : mapJson.entrySet()) {
					resposta.getAppletBloc().put(entry.getKey(),entry.getValue());
				}
			}
		}
		// The proxy is kept only if a host was given. For example, port 8080 alone yields a null
		// proxy, while host plus port yields a map with serverName and serverPort.
		if (proxy.get("serverName")==null){
			proxy=null;
		}
		resposta.setProxy(proxy);
	}
	
}
