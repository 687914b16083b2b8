/*
 * These tests call SendEmail against an in-process GreenMail SMTP server on a free port, which
 * knows a single user whose login and address are both USUARIO. Each test builds a SendEmail
 * through the helper, sends, and then checks two things: the Respuesta fields, and the messages
 * the server actually received. The helpers read each received message as a multipart whose first
 * part is the HTML body. The checks on `recibidos().length` rely on the server holding only the
 * messages of the current test.
 */
package nucleo.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

    private static final String USUARIO = "remitente@localhost";

    /**
     * `dynamicPort()` picks the port when the server starts, so tests must read it back through
     * `getSmtp().getPort()` rather than use a fixed number.
     */
    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort())
            .withConfiguration(GreenMailConfiguration.aConfig().withUser(USUARIO, USUARIO, "secreto"));

    /**
     * Each test gets its own empty directory, used as the `urlbase` under which SendEmail looks
     * for `archivos/plantillasEmail`.
     */
    @TempDir
    Path urlbase;

    /**
     * SendEmail takes host, user, password and then the port as a String, which is a different
     * order from the command-line arguments in Ejemplo.
     */
    private static SendEmail sendEmail(String user, String pass) {
        return new SendEmail("127.0.0.1", user, pass, String.valueOf(greenMail.getSmtp().getPort()));
    }

    private static MimeMessage[] recibidos() {
        return greenMail.getReceivedMessages();
    }

    /**
     * The cast assumes SendEmail always wraps the body in a multipart, even when no attachments
     * are given.
     */
    private static MimeMultipart partes(MimeMessage m) throws Exception {
        return (MimeMultipart) m.getContent();
    }

    private static String cuerpo(MimeMessage m) throws Exception {
        return (String) partes(m).getBodyPart(0).getContent();
    }

    /**
     * Error flag, message and failure list are compared as one list, so a failed assertion shows
     * all three together; `enviado` must list the addresses in the order they were sent.
     */
    private static void enviadoSinErrores(Respuesta r, String... enviado) {
        assertEquals(List.of(false, "", List.of()), List.of(r.getError(), r.getMensajeError(), r.getErrorId()));
        assertEquals(List.of(enviado), r.getEnviado());
    }

    /**
     * Only the tag prefix of the message is checked, because the rest carries exception text from
     * the mail library.
     */
    private static void error(Respuesta r, String prefijo, String... enviado) {
        assertTrue(r.getError());
        assertTrue(r.getMensajeError().startsWith(prefijo), r.getMensajeError());
        assertEquals(List.of(enviado), r.getEnviado());
    }

    @Test
    void enviaUnMensajeHtmlAUnaDireccion() throws Exception {
        Respuesta r = sendEmail(USUARIO, "secreto").EnviarMensaje("destino@localhost", "Asunto", "<b>Hola</b>");

        enviadoSinErrores(r, "destino@localhost");
        MimeMessage m = recibidos()[0];
        assertEquals(1, recibidos().length);
        assertEquals("destino@localhost", m.getHeader("To", ","));
        assertEquals(USUARIO, m.getFrom()[0].toString());
        assertEquals("Asunto", m.getSubject());
        assertEquals("<b>Hola</b>", cuerpo(m));
        assertTrue(partes(m).getBodyPart(0).getContentType().startsWith("text/html"));
    }

    @Test
    void enviaUnMensajePorCadaDireccion() throws Exception {
        Respuesta r = sendEmail(USUARIO, "secreto").EnviarMensaje(
                new String[] {"uno@localhost", "dos@localhost"}, "Aviso", "<p>Hola</p>");

        enviadoSinErrores(r, "uno@localhost", "dos@localhost");
        assertEquals(2, recibidos().length);
        assertEquals("uno@localhost", recibidos()[0].getHeader("To", ","));
        assertEquals("dos@localhost", recibidos()[1].getHeader("To", ","));
        assertEquals("<p>Hola</p>", cuerpo(recibidos()[1]));
    }

    @Test
    void rellenaLaPlantillaParaCadaDestinatario() throws Exception {
        Path plantillas = Files.createDirectories(urlbase.resolve("archivos/plantillasEmail"));
        Files.writeString(plantillas.resolve("aviso.html"),
                "<html>\n@TEXTO_MENSAJE_ENVIADO@ para @NOMBRE_USUARIO@ (@EMAIL_USUARIO@), envío\n</html>\n");

        Respuesta r = sendEmail(USUARIO, "secreto").EnviarMensaje(
                new String[][] {{"ana@localhost", "Ana"}, {"luis@localhost", "Luis"}}, "Plantilla",
                "Adiós @NOMBRE_USUARIO@", "aviso", urlbase.toString(), null);

        enviadoSinErrores(r, "ana@localhost", "luis@localhost");
        assertEquals("<html>Adiós Ana para Ana (ana@localhost), envío</html>", cuerpo(recibidos()[0]));
        assertEquals("<html>Adiós Luis para Luis (luis@localhost), envío</html>", cuerpo(recibidos()[1]));
    }

    /**
     * Each attachment row is {content id, path relative to `archivos/plantillasEmail`}. The part
     * gets Content-ID "<logo>" and the last path segment as its file name. With a null template,
     * the body is sent exactly as given.
     */
    @Test
    void adjuntaCadaFilaComoParteConContentId() throws Exception {
        Path img = Files.createDirectories(urlbase.resolve("archivos/plantillasEmail/img"));
        Files.writeString(img.resolve("logo.png"), "logo");

        Respuesta r = sendEmail(USUARIO, "secreto").EnviarMensaje(new String[][] {{"destino@localhost", ""}},
                "Adjuntos", "<img src=\"cid:logo\">", null, urlbase.toString(), new String[][] {{"logo", "img/logo.png"}});

        enviadoSinErrores(r, "destino@localhost");
        MimeMultipart multipart = partes(recibidos()[0]);
        assertEquals(2, multipart.getCount());
        assertEquals("<img src=\"cid:logo\">", multipart.getBodyPart(0).getContent());
        MimeBodyPart parte = (MimeBodyPart) multipart.getBodyPart(1);
        assertEquals("<logo>", parte.getContentID());
        assertEquals("logo.png", parte.getFileName());
        assertEquals("logo", new String(parte.getInputStream().readAllBytes()));
    }

    /**
     * `alias_user` is set after construction. It changes only the From header, while the login
     * still uses USUARIO.
     */
    @Test
    void enviaComoAlias() throws Exception {
        SendEmail sendEmail = sendEmail(USUARIO, "secreto");
        sendEmail.alias_user = "avisos@localhost";

        enviadoSinErrores(sendEmail.EnviarMensaje("destino@localhost", "Alias", "Hola"), "destino@localhost");
        assertEquals("avisos@localhost", recibidos()[0].getFrom()[0].toString());
    }

    @Test
    void sinClaveNoIniciaSesion() throws Exception {
        // The server does not know this user: a login attempt would be refused.
        Respuesta r = sendEmail("anonimo@localhost", null).EnviarMensaje("destino@localhost", "Sin clave", "Hola");

        enviadoSinErrores(r, "destino@localhost");
        assertEquals("anonimo@localhost", recibidos()[0].getFrom()[0].toString());
    }

    /**
     * Binding port 0 and closing the socket yields a port with nothing listening. Each address
     * gets its own entry in `errorId`, in order, so one failed connection does not stop the loop
     * over recipients.
     */
    @Test
    void puertoSinServidorAnotaCadaDestinatario() throws Exception {
        int libre;
        try (ServerSocket s = new ServerSocket(0)) {
            libre = s.getLocalPort();
        }
        Respuesta r = new SendEmail("127.0.0.1", USUARIO, "secreto", String.valueOf(libre))
                .EnviarMensaje(new String[] {"uno@localhost", "dos@localhost"}, "X", "Y");

        error(r, "[SendEmail][Enviar][MessagingException]:");
        assertEquals(2, r.getErrorId().size());
        assertEquals("uno@localhost", r.getErrorId().get(0)[0]);
        assertEquals("dos@localhost", r.getErrorId().get(1)[0]);
        assertTrue(r.getErrorId().get(1)[1].contains("Connection refused"), r.getErrorId().get(1)[1]);
    }

    /**
     * A refused login is recorded against the recipient with the exception name, and nothing
     * reaches the server.
     */
    @Test
    void claveIncorrectaAnotaElDestinatario() throws Exception {
        Respuesta r = sendEmail(USUARIO, "otra").EnviarMensaje("destino@localhost", "X", "Y");

        error(r, "[SendEmail][Enviar][MessagingException]:");
        assertEquals("destino@localhost", r.getErrorId().get(0)[0]);
        assertTrue(r.getErrorId().get(0)[1].contains("AuthenticationFailedException"), r.getErrorId().get(0)[1]);
        assertEquals(0, recibidos().length);
    }

    /**
     * The first address is sent before the malformed one is parsed. The AddressException then
     * stops the whole send, so the third address is never tried. The message carries the
     * EnviarMensaje tag rather than Enviar, and `errorId` stays empty.
     */
    @Test
    void direccionMalformadaDetieneElEnvio() throws Exception {
        Respuesta r = sendEmail(USUARIO, "secreto").EnviarMensaje(
                new String[] {"uno@localhost", "mal formada@", "tres@localhost"}, "X", "Y");

        error(r, "[SendEmail][EnviarMensaje][AddressException]:", "uno@localhost");
        assertTrue(r.getErrorId().isEmpty());
        assertEquals(1, recibidos().length);
    }

    /**
     * A missing template file is reported with the ReadFile tag, yet the message still goes out
     * and the recipient still appears in `enviado`.
     */
    @Test
    void plantillaInexistenteSeAnotaYElMensajeSale() throws Exception {
        Respuesta r = sendEmail(USUARIO, "secreto").EnviarMensaje(new String[][] {{"destino@localhost", "Ana"}},
                "X", "Hola", "noexiste", urlbase.toString(), null);

        error(r, "[SendEmail][ReadFile][FileNotFoundException]:", "destino@localhost");
        assertTrue(r.getErrorId().isEmpty());
        assertEquals(1, recibidos().length);
    }
}
