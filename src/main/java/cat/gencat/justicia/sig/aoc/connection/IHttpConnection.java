package cat.gencat.justicia.sig.aoc.connection;

import cat.gencat.justicia.sig.aoc.utils.DadesConnexioAoc;

import java.io.File;
import java.io.IOException;

/**
 * Connexió HTTP amb els serveis de signatura de l'AOC
 */
public interface IHttpConnection {

	/**
	 * Fa un GET a la url amb les capçaleres Authorization, Origin i Date.
	 * Si desconnecta és false, la connexió queda oberta per a la crida següent.
	 * @return el cos de la resposta
	 */
	String cridaAOCambAuthoritzation(String url, String domini, String date, DadesConnexioAoc dadesConnexio,
			String auth, boolean desconnecta) throws IOException;

	/**
	 * Passa la petició StartProcess (POST del json) i tanca la connexió
	 * @return el cos de la resposta
	 */
	String peticioAOCStartProcess(DadesConnexioAoc dadesConnexio, String host, String jsonString) throws IOException;

	/**
	 * Llegeix el contingut de la url i, si fitxer no és null, l'escriu al fitxer
	 * @return els bytes llegits
	 */
	byte[] escribirArchivoTemporalUrl(DadesConnexioAoc dadesConnexio, String url, File fitxer) throws IOException;
}
