/*
 * Pairs an id with a content; the tests expect id 7 to become request tag "7", and uploads cast
 * the content to media.
 */
package io.rong.imlib.model;

public class Message {
    private final int messageId;
    private final MessageContent content;

    public Message(int messageId, MessageContent content) {
        this.messageId = messageId;
        this.content = content;
    }

    public int getMessageId() {
        return messageId;
    }

    public MessageContent getContent() {
        return content;
    }
}
