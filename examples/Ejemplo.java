import java.util.Arrays;

import nucleo.mail.Respuesta;
import nucleo.mail.SendEmail;

/**
 * Sends one HTML message to each address given and prints what Respuesta reports.
 * Usage: java -cp <classpath> examples/Ejemplo.java host port user password to...
 */
public class Ejemplo {

    public static void main(String[] args) {
        if (args.length < 5) {
            System.out.println("Uso: Ejemplo host puerto usuario clave destinatario...");
            System.exit(2);
        }
        SendEmail sendEmail = new SendEmail(args[0], args[2], args[3], args[1]);
        String[] to = Arrays.copyOfRange(args, 4, args.length);

        Respuesta respuesta = sendEmail.EnviarMensaje(to, "Prueba", "<h1>Hola</h1><p>Mensaje de prueba.</p>");

        System.out.println("Enviado: " + respuesta.getEnviado());
        System.out.println("Error: " + respuesta.getError());
        System.out.println("Mensaje de error: " + respuesta.getMensajeError());
        for (String[] fallo : respuesta.getErrorId()) {
            System.out.println("Fallo: " + fallo[0] + " -> " + fallo[1]);
        }
    }
}
