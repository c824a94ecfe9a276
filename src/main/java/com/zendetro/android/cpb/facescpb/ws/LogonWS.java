/*
 * Runs logon, logoff and a startup delay off the UI thread and reports progress and outcome to a
 * ProcessamentoListener. Each public call stores the listener in a shared field and starts a fresh
 * AsyncTaskImpl whose action code picks the work. onPreExecute resets the result and error list,
 * doInBackground does the work, and onPostExecute hands the ResultadoProcessamento to the
 * listener. Logon and logoff serialize an AutenticacaoType with Gson and POST it over
 * HttpURLConnection to an endpoint chosen from the client code, and HTTPS connections trust only a
 * bundled key store. HTTP errors and network failures become RuntimeExceptions whose messages
 * reach the listener through the result.
 */
package com.zendetro.android.cpb.facescpb.ws;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.zendetro.android.cpb.facescpb.R;
import com.zendetro.android.cpb.facescpb.task.ProcessamentoListener;
import com.zendetro.android.cpb.facescpb.task.Progresso;
import com.zendetro.android.cpb.facescpb.task.ResultadoProcessamento;
import com.zendetro.android.cpb.facescpb.type.AutenticacaoType;
import com.zendetro.android.cpb.facescpb.type.ExceptionType;
import com.zendetro.android.cpb.facescpb.type.SessaoType;
import com.zendetro.android.cpb.facescpb.util.ListaErros;
import com.zendetro.android.cpb.facescpb.util.PrUtil;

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

public class LogonWS {

	/**
	 * Action codes passed to AsyncTaskImpl; the switches in onPreExecute and doInBackground match
	 * on them, and any other value does nothing in either.
	 */
	private static final int ACAO_INICIALIZA = 1;
	private static final int ACAO_LOGON = 2;
	private static final int ACAO_LOGOFF= 3;

	private Context mContext = null;

	/**
	 * Shared by all tasks: each public call overwrites it, so a task still running reports to
	 * whichever listener was set last.
	 */
	private ProcessamentoListener listener = null;
	
	private ListaErros mListaErros = new ListaErros();

	public LogonWS(Context context) {
		super();
		this.mContext = context;
	}

	public Context getContext() {
		return mContext;
	}

	/**
	 * Retorna uma {@link ListaErros} contendo as possíveis mensagens de erro.
	 * 
	 * @return {@link ListaErros}
	 */
	public ListaErros getListaErros() {
		return mListaErros;
	}

	public void inicializa(ProcessamentoListener listener) {
		this.listener = listener;
		new AsyncTaskImpl(ACAO_INICIALIZA).execute();
	}
	
	public void logon(ProcessamentoListener listener, AutenticacaoType autenticacaoType) {
		this.listener = listener;
		new AsyncTaskImpl(ACAO_LOGON, autenticacaoType).execute();
	}
	
	public void logoff(ProcessamentoListener listener, AutenticacaoType autenticacaoType) {
		this.listener = listener;
		new AsyncTaskImpl(ACAO_LOGOFF, autenticacaoType).execute();
	}

	private class AsyncTaskImpl extends AsyncTask<Void, Progresso, Void> {

		/**
		 * Created fresh in onPreExecute, filled in the background, and read in onPostExecute on
		 * the UI thread.
		 */
		private ResultadoProcessamento resultado = null;

		private int acao = 0;
		private AutenticacaoType type = null;
		
		public AsyncTaskImpl(int acao) {
				this.acao = acao;
		}
		
		public AsyncTaskImpl(int acao, AutenticacaoType type) {
			this.acao = acao;
			this.type = type;
	}

		// Executa antes de processar.
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			resultado = new ResultadoProcessamento();
			
			// Errors from a previous task are dropped before each new one starts.
			mListaErros.clear();

			if (listener != null) {
				switch (acao) {
				case ACAO_INICIALIZA:
					listener.inicia("Inicializando...");
					break;
				case ACAO_LOGON:
					listener.inicia("Efetuando logon...");
					break;
				case ACAO_LOGOFF:
					listener.inicia("Efetuando logoff...");
					break;
				}
			}
		}

