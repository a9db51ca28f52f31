package test.animbuttonstest.billing;

/**
 * Outcome of a billing operation: the store's or the helper's response code and a message.
 */
public class IabResult {
    int response;
    String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    // Only response 0 is a success.
    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response " + response + ": " + IabHelper.getResponseDesc(response) + ")";
    }
}
