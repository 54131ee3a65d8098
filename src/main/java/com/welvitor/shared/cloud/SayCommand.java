/*
 * The simplest CloudCommand: it ignores the context and only logs the message text at info level,
 * so its effect shows only in the log.
 */
package com.welvitor.shared.cloud;

import android.content.Context;

import com.dradaria.infra.log.Logger;

/**
 * "echo": writes the message's text to the log, to show that messages get through.
 */
public class SayCommand extends CloudCommand {

    private static final String TAG = SayCommand.class.getSimpleName();

    @Override
    public void execute(Context context, String messageText) {
        Logger.info(TAG, "Echo: %s", messageText);
    }
}
