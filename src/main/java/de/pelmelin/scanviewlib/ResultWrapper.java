/*
 * Generic holder for an operation's outcome: a result of type T, a validity flag and a status
 * message. Because isValid is a boxed Boolean, getValid returns null until setValid is called.
 */
package de.pelmelin.scanviewlib;

public class ResultWrapper<T> {

    private String statusMessage;
    private Boolean isValid;
    private T result;

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public Boolean getValid() {
        return isValid;
    }

    public void setValid(Boolean valid) {
        isValid = valid;
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }
}
