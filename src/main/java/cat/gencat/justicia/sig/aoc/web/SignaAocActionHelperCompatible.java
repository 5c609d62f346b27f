/*
 * Offers the same three request handlers and token lookup as SignaAocActionHelper, but as a plain
 * object holding its own IHttpConnection. repRespostaAOCCallback and cridaInicialAOCSignatura wrap
 * that connection in a new SignaAocCompatible, while cridaAOCStartdesdeServidor calls it directly.
 * The connection, given to the constructor or to setConn, must therefore be set before any handler
 * runs. Unlike the other helper, cridaInicialAOCSignatura writes the result to the response itself
 * and turns failures into a JSON error body instead of throwing.
 */
package cat.gencat.justicia.sig.aoc.web;

import cat.gencat.justicia.sig.aoc.connection.IHttpConnection;
import cat.gencat.justicia.sig.aoc.utils.DadesConnexioAoc;
import cat.gencat.justicia.sig.aoc.utils.SignaAocCompatible;
import cat.gencat.justicia.sig.aoc.utils.SignaUtils;
import cat.gencat.justicia.utils.logger.JusticiaLogger;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.springframework.util.StringUtils;

public class SignaAocActionHelperCompatible {

	private static final String ENCODING_UTF_8 = "UTF-8";
	
	/**
	 * Shared by every call on this instance; stays null after the no-argument constructor until
	 * setConn is called.
	 */
	private IHttpConnection conn;
	
	public SignaAocActionHelperCompatible() {}
	
	public SignaAocActionHelperCompatible(IHttpConnection conn) {
		this.conn = conn;
	}
	
	public IHttpConnection getConn() {
		return conn;
	}
	
	public void setConn(IHttpConnection conn) {
		this.conn = conn;
	}

	/**
	 * Replies 200 with "{}" when the callback JSON yields a file, and 400 for a null file or a
	 * non-JSON Content-Type.
	 */
	public void repRespostaAOCCallback(final DadesConnexioAoc dadesConnexio, String directoriTemp,
			HttpServletRequest request, HttpServletResponse response) throws IOException {
		
		if (StringUtils.startsWithIgnoreCase(request.getContentType(), "application/json")) {
			// Set before getReader() so the body is decoded as UTF-8.
			request.setCharacterEncoding(ENCODING_UTF_8);
			final String jsonString = SignaUtils.convertReaderToString(request.getReader());

			SignaAocCompatible signaAoc = new SignaAocCompatible(conn);
			File resposta = signaAoc.respostaGetSignaturaAocFile(dadesConnexio, directoriTemp, jsonString);

			if (resposta != null) {
				JusticiaLogger.info(this.getClass(), "fitxer creat: ", resposta.getAbsolutePath());
				response.setContentType("application/json");
				response.setHeader("Cache-Control", "no-cache");
				response.setStatus(HttpServletResponse.SC_OK);
				response.setCharacterEncoding(ENCODING_UTF_8);
				response.getWriter().write("{}");
				response.flushBuffer();
			} else {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			}
		} else {
			JusticiaLogger.error(this.getClass(), "Petició amb un contextType erroni: ", request.getContentType());
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
		}
	}

