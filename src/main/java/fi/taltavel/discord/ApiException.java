/*
 * Describes a failed request for display. The two-string constructor keeps a title and a message,
 * and the wrapping constructor uses the title "Connection error" with the exception's text.
 * showError puts the title and description in a dialog with only an OK button.
 */
package fi.taltavel.discord;

import android.app.AlertDialog;
import android.content.Context;

/**
 * A failed request: an error answer of the server (its message) or a network failure.
 */
public class ApiException extends Exception {
    public String title;
    public String description;
    public String message;

    public ApiException(String title, String message) {
        super(message);
        this.title = title;
        this.description = message;
        this.message = message;
    }

    public ApiException(Exception e) {
        // toString gives the exception's class name, followed by its message when it has one.
        this("Connection error", e.toString());
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public void showError(Context context) {
        new AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(description)
            .setPositiveButton(android.R.string.ok, null)
            .show();
    }
}
