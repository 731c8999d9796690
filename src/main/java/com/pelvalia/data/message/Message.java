/*
 * Immutable title and text of one server message, as built by MessageBus.parse.
 */
package com.pelvalia.data.message;

/**
 * A message the server sends with a response (its "message" object), shown to the user in a dialog.
 */
public class Message {
    public final String title;
    public final String text;

    Message(String title, String text) {
        this.title = title;
        this.text = text;
    }
}
