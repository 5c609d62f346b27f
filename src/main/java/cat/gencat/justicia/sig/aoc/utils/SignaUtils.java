package cat.gencat.justicia.sig.aoc.utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Stateless static helpers for temporary files, stream conversion and zip archives.
 */
public final class SignaUtils {
	

    /**
     * Default buffer size used when reading streams.
     */
    public static final int DEFAULT_BUFFER_SIZE = 1024 * 4;
    

	/** Creació d'un descriptor de fitxer auxiliar */
    public static File preparaFitxerAEscriure( final String dirTemp,
            final String token, final String ext )  throws IOException {

        final String strTempDir = dirTemp + File.separator;
        final File tempDir = new File(strTempDir);

        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }

        // Only the descriptor is built; the file itself is not created here. For example, dirTemp
        // "/tmp/sig", token "abc" and ext "pdf" give "/tmp/sig/abc.pdf".
        return new File(strTempDir + token + "." + ext);
    }

    /**
     * Copia el contingut d'un stream a un fitxer
     *
     * @param input
     *            stream d'entrada.
     * @param sFichero
     *            fitxer de sortida.
     *
     */
    public static void escribirArchivo( InputStream input, final File sFichero)
            throws IOException {
        // An existing file is overwritten. The input stream is left open for the caller to close.
        try (OutputStream outStream = new FileOutputStream(sFichero)) {
            final byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
            int bytesRead;
            for (bytesRead = input.read(buffer); -1 != bytesRead;
                    bytesRead = input.read(buffer)) {
                outStream.write(buffer, 0, bytesRead);
            }
        }
    }


    /*
     * Convierte un BufferedReader en un String.
     */
    public static String convertReaderToString(BufferedReader istream) throws IOException {
    	 // Reader -> String
    	String leido="";
      	// The reader is closed even when reading fails, so callers must not reuse it afterwards.
      	try
    	    {
    		  // este char [] es donde se va ir almacenando el String
    		  char[] buffer=new char[DEFAULT_BUFFER_SIZE];
    		  // StringBuilder or StringBuffer es el que forma el String final
    	      final StringBuilder stb=new StringBuilder();
    	      int numRead=0;

    	      // mientras lee del Reader lo agrega al StringBuilder o StringBuffer
    	      // Nos apoyamos del char []
    	      for( numRead=istream.read(buffer);-1!=numRead;numRead=istream.read(buffer))
    	      {
    	        stb.append(buffer, 0, numRead);
    	      }
    	      leido=stb.toString();
    	    }
    	  finally
    	    {
    	      // se cierra el Reader
    	      istream.close();
    	    }

      	return leido;
    }

	
	/*
     * Convierte un InputStream en un String.
     */
    public static String convertStreamToString( InputStream is ) throws IOException {
    	// The result depends on the JVM default charset, so the same bytes can decode differently
    	// on other platforms.
    	return convertStreamToString(is,Charset.defaultCharset().displayName());
    }
    
    /*
     * Convierte un InputStream en un String.
     */
    public static String convertStreamToString( InputStream is, final String charSetName )	throws IOException {
    	 // InputStream -> String
    	String leido = "";
    	// Closing the buffered wrapper also closes the caller's stream.
    	try (InputStream bufferIn = new BufferedInputStream(is)) {
    		// este byte [] es donde se van almacenando los bytes leidos
    		byte[] buffer=new byte[DEFAULT_BUFFER_SIZE];
    		// ByteArrayOutputStream junta todos los bytes, que se decodifican al final
    	    final ByteArrayOutputStream bytes= new ByteArrayOutputStream();
    	    int n;
		  	while ((n =bufferIn.read(buffer)) != -1) {
		  		// mientras lee del InputStream lo agrega al ByteArrayOutputStream
			  	bytes.write(buffer, 0, n);
		  	}
    		leido = bytes.toString(charSetName);
    	}
    	return leido;
    }

    
    /**
     * Obte els bytes d'un fitxer
     * @param objFile fitxer
     * @return byte[] array de bytes
     */
	public static byte[] leerArchivo( final File objFile ) throws IOException {
		if (objFile.exists()) {
			try (final FileInputStream objPdfOrigen =  new FileInputStream(objFile)) {
				// The array is sized from the file length at the time of the call.
				final int intTamano = (int) objFile.length();
				final byte arrayByte[] =  new byte[intTamano];
				objPdfOrigen.read(arrayByte, 0, intTamano);
				return arrayByte;
			}
		} else {
			// A missing file raises an exception with its absolute path instead of returning null.
			throw new FileNotFoundException(objFile.getAbsolutePath());
		}
	}
	
	/**
     * Converteix un InputStream en un array de bytes
     * @param stream stream d'entrada
     * @return byte[] array de bytes
     */
	public static byte[] streamToArrayBytes(InputStream stream) throws IOException{	
		// A null stream gives null, not an empty array.
		if (stream == null)	{
		    return null;
		}	
		try( ByteArrayOutputStream byteArray = new ByteArrayOutputStream(DEFAULT_BUFFER_SIZE) ) {	
		    byte [] buffer = new byte[DEFAULT_BUFFER_SIZE]; 
		    int c = 0 ;
		    while ((c = stream.read(buffer)) > 0){			    	
				byteArray.write(buffer, 0, c);
		    }
		    byteArray.flush();	
		    return byteArray.toByteArray();
    	}			
	}
    
    /**
     * Obte els bytes corresponents a cada fitxer del zip
     * @param zipBytes array de bytes del fitxer zip
     * @return Map<String,byte[]> bytes per nom de fitxer
     */
	public static Map<String, byte[]> obteContingutDeZipBytes(final byte[] zipBytes) throws IOException {
	    // One buffer is reused for every entry. On each entry, read returns -1 at the end of that
	    // entry, not at the end of the archive.
	    byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
	    final Map<String, byte[]> files = new HashMap<String, byte[]>();

        try(InputStream isZip = new ByteArrayInputStream(zipBytes) ) {
	            
            try(ZipInputStream zipIs = new ZipInputStream(isZip)) {
            
	            ZipEntry entry = zipIs.getNextEntry();
	            while( entry != null ) {
	                try(ByteArrayOutputStream output = new ByteArrayOutputStream()) {
	                    int bytesRead = zipIs.read(buffer);
	                    while( bytesRead != -1 ) {
	                        output.write(buffer, 0, bytesRead);
	                        bytesRead = zipIs.read(buffer);
	                    }
	                    // Directory entries map to empty arrays. A repeated entry name keeps the
	                    // last content read.
	                    files.put(entry.getName(), output.toByteArray());
	                }
	                entry = zipIs.getNextEntry();
	            }
            }
	    }
        return files;
	}
	
	
	/**
     * Extreu cada fitxer del zip al directori on es troba el zip
     * @param zipFile fitxer zip
     * @return Map<String,File> fitxer extret per nom d'entrada
     */
	public static Map<String, File> obteContingutDeZipFile( final File zipFile) throws IOException {
	    byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
	    final Map<String, File> files = new HashMap<String, File>();
	    final String path = zipFile.getParent();
	    // The canonical base ends with a separator so that a sibling such as "/data/zip2" does not
	    // pass a prefix check meant for "/data/zip". A zip with no parent resolves against the
	    // working directory.
	    final String baseDir = new File(path == null ? "" : path).getCanonicalPath() + File.separator;
        try(InputStream isZip = new FileInputStream(zipFile) ) {	            
            try(ZipInputStream zipIs = new ZipInputStream(isZip)) {
	            ZipEntry entry = zipIs.getNextEntry();
	            while( entry != null ) {
	                // An entry like "../x" canonicalises outside baseDir and is rejected before
	                // anything is written for it.
	                final File out = new File(path,entry.getName());
	                // no s'admeten entrades que surtin del directori de destinació
	                if (!out.getCanonicalPath().startsWith(baseDir)) {
	                    throw new IOException("Entrada de zip fora del directori de destinacio: " + entry.getName());
	                }
	                if (entry.isDirectory()) {
	                    out.mkdirs();
	                } else {
	                    out.getAbsoluteFile().getParentFile().mkdirs();
	                    try(OutputStream output = new FileOutputStream(out)) {
	                        int bytesRead = zipIs.read(buffer);
	                        while( bytesRead != -1 ) {
	                            output.write(buffer, 0, bytesRead);
	                            bytesRead = zipIs.read(buffer);
	                        }
	                        // If an exception stops extraction, the files already written stay on
	                        // disk.
	                        files.put(entry.getName(), out);
	                    }
	                }
	                entry = zipIs.getNextEntry();
	            }
            }
	    }
        return files;
	}
	
}
