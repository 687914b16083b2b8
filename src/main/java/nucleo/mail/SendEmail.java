/*
 * Sends HTML mail over SMTP through JavaMail, with one message and one connection per recipient,
 * and reports the results in a Respuesta. The constructors store the server settings and build the
 * Session once. Each EnviarMensaje call creates a new Respuesta in a field that EnviarMensaje,
 * Enviar and ReadFile all write into. The message to deliver is also handed to Enviar through a
 * field. The body is either the given text or an HTML template with the text inserted;
 * per-recipient tokens are then replaced and attachments are added before sending.
 */
package nucleo.mail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class SendEmail {

    private String smtp;
    private String port;
    private String user;
    /**
     * When non-null this becomes the From address, while login in Enviar still uses user.
     */
    public String alias_user=null;
    private String pass;
    private Properties props;
    private Session session;
    private MimeMessage message;
    private Respuesta respuesta;

    //    [0] = email_destinatario
    //    [1] = nombre_destinatario
    public String[] Tokens={"@EMAIL_USUARIO@","@NOMBRE_USUARIO@"};


    /**
     * No port is set, so the session uses JavaMail's default SMTP port.
     */
    public SendEmail(String smtp, String user, String pass) {

        this.smtp=smtp;
        this.user=user;
        this.pass=pass;

        IniValores();
    }

    public SendEmail(String smtp, String user, String pass, String port){

        this.smtp=smtp;
        this.port=port;
        this.user=user;
        this.pass=pass;

        IniValores();

    }

    /**
     * STARTTLS is always enabled, and auth is turned on only when a password is given. smtp and
     * user must not be null, because Properties.setProperty throws NullPointerException on null
     * values.
     */
    private void IniValores(){

        props = new Properties();
        props.setProperty("mail.smtp.host",smtp);
        props.setProperty("mail.smtp.starttls.enable", "true");
        props.setProperty("mail.smtp.user",user);
        if(pass!=null)
            props.setProperty("mail.smtp.auth", "true");

        if(port!=null)
        {
            props.setProperty("mail.smtp.port", port);
        }

        // The session has no Authenticator, so Enviar passes the credentials when it connects.
        session = Session.getInstance(props);

    }

    public Respuesta EnviarMensaje(String to, String asunto, String mensaje){

        // The name column is empty, so @NOMBRE_USUARIO@ is replaced with "".
        String[][] destinatario={{to,""}};

        return EnviarMensaje(destinatario,
                             asunto,
                             mensaje,
                             null,
                             null,
                             null);

    }

    public Respuesta EnviarMensaje(String to[], String asunto, String mensaje){

        // A null array throws NullPointerException here, before any Respuesta is created.
        String[][] destinatario=new String[to.length][2];

        for(int pos=0;pos<to.length;pos++)
        {
            destinatario[pos][0]=to[pos];
            destinatario[pos][1]="";
        }


        return EnviarMensaje(destinatario,
                             asunto,
                             mensaje,
                             null,
                             null,
                             null);

    }

    /**
     * Each destinatario row is {email, name}, and its columns line up with Tokens. Each
     * adjuntoscorreo row is {contentId, path}.
     */
    public Respuesta EnviarMensaje(
                                    String[][] destinatario,
                                    String asunto,
                                    String cuerpo,
                                    String plantilla,
                                    String urlbase,
                                    String[][] adjuntoscorreo){

        respuesta = new Respuesta();

        int pos = 0;

        try
        {

            // Example: plantilla "bienvenida" with urlbase "/srv" gives
            // "/srv/archivos/plantillasEmail/bienvenida.html". A null or empty plantilla gives "",
            // which means cuerpo is sent as is.
            String _plantilla=(plantilla==null || plantilla.equalsIgnoreCase(""))?"":urlbase+"/archivos/plantillasEmail/"+plantilla+".html";

            for(pos=0;pos<destinatario.length;pos++)
            {

                // A new message per recipient keeps content and recipients from carrying over
                // between iterations.
                this.message = new MimeMessage(this.session);
                this.message.setFrom(new InternetAddress((alias_user==null)?this.user:alias_user));
                this.message.setSubject( asunto );

                MimeMultipart multipart = new MimeMultipart();
                BodyPart bodyPart = new MimeBodyPart();

                // The template is read again for each recipient, and @TEXTO_MENSAJE_ENVIADO@ is
                // replaced with cuerpo. The UTF8 encode and decode round trip returns the same
                // text.
                String str=(_plantilla.equals("") )?
                                cuerpo:
                                new String(ReadFile(_plantilla)
                                                .replace("@TEXTO_MENSAJE_ENVIADO@",cuerpo)
                                                .getBytes("UTF8"),"UTF8");

                // Token i is replaced with column i. A row {address, "Ana"} fills both tokens,
                // while a row with only the address leaves @NOMBRE_USUARIO@ in the text.
                for(int i=0;i<Tokens.length && i<destinatario[pos].length;i++)
                {
                    str=str.replace(Tokens[i],destinatario[pos][i]);
                }


                bodyPart.setContent(str,"text/html; charset=UTF-8");
                multipart.addBodyPart(bodyPart);

                // A failure here sets the error, but the message is still sent with the parts
                // added before the failure.
                if(adjuntoscorreo!=null)
                {
                    try
                    {
                        for(int i=0;adjuntoscorreo.length>i;i++)
                        {
                            bodyPart = new MimeBodyPart();
                            // Attachment paths are resolved under the template folder. The file
                            // name is the part after the last '/', so "img/logo.png" gives
                            // "logo.png". The Content-ID lets the HTML refer to the part as
                            // cid:contentId.
                            bodyPart.setDataHandler(new DataHandler(new FileDataSource(urlbase+"/archivos/plantillasEmail/"+adjuntoscorreo[i][1])));
                            bodyPart.setFileName(adjuntoscorreo[i][1].substring(adjuntoscorreo[i][1].lastIndexOf('/')+1));
                            bodyPart.setHeader("Content-ID","<"+adjuntoscorreo[i][0]+">");
                            multipart.addBodyPart(bodyPart);
                        }
                    }
                    catch(Exception e){
                        respuesta.setError(true);
                        respuesta.setMensajeError("[SendEmail][EnviarMensaje][Exception]:"+e.toString());
                    }
                }

                this.message.setContent(multipart);

                // setRecipient replaces any earlier recipients, so only this row's address is
                // used.
                this.message.setRecipient( Message.RecipientType.TO, new InternetAddress( destinatario[pos][0] ) );

                // Enviar records success or failure itself and does not throw, so the loop goes on
                // after a failed delivery.
                Enviar(destinatario[pos][0]);

            }

        }
        catch (AddressException ex) {
           // These catches end the whole loop: recipients from pos onward are neither sent nor
           // listed in errorId. mensajeError keeps only the latest message.
           respuesta.setError(true);
           respuesta.setMensajeError("[SendEmail][EnviarMensaje][AddressException]:"+ex.toString());
        }
        catch(MessagingException ex){
           respuesta.setError(true);
           respuesta.setMensajeError("[SendEmail][EnviarMensaje][MessagingException]:"+ex.toString());
        }
        catch (IOException ioe) {
           respuesta.setError(true);
           respuesta.setMensajeError("[SendEmail][EnviarMensaje][IOException]:"+ioe.toString());
        }
        catch(Exception ex){
           respuesta.setError(true);
           respuesta.setMensajeError("[SendEmail][EnviarMensaje][Exception]:"+ex.toString());
        }

        return respuesta;

    }

    /**
     * Relies on message and respuesta having been set by EnviarMensaje just before the call.
     */
    private void Enviar(String id_){

        // Opens and closes one SMTP connection per recipient, also when connecting or sending fails.
        try( Transport t = session.getTransport( "smtp" ) )
        {
            // Connects with credentials only when a password exists, matching mail.smtp.auth in
            // IniValores.
            if(pass!=null)
                t.connect( this.user, this.pass );
            else
                t.connect();

            // getAllRecipients holds just the single TO address set in EnviarMensaje.
            t.sendMessage( this.message, this.message.getAllRecipients() );
            t.close();

            // Reached only when sendMessage returns without throwing.
            respuesta.setEnviado(id_);
        }
        catch (NoSuchProviderException ex) {
           // Each failure adds the address with the exception text to errorId and overwrites
           // mensajeError. NoSuchProviderException must be caught before MessagingException
           // because it is a subclass.
           respuesta.setError(true);
           respuesta.setMensajeError("[SendEmail][Enviar][NoSuchProviderException]:"+ex.toString());
           respuesta.setErrorId(id_,ex.toString());
        }
        catch(MessagingException ex){
           respuesta.setError(true);
           respuesta.setMensajeError("[SendEmail][Enviar][MessagingException]:"+ex.toString());
           respuesta.setErrorId(id_,ex.toString());
        }
        catch(Exception ex){
           respuesta.setError(true);
           respuesta.setMensajeError("[SendEmail][Enviar][Exception]:"+ex.toString());
           respuesta.setErrorId(id_,ex.toString());
        }
    }

    /**
     * The file is read as UTF-8.
     * Lines are concatenated without line breaks. On failure the error is recorded and the text
     * read so far, possibly empty, is returned, so the message is still sent.
     */
    private String ReadFile(String filename) {

        StringBuilder  sb=new StringBuilder();
        try {
            File file = new File(filename);
            String line = null;
            // The FileReader constructor that takes a Charset requires Java 11 or later.
            BufferedReader br = new BufferedReader(new FileReader(file, StandardCharsets.UTF_8));

            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();
        } catch (FileNotFoundException fnfe) {
            // The recipient can still be added to enviado by Enviar, so error can be true while
            // the address is listed as sent.
            respuesta.setError(true);
            respuesta.setMensajeError("[SendEmail][ReadFile][FileNotFoundException]:"+fnfe.toString());
            System.out.println("No ha sido posible encontrar el archivo "+filename);

        } catch (IOException ioe) {
            respuesta.setError(true);
            respuesta.setMensajeError("[SendEmail][ReadFile][IOException]:"+ioe.toString());
            System.out.println("Se ha producido un error durante la lectura del archivo "+filename);
        }

        return sb.toString();
    }

}
