/*
 * Stand-in del servei TME, que no es pot obtenir aquí: respon els paràmetres d'un mòdul a partir
 * d'unes Properties amb claus <mòdul>.<CodiParam> (p. ex. SIG.AocAdrInitProcess).
 * L'aplicació el registra com a bean TMEEJBRemote en lloc de l'EJB real.
 */
package cat.gencat.justicia.simulat;

import cat.gencat.justicia.tme.ejb.TMEEJBRemote;
import cat.gencat.justicia.tme.model.xmlbeans.CercaParametresPeticioAOCDocument;
import cat.gencat.justicia.tme.model.xmlbeans.CercaParametresRespostaAOCDocument;
import cat.gencat.justicia.tme.model.xmlbeans.CercaParametresRespostaAOCDocument.CercaParametresRespostaAOC;
import cat.gencat.justicia.tme.model.xmlbeans.CercaParametresRespostaAOCDocument.CercaParametresRespostaAOC.Configuracio;

import java.util.Properties;

public class TMESimulat implements TMEEJBRemote {

	private final Properties parametres;

	public TMESimulat(Properties parametres) {
		this.parametres = parametres;
	}

	@Override
	public CercaParametresRespostaAOCDocument cercaCondicionsConfigAoc(CercaParametresPeticioAOCDocument peticio) {
		final String modul = peticio.getCercaParametresPeticioAOC().getCodiModul();
		final CercaParametresRespostaAOCDocument document = CercaParametresRespostaAOCDocument.Factory.newInstance();
		final CercaParametresRespostaAOC resposta = document.addNewCercaParametresRespostaAOC();
		for (String clau : parametres.stringPropertyNames()) {
			if (clau.startsWith(modul + ".")) {
				Configuracio config = resposta.addNewConfiguracio();
				config.setCodiParam(clau.substring(modul.length() + 1));
				config.setValorParam(parametres.getProperty(clau));
			}
		}
		if (resposta.sizeOfConfiguracioArray() == 0) {
			resposta.setDadesError("Mòdul sense configuració: " + modul);
		}
		return document;
	}
}
