/*
 * Stand-in de la interfície remota del servei TME (un EJB que l'aplicació obté del seu contenidor),
 * amb l'únic mètode que fa servir aquesta llibreria.
 */
package cat.gencat.justicia.tme.ejb;

import cat.gencat.justicia.tme.model.xmlbeans.CercaParametresPeticioAOCDocument;
import cat.gencat.justicia.tme.model.xmlbeans.CercaParametresRespostaAOCDocument;

public interface TMEEJBRemote {

	CercaParametresRespostaAOCDocument cercaCondicionsConfigAoc(CercaParametresPeticioAOCDocument peticio);
}
