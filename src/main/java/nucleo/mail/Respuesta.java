/*
 * Collects the outcome of a send run: an error flag, the latest error text, [id, message] pairs
 * for failed recipients and the ids that were sent. The list setters append instead of replacing,
 * and the getters return the field lists themselves, so callers see and can change the same
 * objects.
 */
package nucleo.mail;

import java.util.ArrayList;

/**
 * This class is used to encapsulate the responses
 * of the class SendEmail.
 */

public class  Respuesta {

    private boolean             error = false;
    private String              mensajeError = "";
    private ArrayList <String[]> errorId = new ArrayList <String[]>();
    private ArrayList <String>   enviado = new ArrayList <String>();

    public boolean            getError(){
            return error;
    }

    public ArrayList <String[]> getErrorId(){
            return errorId;
    }

    public ArrayList <String> getEnviado() {
            return enviado;
    }

    public String             getMensajeError(){
            return mensajeError;
    }

    public void        setError(boolean _error){
        error = _error;
    }

    public void        setErrorId(String _errorId,String StrMensaje){
            errorId.add(new String[] {_errorId,StrMensaje});
    }

    /**
     * Stores the id with an empty message, so every errorId entry has two elements.
     */
    public void setErrorId(String _errorId){
            errorId.add(new String[] {_errorId,""});
    }

    public void     setMensajeError(String _mensajeError){
            mensajeError = _mensajeError;
    }

    public void     setEnviado(String _enviado){
            enviado.add(_enviado);
    }

}
