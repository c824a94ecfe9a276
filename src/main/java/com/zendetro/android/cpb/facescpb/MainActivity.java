/*
 * Runs the app's single screen. onCreate requests the permissions PrUtil reports as missing,
 * builds the LogonWS and CpbWS clients, prefills the IMEI field and starts logonWS.inicializa. The
 * buttons call clique, which stores the button id in acao and starts the matching asynchronous
 * call with this activity as its ProcessamentoListener. For incluir and comparar, clique opens the
 * camera instead, and onActivityResult sends the photo. The calls report back through inicia,
 * atualizaProgresso and finaliza, and finaliza reads acao to decide what a success means. After a
 * successful logon it keeps sessao and chains cpbWS.inicializa, whose end swaps the logon group
 * for the menu group.
 */
package com.zendetro.android.cpb.facescpb;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.zendetro.android.cpb.facescpb.task.ProcessamentoListener;
import com.zendetro.android.cpb.facescpb.task.Progresso;
import com.zendetro.android.cpb.facescpb.task.ResultadoProcessamento;
import com.zendetro.android.cpb.facescpb.type.AutenticacaoType;
import com.zendetro.android.cpb.facescpb.type.BaseType;
import com.zendetro.android.cpb.facescpb.type.FotoType;
import com.zendetro.android.cpb.facescpb.type.SessaoType;
import com.zendetro.android.cpb.facescpb.util.PrUtil;
import com.zendetro.android.cpb.facescpb.ws.CpbWS;
import com.zendetro.android.cpb.facescpb.ws.LogonWS;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * Tela única do app: o formulário de logon e, depois dele, o menu da biometria facial.
 */
public class MainActivity extends Activity implements ProcessamentoListener {

    private static final int REQUISICAO_PERMISSOES = 1;
    /**
     * Identifies the camera result in onActivityResult; results with any other request code are
     * ignored.
     */
    private static final int REQUISICAO_FOTO = 2;
    /**
     * Must equal the authority of the FileProvider declared for the app, or getUriForFile throws
     * IllegalArgumentException.
     */
    private static final String AUTORIDADE = "com.zendetro.android.cpb.facescpb.fileprovider";

