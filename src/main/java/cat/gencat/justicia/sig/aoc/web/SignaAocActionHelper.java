/*
 * Serves the HTTP side of a signing flow with the AOC service, leaving JSON building, remote calls
 * and file storage to the injected SignaAoc or to an ApacheHttpConnection.
 * cridaInicialAOCSignatura starts a process and returns the parsed reply as a map.
 * cridaAOCStartdesdeServidor relays a browser's JSON start request and streams the raw reply back.
 * repRespostaAOCCallback accepts the service's callback JSON. Request bodies are read only when
 * the Content-Type starts with application/json, compared case-insensitively; other requests get
 * 400.
 */
package cat.gencat.justicia.sig.aoc.web;

import cat.gencat.justicia.sig.aoc.compat.ServeiException;
import cat.gencat.justicia.sig.aoc.compat.ServeiUncheckedException;
import cat.gencat.justicia.sig.aoc.connection.ApacheHttpConnection;
import cat.gencat.justicia.sig.aoc.connection.IHttpConnection;
import cat.gencat.justicia.sig.aoc.utils.DadesConnexioAoc;
import cat.gencat.justicia.sig.aoc.utils.SignaAoc;
import cat.gencat.justicia.sig.aoc.utils.SignaUtils;
import cat.gencat.justicia.utils.logger.JusticiaLogger;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Spring bean registered as "signaAocActionHelper"; its only field state is the injected SignaAoc,
 * and all request data stays in method locals.
 */
@Service("signaAocActionHelper")
public class SignaAocActionHelper {

	
	private static final String ENCODING_UTF_8 = "UTF-8";

	private static final String ACCESS_CONTROL_ALLOW_ORIGIN = "Access-Control-Allow-Origin";
	
	private static final String ACCESS_CONTROL_ALLOW_HEADERS = "Access-Control-Allow-Headers";

	private static final String ALLOW = "Allow";
	
	@Autowired
	private SignaAoc signaAoc;

	/**
	 * Answers 200 with body "{}" when signaAoc returns a file for the callback JSON, and 400 when
	 * it returns null.
	 */
	public void repRespostaAOCCallback(final DadesConnexioAoc dadesConnexio, String directoriTemp,
			HttpServletRequest request, HttpServletResponse response) throws IOException {
		
		JusticiaLogger.info(this.getClass(), "repRespostaAOCCallback()");
		
		if (StringUtils.startsWithIgnoreCase(request.getContentType(), "application/json")) {
			// Must run before getReader(), or the container decodes the body with its default
			// charset.
			request.setCharacterEncoding(ENCODING_UTF_8);
			final String jsonString = SignaUtils.convertReaderToString(request.getReader());
			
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
	 * Opens a new ApacheHttpConnection per call and writes its reply verbatim, echoing the
	 * caller's Origin header back as the allowed origin.
	 */
	public void cridaAOCStartdesdeServidor(final DadesConnexioAoc dadesConnexio, 
			final HttpServletRequest request, final HttpServletResponse response) throws IOException {

		JusticiaLogger.info(this.getClass(), "cridaAOCStartdesdeServidor()");
		
		IHttpConnection conn = new ApacheHttpConnection();
		if (StringUtils.startsWithIgnoreCase(request.getContentType(), "application/json")) {
			request.setCharacterEncoding(ENCODING_UTF_8);
			final String jsonString = SignaUtils.convertReaderToString(request.getReader());
			// A non-empty "host" parameter overrides the Host header that is passed on to the
			// service.
			String host = request.getParameter("host");
			if (StringUtils.isEmpty(host)) {
				host = request.getHeader("Host");
			}
			
			String respostaConn = conn.peticioAOCStartProcess(dadesConnexio, host, jsonString);

			response.setContentType("application/json");
			response.setHeader(ACCESS_CONTROL_ALLOW_ORIGIN, request.getHeader("origin"));
			response.setHeader(ACCESS_CONTROL_ALLOW_HEADERS, "Content-Type");
			response.setHeader(ALLOW, "POST, OPTIONS");
			response.setHeader("Cache-Control", "no-cache");
			response.setStatus(HttpServletResponse.SC_OK);
			response.setCharacterEncoding(ENCODING_UTF_8);
			// Content-Length counts UTF-8 bytes, not characters: {"a":"é"} is 9 characters but 10
			// bytes.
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
	 * Adds "windowUrl" from configuration to the parsed reply when its status is "OK"; I/O and
	 * parse failures are logged and rethrown as ServeiUncheckedException.
	 */
	public Map<String,String> cridaInicialAOCSignatura(final DadesConnexioAoc dadesConnexio, HttpServletRequest request)
			throws ServeiException {
		JusticiaLogger.info(this.getClass(), "cridaInicialAOCSignatura()");
	
		try {
			String userAgent = request.getHeader("User-Agent");
			
			// keystore is 1 only when the User-Agent contains "Windows NT", else 0, and is passed
			// unchanged to preparaJsonStartProcess.
			int keystore = 0;
			
			if (userAgent != null && userAgent.contains("Windows NT")) {
			  keystore = 1;
			}
			
    			// Request attributes win over parameters, so a forwarding component can supply
    			// these values.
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
    			// A non-empty simulated host from configuration replaces the Host header.
    			if (!StringUtils.isEmpty(dadesConnexio.getAocHostSimulat())) {
    				host = dadesConnexio.getAocHostSimulat();
    			} else {
    				host = request.getHeader("Host");
    			}
			
			// A supplied jsonMsg is sent as is; only without it are namedocs, hashdocs and
			// urlResposta required, and a missing one raises ServeiException.
			if (StringUtils.isEmpty(jsonMsg)) {
				if (nameDocs == null || hashDocs == null || urlRedirect == null) {
					throw new ServeiException("errores.sig.cridaAOC.faltenParametres", "falten namedocs, hashdocs o urlResposta", null);
				}
				jsonMsg = signaAoc.preparaJsonStartProcess(
						keystore, 
						urlRedirect, false, "", Arrays.asList(nameDocs), Arrays.asList(hashDocs), "SHA-1", dadesConnexio.getAocPkcs11Libs(), dadesConnexio);
			}
			
			String resposta = signaAoc.iniciaAOCComposta(dadesConnexio,  host, jsonMsg);
				
    			
    			JSONParser parser = new JSONParser();
			
			Object obj = parser.parse(resposta);
			@SuppressWarnings("unchecked")
            Map<String,String> map = (Map<String, String>) obj;
			// The parsed map is changed in place and returned; replies whose status is not "OK"
			// come back unchanged.
			if ("OK".equals(map.get("status"))) {
				map.put("windowUrl", dadesConnexio.getAocAdrFinestra());
			}
			return map;
		} catch (IOException | ParseException e) {
			JusticiaLogger.error(this.getClass(), e);
			throw new ServeiUncheckedException(e);
		} 		
	}

	/**
	 * Takes token_id, else tokenpar with "?token_id=" removed ("?token_id=abc" gives "abc"), else
	 * tokenAoc; with none of these set it returns token_id's own null or empty value.
	 */
	public String obteTokenDeRequest(final HttpServletRequest request) {
		JusticiaLogger.debug(this.getClass(), "obteTokenDeRequest()");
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
