/*
 * Substituto (stand-in) dos dois serviços remotos que o app chama e que aqui não existem: o de
 * logon (/mobile/autenticacao) e o de biometria facial (/cpb/rest/internet/facial). Não é código do
 * app: roda numa JVM própria, em 127.0.0.1 nas portas 80 (http) e 443 (https, com o par de chaves
 * de stubs/servidor.p12, cujo certificado está em res/raw/alphassl.bks), com o estado em memória.
 * Os nomes de host do app apontam para esta máquina por stubs/hosts (-Djdk.net.hosts.file).
 * Sozinho: java -cp target/test-classes:<gson.jar> ServidorStub [stubs/servidor.p12]
 */
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ServidorStub {

    private static final char[] SENHA_CHAVES = "servidorpwd".toCharArray();
    private static final String FACIAL = "/cpb/rest/internet/facial/";
    private static final List<String> METODOS = List.of("inclui", "compara", "cancela", "validaDataHora");

    /** ticket -> {organização, matrícula} das sessões abertas */
    private final Map<String, String[]> sessoes = new ConcurrentHashMap<>();
    /** organização/matrícula -> foto cadastrada (Base64) */
    private final Map<String, String> fotos = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        new ServidorStub().inicia(args.length > 0 ? args[0] : "stubs/servidor.p12");
        System.out.println("pronto");
    }

    public void inicia(String arquivoChaves) throws Exception {
        KeyStore chaves = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(arquivoChaves)) {
            chaves.load(in, SENHA_CHAVES);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(chaves, SENHA_CHAVES);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        for (HttpServer servidor : new HttpServer[]{http, https}) {
            servidor.createContext("/", this::atende);
            servidor.start();
        }
    }

    private void atende(HttpExchange troca) throws IOException {
        String caminho = troca.getRequestURI().getPath();
        JsonObject corpo = new JsonObject();
        try (Reader leitor = new InputStreamReader(troca.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonElement lido = JsonParser.parseReader(leitor);
            if (lido.isJsonObject()) {
                corpo = lido.getAsJsonObject();
            }
        } catch (RuntimeException e) {
            // corpo vazio ou que não é JSON: segue como objeto vazio
        }
        if (caminho.equals("/mobile/autenticacao/logon")) {
            logon(troca, corpo);
        } else if (caminho.equals("/mobile/autenticacao/logoff")) {
            String matricula = texto(corpo, "matricula");
            sessoes.values().removeIf(sessao -> sessao[1].equals(matricula));
            responde(troca, 200, "{}");
        } else if (caminho.startsWith(FACIAL) && METODOS.contains(caminho.substring(FACIAL.length()))) {
            facial(troca, caminho.substring(FACIAL.length()), corpo);
        } else {
            responde(troca, 404, "Caminho desconhecido: " + caminho);
        }
    }

    private void logon(HttpExchange troca, JsonObject corpo) throws IOException {
        String matricula = texto(corpo, "matricula");
        if (!matricula.matches("\\d{1,18}") || texto(corpo, "senha").isEmpty()) {
            JsonObject erro = new JsonObject();
            erro.addProperty("msg", "Matrícula ou senha inválida.");
            erro.addProperty("errUser", true);
            responde(troca, 400, erro.toString());
            return;
        }
        String ticket = UUID.randomUUID().toString();
        sessoes.put(ticket, new String[]{texto(corpo, "siglaCliente"), matricula});
        JsonObject sessao = new JsonObject();
        sessao.addProperty("siglaCliente", texto(corpo, "siglaCliente"));
        sessao.addProperty("codOper", Long.parseLong(matricula));
        sessao.addProperty("ticket", ticket);
        responde(troca, 200, sessao.toString());
    }

    private void facial(HttpExchange troca, String metodo, JsonObject corpo) throws IOException {
        String organizacao = troca.getRequestHeaders().getFirst("organizacao");
        String matricula = troca.getRequestHeaders().getFirst("matricula");
        String senha = troca.getRequestHeaders().getFirst("senha");
        String[] sessao = senha != null && senha.startsWith("TCK=") ? sessoes.get(senha.substring(4)) : null;
        if (sessao == null || !sessao[0].equals(organizacao) || !sessao[1].equals(matricula)) {
            recusa(troca, "Sessão inválida.");
            return;
        }
        String chave = organizacao + "/" + matricula;
        String foto = texto(corpo, "foto");
        String erro = null;
        switch (metodo) {
            case "inclui":
                if (foto.isEmpty()) {
                    erro = "Foto não informada.";
                } else {
                    fotos.put(chave, foto);
                }
                break;
            case "compara":
                if (!fotos.containsKey(chave)) {
                    erro = "Biometria não cadastrada.";
                } else if (!fotos.get(chave).equals(foto)) {
                    erro = "Foto não confere com a biometria cadastrada.";
                }
                break;
            case "cancela":
                if (fotos.remove(chave) == null) {
                    erro = "Biometria não cadastrada.";
                }
                break;
            default: // validaDataHora
                if (texto(corpo, "imei").isEmpty()) {
                    erro = "Equipamento não identificado.";
                }
                break;
        }
        if (erro != null) {
            recusa(troca, erro);
        } else {
            JsonObject saida = new JsonObject();
            saida.add("imei", corpo.get("imei"));
            responde(troca, 200, saida.toString());
        }
    }

    private static String texto(JsonObject corpo, String campo) {
        JsonElement valor = corpo.get(campo);
        return valor == null || valor.isJsonNull() ? "" : valor.getAsString();
    }

    private static void recusa(HttpExchange troca, String mensagem) throws IOException {
        JsonObject erro = new JsonObject();
        erro.addProperty("message", mensagem);
        JsonArray erros = new JsonArray();
        erros.add(erro);
        responde(troca, 400, erros.toString());
    }

    private static void responde(HttpExchange troca, int status, String corpo) throws IOException {
        byte[] bytes = corpo.getBytes(StandardCharsets.UTF_8);
        troca.getResponseHeaders().set("Content-Type", status == 404 ? "text/plain; charset=UTF-8" : "application/json; charset=UTF-8");
        troca.sendResponseHeaders(status, bytes.length);
        try (OutputStream saida = troca.getResponseBody()) {
            saida.write(bytes);
        }
    }
}