		// Executa processo.
		@Override
		protected Void doInBackground(Void... params) {
			try {
				switch (acao) {
				case ACAO_INICIALIZA:
					inicializa();
					break;
				case ACAO_LOGON:
					logon();
					break;
				case ACAO_LOGOFF:
					logoff();
					break;
				}
			} catch (Exception e) {
				// Only the message is kept; any exception from the chosen action, including the
				// RuntimeExceptions thrown by executaRest, is reported through resultado instead
				// of ending the worker thread.
				resultado.setException(new RuntimeException(e.getMessage()));
			}
			return null;
		}

		// Atualiza o Progresso.
		@Override
		protected void onProgressUpdate(Progresso...progresso) {
			super.onProgressUpdate(progresso);

			if (listener != null) {
				// Only the first Progresso of each publishProgress call is forwarded.
				listener.atualizaProgresso(progresso[0]);
			}
		}

		// Executa depois de processar.
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (listener != null) {
				listener.finaliza(resultado);
			} else if (resultado.getException() != null) {
				throw new RuntimeException(resultado.getException());
			}
		}

		// **** Métodos usados para processar.
		private void inicializa() throws Exception {
			// Aguarda antes de abrir o menu.
			SystemClock.sleep(1500);

			// Total delay is about 1.7 seconds: 1500 ms before this message and 200 ms after it,
			// with no network use.
			publishProgress(new Progresso("Abrindo Menu..."));

			SystemClock.sleep(200);
		}
		
		private void logon() throws Exception {				
			SessaoType sessaoRetorno = (SessaoType) enviaJSON(type,"logon", SessaoType.class,true);
			// The cast relies on executaRest having parsed the body into SessaoType; a non-200
			// answer throws before this line.
			resultado.setResultadoLogon(sessaoRetorno);
		}
		
		private void logoff() throws Exception {				
			// A null result class means the success body is ignored; only errors matter.
			enviaJSON(type, "logoff", null,true);
			resultado.setResultadoLogon(null);
		}


		private Object enviaJSON(AutenticacaoType type, String method, Class resultType,boolean isSessao) throws Exception {
			
			String urlCarga = "";
			
			// Mutates the caller's AutenticacaoType so the device IMEI goes in the JSON body; this
			// happens even when the network check below then fails.
			type.setImei(PrUtil.getIMEI(mContext));
			
			if(PrUtil.isNetworkAvailable(getContext())) //verifica se existe conexão
			{
					
					// Prefix order matters: DES and HML are tested before the production names, so
					// "HML01" goes to staging, while "DETRAN" (exact match) or "CHC2" goes to the
					// HTTPS production host; anything else, such as "XYZ", throws.
					if(type.getSiglaCliente().startsWith("DES")) {
						urlCarga = 	"http://dev.portal.example/mobile/autenticacao/"+method;
					}
					else if(type.getSiglaCliente().startsWith("HML")) {
						urlCarga = 	"http://staging.portal.example/mobile/autenticacao/"+method;
					}	
					else if(type.getSiglaCliente().equals("DETRAN") || type.getSiglaCliente().equals("ZENDETRO")
							|| type.getSiglaCliente().startsWith("CHC")) {
						urlCarga = 	"https://portal.example/mobile/autenticacao/"+method;
					}
					else {
						throw new RuntimeException("Ambiente não previsto.");
					}
					
					Object resultado = null;
					
					// Runs after the URL has been chosen, because host selection above reads the
					// sigla; the logoff body is then sent with siglaCliente null.
					if(method=="logoff") { //anula a sigla do cliente antes do envio
						type.setSiglaCliente(null);
					}
					
					if(resultType == null) {					
						//call REST		
						executaRest(type, 
								null,  
								ExceptionType.class, 60, urlCarga);
						
					}else {
						resultado = executaRest(type, 
								 resultType,  
								 ExceptionType.class, 60, urlCarga);
					}
					
					return resultado;
			}
			else
			{
				throw new RuntimeException("Não foi encontrada conexão com a internet!");
			}
			
		}
		
		/**
		 * Executes a Rest and return its result through a generic Class.
		 * Also throws the error returned by the WS in the HTTP error codes.
		 * If the return class is InputStream, it returns an InputStream
		 * of the file to be downloaded.
		 */
		@SuppressWarnings("unchecked")
		public <T> T executaRest (Object inputObject, Class<T> returnClass, 
				Class<? extends ExceptionType> exceptionClass, Integer timeOutSeconds,
				String urlAsString) {

			T returnObject = null;

			HttpURLConnection urlConnection = null;
			
			boolean jsonResponse = true;
			boolean streamReturned = false;
			try {
				if (null != returnClass) {
					// False only for InputStream or one of its supertypes such as Object, which
					// switches to raw stream download; a null returnClass keeps JSON mode.
					jsonResponse = !(returnClass.isAssignableFrom(InputStream.class));
				}
				
				URL url = new URL(urlAsString);

				urlConnection = (HttpURLConnection) url.openConnection();

				urlConnection.setConnectTimeout(timeOutSeconds * 1000);
				// Read timeout is twice the connect timeout: with 60 seconds, connect waits 60000
				// ms and reading waits 120000 ms.
				urlConnection.setReadTimeout(timeOutSeconds * 2000);
				
				if (urlConnection instanceof HttpsURLConnection) {
					// Must precede getOutputStream, which opens the connection, since the socket
					// factory is used when the TLS handshake starts.
					carregaKeyStore((HttpsURLConnection)urlConnection);
				}

				urlConnection.setRequestMethod("POST");
				urlConnection.setRequestProperty("Content-Type", "application/json");

				//We only care of receiving a JSON if return is expected to be an object
				if (jsonResponse) {
					urlConnection.setDoOutput(true);
					urlConnection.setRequestProperty("Accept", "application/json");
				} else {
					urlConnection.setRequestProperty("Accept", "application/octet-stream");
				}
				
				Gson gson = new Gson();
				// With a null inputObject Gson produces the text null, which is still sent as the
				// body.
				String json = gson.toJson(inputObject);

				OutputStream wr = urlConnection.getOutputStream();
				wr.write(json.getBytes("UTF-8"));
				wr.flush();

				// Sends the request and waits for the status; the connect and read timeouts apply
				// here.
				final int statusCode = urlConnection.getResponseCode();
				if (urlConnection.getResponseMessage() == null) {
					throw new RuntimeException("Serviço não retornou nenhum conteúdo.");
				}

				// Only 200 counts as success; any other code, including other 2xx such as 201,
				// goes through trataErro.
				if (statusCode == HttpURLConnection.HTTP_OK) {
					//If return type is not null, it is expected a JSON containing an object
					if (null != returnClass) {
						if (jsonResponse) {
							//Regular JSON transformation
							returnObject = gson.fromJson(
									new InputStreamReader(urlConnection.getInputStream()), 
									returnClass);
						} else {
							//File transfer or InputStream
							returnObject = (T) urlConnection.getInputStream();
							// Marks the connection as handed to the caller, so finally does not
							// disconnect it; the caller then owns the stream and must close it.
							streamReturned = true;
						}
					}
				} else {
					//An error answer without a body has no error stream: an empty body is read
					InputStream errorStream = urlConnection.getErrorStream();
					// trataErro either throws or returns a parsed instance of a custom
					// exceptionClass, which is returned as if it were T.
					returnObject = (T) trataErro(
							new InputStreamReader(errorStream != null ? errorStream : new ByteArrayInputStream(new byte[0])), 
							statusCode, exceptionClass);
				}
			} catch (SocketException e) {
				// Network and parse failures are replaced by fixed user-facing messages; the
				// original cause is not attached.
				throw new RuntimeException("Não foi possível acessar a DATACENTRO.");
			} catch (SocketTimeoutException e) {
				throw new RuntimeException("Tempo de resposta da operação expirou. Tente mais tarde.");
			} catch (UnknownHostException e) {
				throw new RuntimeException("Não foi possível encontrar o endereço " + urlAsString);
			} catch (JsonSyntaxException e) {
				throw new RuntimeException("Não foi possível executar o serviço do endereço " + urlAsString);
			} catch (RuntimeException re) {
				// Rethrown as-is so messages built in trataErro and above reach the caller
				// unchanged instead of being wrapped again.
				throw re;
			} catch (Exception e) {
				throw new RuntimeException(e);
			} finally {
				if (!streamReturned && null != urlConnection) {
					urlConnection.disconnect();
				}
			}

			return returnObject;
		}

		private <E extends ExceptionType> Object trataErro(Reader errorReader, int statusCode, Class<E> exceptionClass) {
			Object resultObject = null;

			try {
				switch (statusCode) {
				case HttpURLConnection.HTTP_BAD_REQUEST: // = 400;
				case HttpURLConnection.HTTP_GONE: //= 410;
					Gson gson = new Gson();

					// True when exceptionClass is ExceptionType itself, as both calls in this
					// class pass, or a supertype; then the body's msg becomes the thrown message.
					// A subclass is parsed and returned instead.
					if (exceptionClass.isAssignableFrom(ExceptionType.class)) {
						ExceptionType e = gson.fromJson(errorReader, ExceptionType.class);
						if (e.getErrUser()) {
							throw new RuntimeException(e.getMsg());
						} else {
							throw new RuntimeException(e.getMsg());
						}
					} else {
						resultObject = gson.fromJson(errorReader, exceptionClass);
					}
					break;
				case HttpURLConnection.HTTP_NOT_FOUND: // = 404;
				case HttpURLConnection.HTTP_MOVED_TEMP: // = 302;
				case HttpURLConnection.HTTP_UNAVAILABLE: // = 503;
					// These codes ignore the body and yield one fixed message.
					throw new RuntimeException("Serviço indisponível no momento. Tente mais tarde.");          
				default:
					// Builds the status plus every body line, each followed by the platform line
					// separator; for example, 500 with body "fail" gives "Status: 500", newline,
					// "fail", newline.
					StringBuilder strBuilder = new StringBuilder();
					String jump = System.getProperty("line.separator");
					strBuilder.append("Status: ").append(statusCode).append(jump);
					BufferedReader in = new BufferedReader(errorReader);
					String inputLine;
					while (null != (inputLine = in.readLine())) {
						strBuilder.append(inputLine + jump);
					}
					in.close();

					throw new RuntimeException(strBuilder.toString());
				}
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				// Checked failures from reading the body, such as IOException, become a
				// RuntimeException carrying only their toString.
				throw new RuntimeException(e.toString());
			}

			// Reached only by the 400/410 subclass branch.
			return resultObject;
		}

		private void carregaKeyStore(HttpsURLConnection connection) {
			try {
				KeyStore localTrustStore = KeyStore.getInstance("BKS");
				// The bundled trust store replaces the platform defaults for this connection, so
				// only certificates chaining to its entries are accepted.
				InputStream in = mContext.getResources().openRawResource(R.raw.alphassl);
				try {
					localTrustStore.load(in, "alphasslpwd".toCharArray());
				} finally {
					in.close();
				}

				TrustManagerFactory factory = 
						TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				factory.init(localTrustStore);

				SSLContext sslContext = SSLContext.getInstance("TLS");
				// No key managers are given, so no client certificate is presented, and the
				// default secure random is used.
				sslContext.init(null, factory.getTrustManagers(), null);

				connection.setSSLSocketFactory(sslContext.getSocketFactory());
			} catch (Exception ex) {
				// AssertionError is an Error, not an Exception, so it passes through the catch
				// blocks in executaRest and doInBackground.
				throw new AssertionError(ex);
			}
		}
	}

	

}
