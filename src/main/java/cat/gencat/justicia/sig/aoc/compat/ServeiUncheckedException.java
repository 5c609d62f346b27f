package cat.gencat.justicia.sig.aoc.compat;

/**
 * Embolcalla com a excepció no comprovada qualsevol error inesperat
 * en la crida a un servei extern.
 */
public class ServeiUncheckedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ServeiUncheckedException(Throwable causa) {
		super(causa);
	}
}
