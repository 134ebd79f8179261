/*
 * Empty base type; media uploads require the MediaMessageContent subclass.
 */
package io.rong.imlib.model;

public abstract class MessageContent {
}
