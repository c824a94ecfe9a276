/*
 * Sends a BaseType as a JSON POST to one fixed URI with session credentials in headers and turns
 * the reply into a parsed object, a raw stream, or a RuntimeException. executa writes the Gson
 * body, reads the status, and on 200 either parses the body into the requested class or hands back
 * the open input stream. Any other status goes to trataErro, which always throws. For HTTPS,
 * carregaKeyStore first installs a trust store read through the Context from an app resource.
 */
package com.zendetro.android.cpb.facescpb.ws;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.zendetro.android.cpb.facescpb.R;
import com.zendetro.android.cpb.facescpb.type.BaseType;
import com.zendetro.android.cpb.facescpb.type.RNExceptionType;
import com.zendetro.android.cpb.facescpb.type.SessaoType;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class PRJsonClient {

	private Context mContext = null;
	private String mUri = null;

	public PRJsonClient(Context context, final String uri) {
		mContext = context;
		mUri = uri;
	}

	/**
	 * Uses a default timeout of 120 seconds.
	 */
	public Object executa(final SessaoType sessaoType, final BaseType objeto, final Class responseType) {
		return executa(sessaoType, objeto, responseType, 120);
	}

	/**
	 * The timeout is in seconds. Returns the parsed object, the open InputStream, or null when
	 * responseType is null on a 200 reply.
	 */
	public Object executa(final SessaoType sessaoType, final BaseType objeto, final Class responseType, Integer timeout) {

		HttpURLConnection httpUrlConnection = null;
		boolean jsonResponse = true;
		boolean streamReturned = false;
		try {

			if (responseType != null) {

				// True for InputStream itself and for any supertype, so passing Object.class also
				// gets the raw stream instead of Gson parsing.
				if (responseType.isAssignableFrom(InputStream.class)) {
					jsonResponse = false;
				}
			}

			URL url = new URL(mUri);
			httpUrlConnection = (HttpURLConnection) url.openConnection();

			// define flag indicando que conexão é feita por https
			// e carrega o certificado para lib bouncy castle
			boolean isHttps = httpUrlConnection instanceof HttpsURLConnection;

			// define timeout de conexão e de leitura do servidor
			int readTimeout = timeout * 1000 * 2;
			// Connect uses the timeout and read uses twice it: 120 gives 120000 ms to connect and
			// 240000 ms to read.
			int connectionTimeout = timeout * 1000;
			httpUrlConnection.setConnectTimeout(connectionTimeout);
			httpUrlConnection.setReadTimeout(readTimeout);
			// Must run before getOutputStream below, which opens the connection, or the custom
			// socket factory would not apply.
			if (isHttps) carregaKeyStore((HttpsURLConnection) httpUrlConnection);

			httpUrlConnection.setRequestMethod("POST");
			httpUrlConnection.setRequestProperty("Content-Type", "application/json");
			httpUrlConnection.setDoOutput(true);
			httpUrlConnection.setRequestProperty("Accept", "application/json");
			httpUrlConnection.setRequestProperty("organizacao", sessaoType.getSiglaCliente());
			httpUrlConnection.setRequestProperty("matricula", sessaoType.getCodOper().toString());
			// The ticket is sent with a fixed prefix in the senha header.
			httpUrlConnection.setRequestProperty("senha", "TCK=" + sessaoType.getTicket());

			String json = new Gson().toJson(objeto);

			// escreve dados da requisição na connection stream
			OutputStream outputStream = httpUrlConnection.getOutputStream();
			outputStream.write(json.getBytes("UTF-8"));
			outputStream.flush();

			// checa status da chamada: deve ser 200 para considerar sucesso
			int status = httpUrlConnection.getResponseCode();
			String message = httpUrlConnection.getResponseMessage();

			if (message != null) {
				if (status == HttpURLConnection.HTTP_OK) {
					if (responseType != null) {
						if (jsonResponse) {
							Gson gson = new Gson();
							InputStreamReader responseReader = new InputStreamReader(httpUrlConnection.getInputStream());
							return gson.fromJson(responseReader, responseType);
						} else {
							InputStream responseStream = httpUrlConnection.getInputStream();
							streamReturned = true;
							return responseStream;
						}
					}
				} else {
					// uma resposta de erro sem corpo não tem error stream: lê-se um corpo vazio
					InputStream errorStream = httpUrlConnection.getErrorStream();
					InputStreamReader responseReader = new InputStreamReader(errorStream != null ? errorStream : new ByteArrayInputStream(new byte[0]));
					// trataErro always throws, so this branch never falls through to the final
					// return.
					trataErro(responseReader, status);
				}
			} else {
				// A reply with no status message is treated as a failure even if the status code
				// is 200.
				throw new RuntimeException("Serviço não retornou nenhum conteúdo.");
			}
		} catch (final SocketException ex) {
			throw new RuntimeException("Não foi possível acessar a SERVIDATA.");
		} catch (final SocketTimeoutException ex) {
			throw new RuntimeException("Tempo de resposta da operação expirou. Tente mais tarde.");
		} catch (final UnknownHostException ex) {
			throw new RuntimeException("Não foi possível encontrar o endereço " + mUri);
		} catch (final JsonSyntaxException ex) {
			throw new RuntimeException("Não foi possível executar o serviço do endereço " + mUri);
		} catch (final RuntimeException ex) {
			throw ex;
		} catch (final Exception ex) {
			// Wraps checked exceptions such as a malformed URI or an I/O failure.
			throw new RuntimeException(ex);
		} finally {
			// só o stream devolvido ao chamador mantém a conexão aberta para leitura
			if (!streamReturned && httpUrlConnection != null) {
				httpUrlConnection.disconnect();
			}
		}
		// Reached only on a 200 reply when no responseType was given.
		return null;
	}

	/**
	 * Never returns normally: every status maps to a RuntimeException whose message comes from a
	 * fixed text, the server's JSON, or the raw body.
	 */
	private void trataErro(Reader reader, int status) {
		try {
			switch (status) {
				case HttpURLConnection.HTTP_UNAVAILABLE:
				case HttpURLConnection.HTTP_NOT_FOUND:
				case HttpURLConnection.HTTP_MOVED_TEMP:
					throw new RuntimeException("Serviço indisponível no momento. Tente mais tarde.");

				case HttpURLConnection.HTTP_BAD_REQUEST:
				case HttpURLConnection.HTTP_GONE:
					StringBuilder sb = new StringBuilder();
					BufferedReader br = new BufferedReader(reader);
					String read;
					while ((read = br.readLine()) != null) {
						sb.append(read);
					}
					br.close();
					// Removes every square bracket so a body such as a one-element array of error
					// objects parses as a single RNExceptionType.
					String json = sb.toString().replace("[", "").replace("]", "");
					Gson gson = new Gson();
					RNExceptionType exception = gson.fromJson(json, RNExceptionType.class);
					throw new RuntimeException(exception.getMessage());

				default:
					StringBuilder errorBuffer = new StringBuilder();
					String separator = System.getProperty("line.separator");
					// The message becomes, for example, "Status: 500" followed by each body line
					// on its own line.
					errorBuffer.append("Status: " + status + separator);

					BufferedReader brReader = new BufferedReader(reader);

					String line;
					while ((line = brReader.readLine()) != null) {
						errorBuffer.append(line + separator);
					}

					brReader.close();
					throw new RuntimeException(errorBuffer.toString());
			}
		} catch (final RuntimeException ex) {
			throw ex;
		} catch (Exception ex) {
			// Read failures become a RuntimeException carrying only the original exception's text.
			throw new RuntimeException(ex.toString());
		}
	}

	/**
	 * Replaces the default trust anchors with the certificates in a BKS store bundled as a raw
	 * resource.
	 */
	private void carregaKeyStore(HttpsURLConnection httpsConnection) {
		try {
			KeyStore localTrustStore = KeyStore.getInstance("BKS");
			InputStream in = mContext.getResources().openRawResource(R.raw.alphassl);
			try {
				localTrustStore.load(in, "alphasslpwd".toCharArray());
			} finally {
				in.close();
			}

			String algorithm = TrustManagerFactory.getDefaultAlgorithm();
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(algorithm);
			tmf.init(localTrustStore);

			SSLContext sslContext = SSLContext.getInstance("TLS");
			// With null key managers no client certificate is offered, and null randomness means
			// the default source is used.
			sslContext.init(null, tmf.getTrustManagers(), null);

			httpsConnection.setSSLSocketFactory(sslContext.getSocketFactory());
		} catch (Exception ex) {
			// AssertionError is an Error, so it passes executa's Exception clauses unwrapped,
			// though its finally block still disconnects.
			throw new AssertionError(ex);
		}
	}

}
