/*
 * Holds process-wide client state: init() stores the application Context, and the single instance
 * from getInstance() keeps an optional message interceptor. getApplicationContext() gives null
 * until init() has run. A set interceptor applies to every caller until it is replaced or set to
 * null.
 */
package io.rong.imlib;

import android.content.Context;

import io.rong.imlib.model.Message;

public class NativeClient {
    private static final NativeClient INSTANCE = new NativeClient();
    private static Context applicationContext;
    private MessageInterceptor messageInterceptor;

    /** Lets the app rewrite a media message before it is uploaded; null drops it. */
    public interface MessageInterceptor {
        Message onUploadMediaMessage(Message message);
    }

    public static NativeClient getInstance() {
        return INSTANCE;
    }

    public static void init(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public void setMessageInterceptor(MessageInterceptor interceptor) {
        messageInterceptor = interceptor;
    }

    public boolean hasIPCMessageInterceptor() {
        return messageInterceptor != null;
    }

    public MessageInterceptor getMessageInterceptor() {
        return messageInterceptor;
    }
}
