/*
 * Holds one module's AOC connection settings as plain mutable fields that TMEAdapter fills and
 * that SignaAoc and ApacheHttpConnection read. Every field starts null until its setter is called,
 * except appletBloc, which is created empty and cannot be replaced; callers add to the map it
 * returns.
 */
package cat.gencat.justicia.sig.aoc.utils;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * Dades de connexió a l'AOC d'un mòdul, llegides del TME
 */
public class DadesConnexioAoc {

	private String aocAdrGetSignature;
	private String aocAdrInitProcess;
	private String aocAdrStartSign;
	private String aocSecretSigna;
	private String aocHostSimulat;
	private String aocAdrFinestra;
	private String aocPkcs11Libs;
	private String aocDebugDir;
	/**
	 * ApacheHttpConnection reads the keys serverName, serverPort, username and password; null
	 * means requests go out directly.
	 */
	private Map<String, String> proxy;
	/**
	 * Keyed by block name with a JSON object each; TMEAdapterTest shows a SIG.Aoc_bloc property
	 * whose top-level key bloc_a ends up here.
	 */
	private final Map<String, JSONObject> appletBloc = new HashMap<String, JSONObject>();

	public String getAocAdrGetSignature() {
		return aocAdrGetSignature;
	}

	public void setAocAdrGetSignature(String aocAdrGetSignature) {
		this.aocAdrGetSignature = aocAdrGetSignature;
	}

	public String getAocAdrInitProcess() {
		return aocAdrInitProcess;
	}

	public void setAocAdrInitProcess(String aocAdrInitProcess) {
		this.aocAdrInitProcess = aocAdrInitProcess;
	}

	public String getAocAdrStartSign() {
		return aocAdrStartSign;
	}

	public void setAocAdrStartSign(String aocAdrStartSign) {
		this.aocAdrStartSign = aocAdrStartSign;
	}

	public String getAocSecretSigna() {
		return aocSecretSigna;
	}

	public void setAocSecretSigna(String aocSecretSigna) {
		this.aocSecretSigna = aocSecretSigna;
	}

	public String getAocHostSimulat() {
		return aocHostSimulat;
	}

	public void setAocHostSimulat(String aocHostSimulat) {
		this.aocHostSimulat = aocHostSimulat;
	}

	public String getAocAdrFinestra() {
		return aocAdrFinestra;
	}

	public void setAocAdrFinestra(String aocAdrFinestra) {
		this.aocAdrFinestra = aocAdrFinestra;
	}

	public String getAocPkcs11Libs() {
		return aocPkcs11Libs;
	}

	public void setAocPkcs11Libs(String aocPkcs11Libs) {
		this.aocPkcs11Libs = aocPkcs11Libs;
	}

	public String getAocDebugDir() {
		return aocDebugDir;
	}

	public void setAocDebugDir(String aocDebugDir) {
		this.aocDebugDir = aocDebugDir;
	}

	public Map<String, String> getProxy() {
		return proxy;
	}

	public void setProxy(Map<String, String> proxy) {
		this.proxy = proxy;
	}

	/**
	 * Blocs de configuració (Aoc_bloc...) que s'afegeixen a l'applet_cfg
	 */
	public Map<String, JSONObject> getAppletBloc() {
		// The field itself is returned, so entries put through this map change this object.
		return appletBloc;
	}
}