	/**
	 * Relays the browser's JSON to conn and streams the reply back verbatim, echoing the request's
	 * Origin as the allowed origin.
	 */
	public void cridaAOCStartdesdeServidor(final DadesConnexioAoc dadesConnexio, 
			final HttpServletRequest request, final HttpServletResponse response) throws IOException {

		if (StringUtils.startsWithIgnoreCase(request.getContentType(), "application/json")) {
			request.setCharacterEncoding(ENCODING_UTF_8);
			final String jsonString = SignaUtils.convertReaderToString(request.getReader());
			// A non-empty "host" parameter overrides the Host header.
			String host = request.getParameter("host");
			if (StringUtils.isEmpty(host)) {
				host = request.getHeader("Host");
			}
			String respostaConn = conn.peticioAOCStartProcess(dadesConnexio, host, jsonString);

			response.setContentType("application/json");
			response.setHeader("Access-Control-Allow-Origin", request.getHeader("origin"));
			response.setHeader("Access-Control-Allow-Headers", "Content-Type");
			response.setHeader("Allow", "POST, OPTIONS");
			response.setHeader("Cache-Control", "no-cache");
			response.setStatus(HttpServletResponse.SC_OK);
			response.setCharacterEncoding(ENCODING_UTF_8);
			// Content-Length is the UTF-8 byte count; a reply containing one "é" is one byte
			// longer than its character count.
			byte[] bytes = respostaConn.getBytes(ENCODING_UTF_8);
			response.setContentLength(bytes.length);
			
			ServletOutputStream ostream = response.getOutputStream();
			ostream.write(bytes);
			ostream.flush();
			response.flushBuffer();
			ostream.close();
		} else {
			JusticiaLogger.error(this.getClass(), "Petició amb un contextType erroni: ", request.getContentType());
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
		}
	}
	
	
	/**
	 * Always writes a JSON response. It sends 200 with the service's reply, possibly enriched with
	 * "windowUrl", or 400 with {"status":"KO","message":...} when any exception escapes the main
	 * try block.
	 */
	public void cridaInicialAOCSignatura(final DadesConnexioAoc dadesConnexio, HttpServletRequest request, HttpServletResponse response) {
			
			String userAgent = request.getHeader("User-Agent");
			
			int keystore = 0;
			
			// keystore is 1 only for a User-Agent containing "Windows NT", otherwise 0, and is
			// forwarded to preparaJsonStartProcess.
			if (userAgent != null && userAgent.contains("Windows NT")) {
			  keystore = 1;
			}
			
			String resposta = "";
			int estat = HttpServletResponse.SC_OK;
			try {
				SignaAocCompatible aoc = new SignaAocCompatible(conn);
				
    			// Attributes set by a forwarding component take precedence over request
    			// parameters.
    			String[] hashDocs = (String[]) request.getAttribute("hashdocs");
    			String[] nameDocs = (String[]) request.getAttribute("namedocs");
    			String urlRedirect = (String) request.getAttribute("urlResposta");
    			String jsonMsg = (String) request.getAttribute("jsonMsg");
    			
    			if (hashDocs == null) {
    				hashDocs = request.getParameterValues("hashdocs");
    			}

    			if (nameDocs == null) {
    				nameDocs = request.getParameterValues("namedocs");
    			}
    			if (urlRedirect == null) {
    				urlRedirect = request.getParameter("urlResposta");
    			}
    			
    			if (jsonMsg == null) {
    				jsonMsg = request.getParameter("jsonMsg");
    			}
    			
    			String host;
    			if (!StringUtils.isEmpty(dadesConnexio.getAocHostSimulat())) {
    				host = dadesConnexio.getAocHostSimulat();
    			} else {
    				host = request.getHeader("Host");
    			}
				
				// Without a ready jsonMsg, namedocs and hashdocs go through Arrays.asList. Any
				// exception raised while building or sending the message falls to the outer catch
				// and becomes a 400.
				if (StringUtils.isEmpty(jsonMsg)) {
					jsonMsg = aoc.preparaJsonStartProcess(
							keystore, 
							urlRedirect, false, "", Arrays.asList(nameDocs), Arrays.asList(hashDocs),
							"SHA-1", dadesConnexio.getAocPkcs11Libs(), dadesConnexio);
				}
				
				resposta = aoc.iniciaAOCCompostaCompatible(dadesConnexio,  host, jsonMsg);
				
    			
    			JSONParser parser = new JSONParser();
    			
				// Parse problems are only logged here, so the unparsed reply is still sent with
				// status 200.
				try {
					Object obj = parser.parse(resposta);
					
					// Only an object reply with status "OK" is re-serialised with the added
					// windowUrl; any other result leaves resposta as received.
					if (obj instanceof Map) {
						@SuppressWarnings("unchecked")
						Map<String, String> map = (Map<String, String>) obj;
						if ("OK".equals(map.get("status"))) {
							map.put("windowUrl", dadesConnexio.getAocAdrFinestra());
							JSONObject newobj = new JSONObject(map);
							resposta = newobj.toString();
						} 
					} else {
						JusticiaLogger.error(this.getClass(), "Resposta invàlida de la crida AOC de resposta: ", String.valueOf(obj));
					}
					
				} catch (ParseException pe) {
					JusticiaLogger.error(this.getClass(), "Error en el parseig de la crida AOC de resposta: ", resposta);
					JusticiaLogger.error(this.getClass(), pe);
				}
			} catch (Exception e) {
				JusticiaLogger.error(this.getClass(), "Error en el mètode cridaInicialAOCSignatura");
				JusticiaLogger.error(this.getClass(), e);
				
				JSONObject error = new JSONObject();
				error.put("status", "KO");
				// Falls back to the exception's class name, so message is never null in the error
				// body.
				error.put("message", e.getMessage() == null ? e.getClass().getName() : e.getMessage());
				resposta = error.toString();
				estat = HttpServletResponse.SC_BAD_REQUEST;
			} finally {
				response.setContentType("application/json");
				response.setHeader("Cache-Control", "no-cache");
				response.setStatus(estat);
				response.setCharacterEncoding(ENCODING_UTF_8);
				// try-with-resources closes the stream, and a failure while writing is only
				// logged.
				try (ServletOutputStream ostream = response.getOutputStream()) {
					byte[] bytes = resposta.getBytes(ENCODING_UTF_8);
					// The length is set from the encoded bytes before writing, so multi-byte
					// characters are counted correctly.
					response.setContentLength(bytes.length);
					ostream.write(bytes);
					ostream.flush();
					response.flushBuffer();
				} catch (Exception ex) {
					JusticiaLogger.error(this.getClass(), "Excepció capturada durant l'enviament de la resposta en cridaInicialAOCSignatura ");
					JusticiaLogger.error(this.getClass(), ex);
				} 
			}
	}

	/**
	 * Looks up token_id, then tokenpar with "?token_id=" stripped ("?token_id=abc" gives "abc"),
	 * then tokenAoc. When neither fallback exists, token_id's own null or empty value is returned.
	 */
	public String obteTokenDeRequest(final HttpServletRequest request) {
		String token = request.getParameter("token_id");
		if (StringUtils.isEmpty(token)) {
			if (request.getParameter("tokenpar") != null) {
				token = request.getParameter("tokenpar").replace("?token_id=", "");
			} else if (request.getParameter("tokenAoc") != null) {
				token = request.getParameter("tokenAoc");
			}
		}
		return token;
	}
	
}
