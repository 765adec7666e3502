// Stand-in for the app's PHP server (its .php pages on carpool.example, carona.example, servidor.example and
// app-carona.example) and for the university sign-in behind the login. It keeps students and rides in memory,
// loaded from a seed file, answers in the text shape of PHP's json_encode, saves uploaded photos in its own
// folder and serves them. It speaks HTTPS with a certificate of its own for those names, made once with the
// JDK's keytool; iniciar() makes the JVM trust it and points the JVM's HTTPS proxy at a tunnel to it, so the
// app's URLs reach it unchanged.
package servidor;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import mitevik.testesappcarona.caronaModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class ServidorCarona {

    public static class Aluno {
        public String matricula, senha, nome, curso, telefone = "", foto = "", nota = "0", token = "";
        public int dadas, pegadas;
    }

    static class Semente {
        Aluno[] alunos;
        caronaModel[] caronas;
    }

    public final Map<String, Aluno> alunos = new LinkedHashMap<>();
    public final Map<String, caronaModel> caronas = new LinkedHashMap<>();
    public final Map<String, caronaModel> andamento = new HashMap<>(); // cid -> carona em andamento
    public final Map<String, String> emCarona = new HashMap<>();        // matrícula -> cid em andamento
    public final List<String> notificacoes = new ArrayList<>();
    private final File pastaFotos;
    private HttpsServer https;
    private ServerSocket tunel;

    static final String[] NOMES = {"carona.example", "carpool.example", "servidor.example", "app-carona.example"};
    private static SSLContext tls;

    public ServidorCarona(File semente, File pastaFotos) throws IOException {
        try (Reader leitor = new FileReader(semente, StandardCharsets.UTF_8)) {
            Semente s = new Gson().fromJson(leitor, Semente.class);
            for (Aluno a : s.alunos) {
                alunos.put(a.matricula, a);
            }
            for (caronaModel c : s.caronas) {
                caronas.put(String.valueOf(c.cid), c);
            }
        }
        this.pastaFotos = pastaFotos;
        pastaFotos.mkdirs();
    }

    public int iniciar() throws Exception {
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        https.createContext("/", this::atender);
        https.start();
        tunel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread aceitar = new Thread(this::aceitar);
        aceitar.setDaemon(true);
        aceitar.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls().getSocketFactory());
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tunel.getLocalPort()));
        return tunel.getLocalPort();
    }

    public void parar() throws IOException {
        tunel.close();
        https.stop(0);
    }

    // a chave e o certificado do servidor, feitos pelo keytool do JDK na primeira vez, e só nele se confia
    static synchronized SSLContext tls() throws Exception {
        if (tls == null) {
            File chaves = File.createTempFile("servidor", ".p12");
            chaves.delete();
            chaves.deleteOnExit();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", chaves.getPath(), "-storetype", "PKCS12", "-storepass", "servidor", "-alias", "servidor",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=" + NOMES[0],
                    "-ext", "SAN=dns:" + String.join(",dns:", NOMES)).inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("o keytool não fez o certificado");
            }
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream entrada = new FileInputStream(chaves)) {
                ks.load(entrada, "servidor".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "servidor".toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        }
        return tls;
    }

    // o proxy: a cada CONNECT, responde 200 e liga a conexão do app ao servidor HTTPS
    private void aceitar() {
        while (!tunel.isClosed()) {
            try {
                Socket app = tunel.accept();
                InputStream pedido = app.getInputStream();
                for (int quebras = 0; quebras < 4; ) { // até a linha em branco do fim do pedido
                    int b = pedido.read();
                    if (b < 0) {
                        break;
                    }
                    quebras = b == '\r' || b == '\n' ? quebras + 1 : 0;
                }
                app.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                Socket servidor = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort());
                copiar(app, servidor);
                copiar(servidor, app);
            } catch (IOException e) {
                // túnel fechado
            }
        }
    }

    private static void copiar(Socket de, Socket para) {
        Thread copia = new Thread(() -> {
            try {
                de.getInputStream().transferTo(para.getOutputStream());
            } catch (IOException e) {
                // a outra ponta fechou
            }
            try {
                de.close();
                para.close();
            } catch (IOException e) {
                // já fechados
            }
        });
        copia.setDaemon(true);
        copia.start();
    }

    private synchronized void atender(HttpExchange troca) throws IOException {
        String caminho = troca.getRequestURI().getPath();
        byte[] resposta;
        int status = 200;
        if (caminho.startsWith("/fotos/")) {
            File foto = new File(pastaFotos, new File(caminho).getName());
            if (foto.isFile()) {
                resposta = Files.readAllBytes(foto.toPath());
                troca.getResponseHeaders().set("Content-Type", "image/jpeg");
            } else {
                resposta = new byte[0];
                status = 404;
            }
        } else {
            Map<String, String> campos = new HashMap<>();
            String corpo = new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String par : corpo.split("&")) {
                String[] kv = par.split("=", 2);
                if (kv.length == 2) {
                    campos.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
                }
            }
            resposta = pagina(caminho.substring(caminho.lastIndexOf('/') + 1), campos).getBytes(StandardCharsets.UTF_8);
        }
        troca.sendResponseHeaders(status, resposta.length == 0 ? -1 : resposta.length);
        try (OutputStream saida = troca.getResponseBody()) {
            saida.write(resposta);
        }
    }

    String pagina(String nome, Map<String, String> p) throws IOException {
        Aluno a = alunos.get(p.getOrDefault("txtMatricula", ""));
        caronaModel c = caronas.get(p.getOrDefault("txtCid", ""));
        switch (nome) {
            case "login.php":
                if (a == null || !a.senha.equals(p.get("txtSenha"))) {
                    return "falha";
                }
                a.token = p.getOrDefault("txtToken", "");
                return json("nome", a.nome, "telefone", a.telefone);
            case "caronas.php":
                List<String> lista = new ArrayList<>();
                for (caronaModel r : caronas.values()) {
                    lista.add(json("cid", String.valueOf(r.cid), "data", r.data, "horario", r.horario, "origem", r.local,
                            "destino", r.chegada, "vagas", String.valueOf(r.vagas), "recado", r.recado, "nome", r.nome,
                            "feita", r.feita, "matricula", r.matricula, "pessoa", r.pessoa, "dividirPreco", r.dividirPreco));
                }
                return "[" + String.join(",", lista) + "]";
            case "emCarona.php":
                return json("cid", emCarona.getOrDefault(p.get("txtMatricula"), ""));
            case "infoUser.php":
                if (a == null) {
                    return "";
                }
                return json("uid", String.valueOf(new ArrayList<>(alunos.keySet()).indexOf(a.matricula) + 1),
                        "matricula", a.matricula, "email", "", "telefone", a.telefone, "idade", "", "nome", a.nome,
                        "token", a.token, "curso", a.curso, "foto", urlFoto(a), "dadas", String.valueOf(a.dadas),
                        "pegadas", String.valueOf(a.pegadas), "nota", a.nota);
            case "infoCarona.php":
                return a == null ? "" : json("nome", a.nome, "nota", a.nota);
            case "getFoto.php":
                return a == null ? "" : json("foto", urlFoto(a));
            case "getToken.php":
                return json("token", a == null ? "" : a.token);
            case "caronaAndamento.php":
                caronaModel r = andamento.get(p.getOrDefault("txtCid", ""));
                return r == null ? "" : json("nome", r.nome, "matricula", r.matricula, "pessoa", r.pessoa);
            case "atualizarDados.php":
                if (a == null) {
                    return "erro";
                }
                if (p.containsKey("txtTelefone")) {
                    a.telefone = p.get("txtTelefone");
                }
                if (p.containsKey("txtFoto")) {
                    String arquivo = new File(p.get("txtNome")).getName() + ".jpg";
                    Files.write(new File(pastaFotos, arquivo).toPath(), Base64.getMimeDecoder().decode(p.get("txtFoto")));
                    String antiga = p.getOrDefault("txtDelete", "");
                    if (!antiga.equals("") && !antiga.equals(arquivo)) {
                        new File(pastaFotos, new File(antiga).getName()).delete();
                    }
                    a.foto = arquivo;
                }
                return "success";
            case "giveNota.php":
                try {
                    Float.parseFloat(p.get("txtNota"));
                } catch (Exception e) {
                    return "erro";
                }
                if (a == null) {
                    return "erro";
                }
                a.nota = p.get("txtNota");
                return "success";
            case "pegaCarona.php":
                if (c == null) {
                    return "erro";
                }
                c.vagas = Integer.parseInt(p.get("txtVagas"));
                c.pessoa = c.pessoa + "/" + p.get("carona");
                return "success";
            case "sair.php":
                if (c == null) {
                    return "erro";
                }
                c.pessoa = p.get("txtPessoa");
                c.vagas++;
                return "success";
            case "delete.php":
                return caronas.remove(p.getOrDefault("txtCid", "")) == null ? "erro" : "success";
            case "entrarCarona.php":
                String cid = p.getOrDefault("txtCid", "");
                if (c != null) {
                    andamento.putIfAbsent(cid, c);
                }
                if (a == null || !andamento.containsKey(cid)) {
                    return "erro";
                }
                emCarona.put(a.matricula, cid);
                return "success";
            case "sairCarona.php":
                String emAndamento = a == null ? null : emCarona.remove(a.matricula);
                if (emAndamento == null) {
                    return "erro";
                }
                if (a.matricula.equals(andamento.get(emAndamento).matricula)) {
                    a.dadas++;
                } else {
                    a.pegadas++;
                }
                if (!emCarona.containsValue(emAndamento)) {
                    andamento.remove(emAndamento);
                }
                return "success";
            case "notification.php":
                String aviso = p.get("txtToken") + ": " + p.get("txtMensagem");
                System.out.println("notificação para " + aviso);
                notificacoes.add(aviso);
                return "success";
            default:
                return "";
        }
    }

    private String urlFoto(Aluno a) {
        return "https://carona.example/fotos/" + a.foto;
    }

    // como o json_encode do PHP: tudo entre aspas, com "/" escrito "\/"
    static String json(String... pares) {
        StringBuilder s = new StringBuilder("{");
        for (int i = 0; i < pares.length; i += 2) {
            // A null value is written here as an empty string, while json_encode writes null.
            String valor = pares[i + 1] == null ? "" : pares[i + 1];
            s.append(i == 0 ? "" : ",").append('"').append(pares[i]).append("\":\"")
                    .append(valor.replace("\\", "\\\\").replace("\"", "\\\"").replace("/", "\\/")).append('"');
        }
        return s.append('}').toString();
    }
}
