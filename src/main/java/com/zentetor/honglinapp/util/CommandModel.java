/*
 * Plain holder with public mutable fields and no behaviour; callers read and write name, command
 * and parentCommand directly.
 */
package com.zentetor.honglinapp.util;

/**
 * One BLE command: a label for the log, the command id and its group (parentCommand). Frames
 * carry the group first, then the command.
 */
public class CommandModel {
    public String name;
    public int command;
    public int parentCommand;

    public CommandModel(String name, int command, int parentCommand) {
        this.name = name;
        this.command = command;
        this.parentCommand = parentCommand;
    }
}
