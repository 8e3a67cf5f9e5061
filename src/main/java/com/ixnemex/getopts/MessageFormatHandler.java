/*
 * Prints each non-null option result on its own line through a MessageFormat with the pattern {0},
 * and flushes after every result. Null results, which void methods return through reflection,
 * print nothing.
 */
package com.ixnemex.getopts;

import com.ixnemex.text.format.MessageFormat;

import java.io.PrintWriter;
import java.io.Writer;

public class MessageFormatHandler implements ResultHandler {

    private MessageFormat format = new MessageFormat("{0}");

    PrintWriter writer;

    public MessageFormatHandler(Writer writer) {
        this.writer = new PrintWriter(writer);
    }

    @Override
    public void handle (String property, Object result) {
        if (result == null)
            return;
        writer.write(format.format(new Object[]{result}));
        writer.write("\n");
        writer.flush();
    }

}
