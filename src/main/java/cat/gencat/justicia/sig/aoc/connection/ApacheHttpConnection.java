/*
 * Sends the AOC HTTP calls through one Apache HttpClient backed by a pooling connection manager,
 * so connections can be reused between calls on the same object. Each public method builds a GET
 * or POST with the headers its call needs and hands it to executa. That method applies any proxy
 * from DadesConnexioAoc, returns the whole response body as bytes and, when asked, closes pooled
 * connections left idle. Only cridaAOCambAuthoritzation lets its caller keep connections open by
 * passing desconnecta false; the StartProcess and URL download calls always pass true.
 */
package cat.gencat.justicia.sig.aoc.connection;

import cat.gencat.justicia.sig.aoc.utils.DadesConnexioAoc;
import cat.gencat.justicia.sig.aoc.utils.SignaUtils;
import cat.gencat.justicia.utils.logger.JusticiaLogger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * Implementació de IHttpConnection amb Apache HttpClient
 */
public class ApacheHttpConnection implements IHttpConnection {

	private static final String ENCODING_UTF_8 = "UTF-8";

	/**
	 * Kept as a field, not only inside the client, because executa calls closeIdleConnections on
	 * it directly.
	 */
	private final PoolingHttpClientConnectionManager connexions = new PoolingHttpClientConnectionManager();

	/**
	 * Built once and shared by every request this object sends, all through the pool above.
	 */
	private final CloseableHttpClient client = HttpClients.custom().setConnectionManager(connexions).build();

	@Override
	public String cridaAOCambAuthoritzation(String url, String domini, String date, DadesConnexioAoc dadesConnexio,
			String auth, boolean desconnecta) throws IOException {

		JusticiaLogger.debug(getClass(), "cridaAOCambAuthoritzation(): url=", url);
		HttpGet peticio = new HttpGet(url);
		peticio.setHeader("Authorization", auth);
		peticio.setHeader("Origin", domini);
		peticio.setHeader("Date", date);
		// The body is decoded as UTF-8 whatever charset the response declares.
		return new String(executa(peticio, dadesConnexio, desconnecta), ENCODING_UTF_8);
	}

	@Override
	public String peticioAOCStartProcess(DadesConnexioAoc dadesConnexio, String host, String jsonString)
			throws IOException {

		JusticiaLogger.debug(getClass(), "peticioAOCStartProcess(): url=", dadesConnexio.getAocAdrStartSign());
		HttpPost peticio = new HttpPost(dadesConnexio.getAocAdrStartSign());
		// Origin here is always https plus the given host, while cridaAOCambAuthoritzation sends
		// the domain it is given unchanged.
		peticio.setHeader("Origin", "https://" + host);
		// ContentType.APPLICATION_JSON sends the body as application/json with charset UTF-8.
		peticio.setEntity(new StringEntity(jsonString, ContentType.APPLICATION_JSON));
		return new String(executa(peticio, dadesConnexio, true), ENCODING_UTF_8);
	}

	@Override
	public byte[] escribirArchivoTemporalUrl(DadesConnexioAoc dadesConnexio, String url, File fitxer)
			throws IOException {

		JusticiaLogger.debug(getClass(), "escribirArchivoTemporalUrl(): url=", url);
		// The body is read fully into memory first and only then written to the file, so a null
		// file simply returns the bytes.
		byte[] contingut = executa(new HttpGet(url), dadesConnexio, true);
		if (fitxer != null) {
			SignaUtils.escribirArchivo(new ByteArrayInputStream(contingut), fitxer);
		}
		return contingut;
	}

	/**
	 * Executa la petició, pel proxy de les dades de connexió si n'hi ha,
	 * i en retorna el cos. Si desconnecta, tanca les connexions que queden lliures.
	 */
	private byte[] executa(HttpRequestBase peticio, DadesConnexioAoc dadesConnexio, boolean desconnecta)
			throws IOException {

		// A new context per request keeps proxy credentials set for one call out of the next.
		HttpClientContext context = HttpClientContext.create();
		Map<String, String> proxy = dadesConnexio.getProxy();
		if (proxy != null) {
			String port = proxy.get("serverPort");
			// A missing serverPort becomes -1, which HttpHost takes as the scheme's default port;
			// a non-numeric port throws NumberFormatException.
			HttpHost servidor = new HttpHost(proxy.get("serverName"), port == null ? -1 : Integer.parseInt(port));
			peticio.setConfig(RequestConfig.custom().setProxy(servidor).build());
			// Credentials are added only when a username is present, and are scoped to the proxy
			// host and port alone; a null password is passed on as it is.
			if (proxy.get("username") != null) {
				CredentialsProvider credencials = new BasicCredentialsProvider();
				credencials.setCredentials(new AuthScope(servidor),
						new UsernamePasswordCredentials(proxy.get("username"), proxy.get("password")));
				context.setCredentialsProvider(credencials);
			}
		}
		// Closing the response returns its connection to the pool once the body has been read in
		// full.
		try (CloseableHttpResponse resposta = client.execute(peticio, context)) {
			JusticiaLogger.debug(getClass(), "resposta: ", String.valueOf(resposta.getStatusLine()));
			// The status line is only logged, so an error status still returns its body; a
			// response with no entity gives an empty array rather than null, so the callers can
			// always build a String from it.
			return resposta.getEntity() == null ? new byte[0]
					: SignaUtils.streamToArrayBytes(resposta.getEntity().getContent());
		} finally {
			// In finally, so idle connections are released even when execute or reading fails; a
			// zero timeout closes every connection idle at that moment.
			if (desconnecta) {
				connexions.closeIdleConnections(0, TimeUnit.MILLISECONDS);
			}
		}
	}
}
