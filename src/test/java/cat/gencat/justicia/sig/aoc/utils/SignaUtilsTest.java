/*
 * Checks SignaUtils' byte and file helpers on ZIPs built in memory by the zip helper. The cases
 * read a ZIP into a map of entry name to bytes, write it to a file and extract it beside that
 * file, and refuse an entry whose name climbs out of the directory. They also read a missing file,
 * extract entries held in folders, and decode UTF-8 text whose two-byte character is split between
 * two buffer reads.
 */
package cat.gencat.justicia.sig.aoc.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SignaUtilsTest {

	/**
	 * JUnit gives each test method its own new, empty directory here.
	 */
	@TempDir
	File directori;

	/** ZIP amb una entrada per cada parell nom, contingut */
	private static byte[] zip(String... nomsIContinguts) throws IOException {
		// Arguments alternate name and content, so an odd count throws
		// ArrayIndexOutOfBoundsException on the last name; a name ending in a slash makes a folder
		// entry.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream sortida = new ZipOutputStream(bytes)) {
			for (int i = 0; i < nomsIContinguts.length; i += 2) {
				sortida.putNextEntry(new ZipEntry(nomsIContinguts[i]));
				sortida.write(nomsIContinguts[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		// Read only after try-with-resources has closed the stream, which writes the ZIP's central
		// directory; earlier the bytes would be incomplete.
		return bytes.toByteArray();
	}

	@Test
	void zipEnBytesIExtretAlCostatDelFitxer() throws IOException {
		byte[] zip = zip("a.txt", "A", "b.txt", "BB");
		Map<String, byte[]> entrades = SignaUtils.obteContingutDeZipBytes(zip);
		assertEquals(2, entrades.size());
		assertArrayEquals("BB".getBytes(StandardCharsets.UTF_8), entrades.get("b.txt"));

		// The file for the token with the ZIP type, inside the temporary directory.
		File fitxer = SignaUtils.preparaFitxerAEscriure(directori.getPath(), "token", "ZIP");
		SignaUtils.escribirArchivo(new ByteArrayInputStream(zip), fitxer);
		Map<String, File> extrets = SignaUtils.obteContingutDeZipFile(fitxer);
		assertEquals(2, extrets.size());
		// Entries are extracted into the ZIP file's own directory and keyed by entry name.
		assertEquals(new File(directori, "a.txt").getCanonicalFile(), extrets.get("a.txt").getCanonicalFile());
		assertArrayEquals("A".getBytes(StandardCharsets.UTF_8), SignaUtils.leerArchivo(extrets.get("a.txt")));
	}

	@Test
	void entradaForaDelDirectoriIFitxerInexistent() throws IOException {
		File subdirectori = new File(directori, "sub");
		subdirectori.mkdir();
		File fitxer = new File(subdirectori, "maliciós.zip");
		// The entry name starts with ../, which would place it in directori instead of sub.
		SignaUtils.escribirArchivo(new ByteArrayInputStream(zip("../x.txt", "X")), fitxer);
		assertThrows(IOException.class, () -> SignaUtils.obteContingutDeZipFile(fitxer));
		// Even though extraction fails, nothing may have been written outside sub.
		assertFalse(new File(directori, "x.txt").exists());

		assertThrows(FileNotFoundException.class, () -> SignaUtils.leerArchivo(new File(directori, "no-hi-és")));
	}

	@Test
	void zipAmbCarpetes() throws IOException {
		File fitxer = new File(directori, "carpetes.zip");
		// A folder entry with empty content and a nested entry whose folder has no entry of its
		// own must both extract.
		SignaUtils.escribirArchivo(new ByteArrayInputStream(zip("carpeta/", "", "carpeta/c.txt", "C", "d/e.txt", "E")), fitxer);
		Map<String, File> extrets = SignaUtils.obteContingutDeZipFile(fitxer);
		assertArrayEquals("C".getBytes(StandardCharsets.UTF_8), SignaUtils.leerArchivo(extrets.get("carpeta/c.txt")));
		assertArrayEquals("E".getBytes(StandardCharsets.UTF_8), SignaUtils.leerArchivo(extrets.get("d/e.txt")));
	}

	@Test
	void streamUtf8AmbCaracterEntreDosBlocs() throws IOException {
		// DEFAULT_BUFFER_SIZE minus one ASCII bytes and then the two-byte é make the first buffer
		// end on é's first byte and the next one start with its second; decoding each chunk on its
		// own would break the character.
		String text = String.join("", Collections.nCopies(SignaUtils.DEFAULT_BUFFER_SIZE - 1, "a")) + "é";
		assertTrue(text.equals(SignaUtils.convertStreamToString(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), "UTF-8")));
	}
}