    private LogonWS logonWS = null;
    private CpbWS cpbWS = null;
    /**
     * Null until a successful logon reaches finaliza; every CpbWS call receives this object as it
     * is.
     */
    private SessaoType sessao = null;
    /** o que está em andamento: o id do botão clicado, ou do grupo a mostrar quando inicializa termina */
    private int acao = R.id.logon;
    /**
     * Set by clique just before the camera starts and read in onActivityResult; every photo
     * overwrites the same cache file.
     */
    private File arquivoFoto = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        String[] permissoes = PrUtil.obterPermissoesApp(this);
        if (permissoes != null) {
            PrUtil.obterPermissao(this, permissoes, REQUISICAO_PERMISSOES);
        }
        logonWS = new LogonWS(this);
        cpbWS = new CpbWS(this);
        try {
            ((EditText) findViewById(R.id.imei)).setText(PrUtil.getIMEI(this));
        } catch (SecurityException e) {
            // abaixo da API 29 sem READ_PHONE_STATE: o operador digita o IMEI
        }
        // Its completion reaches finaliza with acao still R.id.logon, which takes the last branch
        // and shows the logon group.
        logonWS.inicializa(this);
    }

    /** android:onClick dos botões do layout */
    public void clique(View botao) {
        // Stored before the call starts because finaliza, called later, has no other way to know
        // which request ended.
        acao = botao.getId();
        if (acao == R.id.entrar) {
            PrUtil.setIMEI(this, texto(R.id.imei));
            logonWS.logon(this, autenticacao());
        } else if (acao == R.id.sair) {
            logonWS.logoff(this, autenticacao());
        } else if (acao == R.id.cancelar) {
            cpbWS.cancela(this, sessao, new BaseType());
        } else if (acao == R.id.validar) {
            cpbWS.validaDataHora(this, sessao, new BaseType());
        } else {
            // incluir e comparar: a câmera grava a foto num arquivo do GenericFileProvider
            arquivoFoto = new File(getCacheDir(), "fotos/foto.jpg");
            // mkdirs creates the fotos folder on first use and returns false afterwards, so its
            // result is not checked.
            arquivoFoto.getParentFile().mkdirs();
            Uri uri = FileProvider.getUriForFile(this, AUTORIDADE, arquivoFoto);
            // The write grant lets the camera app write into the URI passed in EXTRA_OUTPUT, so
            // the photo lands in arquivoFoto.
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(camera, REQUISICAO_FOTO);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture returns silently: nothing is sent and acao keeps incluir or comparar
        // until the next click.
        if (requestCode != REQUISICAO_FOTO || resultCode != RESULT_OK) {
            return;
        }
        FotoType foto = new FotoType();
        try (DataInputStream entrada = new DataInputStream(new FileInputStream(arquivoFoto))) {
            // The array is sized from the file length and readFully throws EOFException if fewer
            // bytes arrive; a missing file fails in the FileInputStream constructor, and both
            // cases end in the catch below.
            byte[] bytes = new byte[(int) arquivoFoto.length()];
            entrada.readFully(bytes);
            foto.setFoto(Base64.encodeToString(bytes, Base64.NO_WRAP));
        } catch (Exception e) {
            // On a read failure the error text is shown and no web-service call is made.
            mensagem(PrUtil.trataException(e));
            return;
        }
        // Only incluir and comparar open the camera, so anything other than incluir here means
        // comparar.
        if (acao == R.id.incluir) {
            cpbWS.incluiBiometria(this, sessao, foto);
        } else {
            cpbWS.comparaFoto(this, sessao, foto);
        }
    }

    @Override
    public void inicia(String mensagem) {
        mensagem(mensagem);
    }

    @Override
    public void atualizaProgresso(Progresso progresso) {
        mensagem(progresso.getMensagem());
    }

    @Override
    public void finaliza(ResultadoProcessamento resultado) {
        // An exception takes precedence over every action and leaves acao, sessao and the visible
        // group unchanged, so a failed logon keeps the form on screen.
        if (resultado.getException() != null) {
            mensagem(PrUtil.trataException(resultado.getException()));
        } else if (acao == R.id.entrar) {
            sessao = resultado.getResultadoLogon();
            // acao becomes R.id.menu before cpbWS.inicializa, so that its completion takes the
            // last branch and shows the menu.
            acao = R.id.menu;
            cpbWS.inicializa(this);
        } else if (acao == R.id.incluir) {
            mensagem(getString(R.string.biometria_incluida));
        } else if (acao == R.id.comparar) {
            mensagem(getString(R.string.foto_confere));
        } else if (acao == R.id.cancelar) {
            mensagem(getString(R.string.biometria_cancelada));
        } else if (acao == R.id.validar) {
            mensagem(getString(R.string.data_hora_validadas));
        } else {
            // fim de inicializa (grupo logon ou menu) ou logoff (volta ao logon)
            boolean menu = acao == R.id.menu;
            // Only R.id.menu shows the menu; R.id.logon (end of the first inicializa) and
            // R.id.sair (logoff) bring back the logon group.
            findViewById(R.id.menu).setVisibility(menu ? View.VISIBLE : View.GONE);
            findViewById(R.id.logon).setVisibility(menu ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Builds the logon and logoff credentials from the three form fields; the IMEI is not set
     * here.
     */
    private AutenticacaoType autenticacao() {
        AutenticacaoType autenticacao = new AutenticacaoType();
        autenticacao.setSiglaCliente(texto(R.id.organizacao));
        autenticacao.setMatricula(texto(R.id.matricula));
        autenticacao.setSenha(texto(R.id.senha));
        return autenticacao;
    }

    private String texto(int id) {
        return ((EditText) findViewById(id)).getText().toString();
    }

    private void mensagem(String mensagem) {
        ((TextView) findViewById(R.id.mensagem)).setText(mensagem);
    }
}
