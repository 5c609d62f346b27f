package cat.gencat.justicia.sig.aoc.compat;

/**
 * Error reportat per un servei extern (AOC), amb la clau del missatge
 * i el paràmetre que el mostren a l'usuari.
 */
public class ServeiException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String clau;

	private final String parametre;

	public ServeiException(String clau, String missatge, String parametre) {
		super(missatge);
		this.clau = clau;
		this.parametre = parametre;
	}

	public ServeiException(Throwable causa, String clau, String missatge, String parametre) {
		super(missatge, causa);
		this.clau = clau;
		this.parametre = parametre;
	}

	public String getClau() {
		return clau;
	}

	public String getParametre() {
		return parametre;
	}
}
