package nucleo.mail;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

/**
 * Calls SendEmail as a caller does, against an in-process GreenMail SMTP server that knows one
 * user with a password.
 */
public class SendEmailTest {

    private static final String HOST = "127.0.0.1";
    private static final String USUARIO = "remitente@localhost";
    private static final String CLAVE = "secreto";

    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort())
            .withConfiguration(GreenMailConfiguration.aConfig().withUser(USUARIO, USUARIO, CLAVE));

    @TempDir
    Path urlbase;

    private SendEmail conClave(String clave) {
        return new SendEmail(HOST, USUARIO, clave, String.valueOf(greenMail.getSmtp().getPort()));
    }

    private MimeMessage[] recibidos() {
        return greenMail.getReceivedMessages();
    }

    private static MimeMultipart partes(MimeMessage m) throws Exception {
        return (MimeMultipart) m.getContent();
    }

    private static String cuerpo(MimeMessage m) throws Exception {
        return (String) partes(m).getBodyPart(0).getContent();
    }

    private static String para(MimeMessage m) throws Exception {
        return m.getHeader("To", ",");
    }

    private Path plantillas() throws IOException {
        return Files.createDirectories(urlbase.resolve("archivos/plantillasEmail"));
    }

    private static void sinErrores(Respuesta r) {
        assertFalse(r.getError(), r.getMensajeError());
        assertEquals("", r.getMensajeError());
        assertTrue(r.getErrorId().isEmpty());
    }

    @Test
    void enviaUnMensajeHtmlAUnaDireccion() throws Exception {
        Respuesta r = conClave(CLAVE).EnviarMensaje("destino@localhost", "Asunto", "<b>Hola</b>");

        sinErrores(r);
        assertEquals(List.of("destino@localhost"), r.getEnviado());
        MimeMessage[] m = recibidos();
        assertEquals(1, m.length);
        assertEquals("destino@localhost", para(m[0]));
        assertEquals(USUARIO, m[0].getFrom()[0].toString());
        assertEquals("Asunto", m[0].getSubject());
        assertEquals("<b>Hola</b>", cuerpo(m[0]));
        assertTrue(partes(m[0]).getBodyPart(0).getContentType().startsWith("text/html"));
    }

    @Test
    void enviaUnMensajePorCadaDireccion() throws Exception {
        Respuesta r = conClave(CLAVE).EnviarMensaje(
                new String[] {"uno@localhost", "dos@localhost"}, "Aviso", "<p>Hola</p>");

        sinErrores(r);
        assertEquals(List.of("uno@localhost", "dos@localhost"), r.getEnviado());
        MimeMessage[] m = recibidos();
        assertEquals(2, m.length);
        assertEquals("uno@localhost", para(m[0]));
        assertEquals("dos@localhost", para(m[1]));
        assertEquals("<p>Hola</p>", cuerpo(m[1]));
    }

    @Test
    void rellenaLaPlantillaParaCadaDestinatario() throws Exception {
        Files.writeString(plantillas().resolve("aviso.html"),
                "<html>\n@TEXTO_MENSAJE_ENVIADO@ para @NOMBRE_USUARIO@ (@EMAIL_USUARIO@)\n</html>\n");
        String[][] destinatarios = {{"ana@localhost", "Ana"}, {"luis@localhost", "Luis"}};

        Respuesta r = conClave(CLAVE).EnviarMensaje(destinatarios, "Plantilla",
                "Hola @NOMBRE_USUARIO@", "aviso", urlbase.toString(), null);

        sinErrores(r);
        assertEquals(List.of("ana@localhost", "luis@localhost"), r.getEnviado());
        MimeMessage[] m = recibidos();
        assertEquals("<html>Hola Ana para Ana (ana@localhost)</html>", cuerpo(m[0]));
        assertEquals("<html>Hola Luis para Luis (luis@localhost)</html>", cuerpo(m[1]));
    }

    @Test
    void adjuntaCadaFilaComoParteConContentId() throws Exception {
        Path img = Files.createDirectories(plantillas().resolve("img"));
        Files.writeString(img.resolve("logo.png"), "logo");
        Files.writeString(img.resolve("pie.png"), "pie");
        String[][] adjuntos = {{"logo", "img/logo.png"}, {"pie", "img/pie.png"}};

        Respuesta r = conClave(CLAVE).EnviarMensaje(new String[][] {{"destino@localhost", ""}},
                "Adjuntos", "<img src=\"cid:logo\">", null, urlbase.toString(), adjuntos);

        sinErrores(r);
        MimeMultipart multipart = partes(recibidos()[0]);
        assertEquals(3, multipart.getCount());
        assertEquals("<img src=\"cid:logo\">", multipart.getBodyPart(0).getContent());
        String[][] vistos = new String[2][];
        for (int i = 0; i < 2; i++) {
            MimeBodyPart parte = (MimeBodyPart) multipart.getBodyPart(i + 1);
            vistos[i] = new String[] {parte.getContentID(), parte.getFileName(),
                                      new String(parte.getInputStream().readAllBytes())};
        }
        assertArrayEquals(new String[] {"<logo>", "logo.png", "logo"}, vistos[0]);
        assertArrayEquals(new String[] {"<pie>", "pie.png", "pie"}, vistos[1]);
    }

    @Test
    void enviaComoAlias() throws Exception {
        SendEmail sendEmail = conClave(CLAVE);
        sendEmail.alias_user = "avisos@localhost";

        Respuesta r = sendEmail.EnviarMensaje("destino@localhost", "Alias", "Hola");

        sinErrores(r);
        assertEquals("avisos@localhost", recibidos()[0].getFrom()[0].toString());
    }

    @Test
    void sinClaveNoIniciaSesion() throws Exception {
        // The login user is unknown to the server: a login attempt would be refused.
        SendEmail sendEmail = new SendEmail(HOST, "anonimo@localhost", null,
                                            String.valueOf(greenMail.getSmtp().getPort()));

        Respuesta r = sendEmail.EnviarMensaje("destino@localhost", "Sin clave", "Hola");

        sinErrores(r);
        assertEquals(List.of("destino@localhost"), r.getEnviado());
        assertEquals("anonimo@localhost", recibidos()[0].getFrom()[0].toString());
    }

    @Test
    void puertoSinServidorAnotaCadaDestinatario() throws Exception {
        int libre;
        try (ServerSocket s = new ServerSocket(0)) {
            libre = s.getLocalPort();
        }
        SendEmail sendEmail = new SendEmail(HOST, USUARIO, CLAVE, String.valueOf(libre));

        Respuesta r = sendEmail.EnviarMensaje(new String[] {"uno@localhost", "dos@localhost"}, "X", "Y");

        assertTrue(r.getError());
        assertTrue(r.getEnviado().isEmpty());
        assertTrue(r.getMensajeError().startsWith("[SendEmail][Enviar][MessagingException]:"), r.getMensajeError());
        assertEquals(2, r.getErrorId().size());
        assertEquals("uno@localhost", r.getErrorId().get(0)[0]);
        assertEquals("dos@localhost", r.getErrorId().get(1)[0]);
        assertTrue(r.getErrorId().get(1)[1].contains("Connection refused"), r.getErrorId().get(1)[1]);
    }

    @Test
    void claveIncorrectaAnotaElDestinatario() throws Exception {
        Respuesta r = conClave("otra").EnviarMensaje("destino@localhost", "X", "Y");

        assertTrue(r.getError());
        assertTrue(r.getEnviado().isEmpty());
        assertEquals(1, r.getErrorId().size());
        assertEquals("destino@localhost", r.getErrorId().get(0)[0]);
        assertTrue(r.getErrorId().get(0)[1].contains("AuthenticationFailedException"), r.getErrorId().get(0)[1]);
        assertEquals(0, recibidos().length);
    }

    @Test
    void direccionMalformadaDetieneElEnvio() throws Exception {
        Respuesta r = conClave(CLAVE).EnviarMensaje(
                new String[] {"uno@localhost", "mal formada@", "tres@localhost"}, "X", "Y");

        assertTrue(r.getError());
        assertTrue(r.getMensajeError().startsWith("[SendEmail][EnviarMensaje][AddressException]:"), r.getMensajeError());
        assertEquals(List.of("uno@localhost"), r.getEnviado());
        assertTrue(r.getErrorId().isEmpty());
        MimeMessage[] m = recibidos();
        assertEquals(1, m.length);
        assertEquals("uno@localhost", para(m[0]));
    }

    @Test
    void plantillaInexistenteSeAnotaYElMensajeSale() throws Exception {
        Respuesta r = conClave(CLAVE).EnviarMensaje(new String[][] {{"destino@localhost", "Ana"}},
                "X", "Hola", "noexiste", urlbase.toString(), null);

        assertTrue(r.getError());
        assertTrue(r.getMensajeError().startsWith("[SendEmail][ReadFile][FileNotFoundException]:"), r.getMensajeError());
        assertEquals(List.of("destino@localhost"), r.getEnviado());
        assertTrue(r.getErrorId().isEmpty());
        assertEquals(1, recibidos().length);
    }
}
