package com.ixlalor.escpos;

/**
 * Holds a layout and a command builder. Both are fixed at construction.
 */
public final class PrintJob {
    public final LayoutBuilder layoutBuilder;
    public final PrintCommandBuilder commandBuilder;

    public PrintJob(StaticTextLayout layout, PrintCommandBuilder commands) {
        layoutBuilder = layout;
        commandBuilder = commands;
    }
}
