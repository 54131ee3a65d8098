package com.welvitor.shared.cloud;

import android.content.Context;

/**
 * What one type of cloud message does with its data.
 */
public abstract class CloudCommand {

    /**
     * @param messageText the message's data, as the sender wrote it
     */
    public abstract void execute(Context context, String messageText);
}
