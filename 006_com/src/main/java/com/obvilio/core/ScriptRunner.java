/*
 * Loads a binary story script from a resource entry into a list of Instruction objects and runs
 * them one after another. load reads a leading short and then a stream of records, each a one-byte
 * id followed by its fields. readCommand turns each record into a LeafCommand, or recursively into
 * an AllOf or a ConditionalSequence that holds nested records. execute is then called repeatedly:
 * it checks the command at position and moves on only when that check returns true. reset rewinds
 * for a replay, and load must run before execute or reset because commands stays null until then.
 */
package com.obvilio.core;

import com.obvilio.game.StoryController;
import com.obvilio.util.ResourceUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * 剧情脚本，指令参数以 %#% 分隔
 */
public final class ScriptRunner {
    /**
     * Index of the first command that has not finished. It only grows in execute and is cleared by
     * reset.
     */
    private int position;
    private String resourceName;
    private int resourceIndex;
    private Vector commands = null;
    /**
     * Controller passed to every check call.
     */
    private StoryController context;

    public ScriptRunner(String resourceName, int resourceIndex, StoryController context) {
        this.resourceName = resourceName;
        this.resourceIndex = resourceIndex;
        this.context = context;
    }


    /**
     * 这里会构造剧情指令集合
     */
    public final boolean load() {
        byte[] resourceBytes = ResourceUtil.readEntryBytes(this.resourceName, this.resourceIndex);
        DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(resourceBytes));

        try {
            // The leading short only sets the initial Vector capacity, and the number of records
            // read depends on the bytes left.
            short capacity = dataInputStream.readShort();
            this.commands = new Vector(capacity);

            // Each pass reads one top-level record together with all its nested children.
            while (dataInputStream.available() > 0) {
                Instruction command = readCommand(dataInputStream.readByte(), dataInputStream);
                this.commands.addElement(command);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Reads the fields for commandId and joins them into an argument string with %#% between
     * fields, in the order that check later reads them with getArg. Numbers are appended as
     * decimal text, so a readByte of -1 becomes "-1". Id 17 and unknown ids return null, which
     * ends a child list.
     */
    private Instruction readCommand(int commandId, DataInputStream input) throws IOException {
        StringBuffer buffer = new StringBuffer();
        Instruction child = null;
        Instruction ret;

        switch (commandId) {
            case 0:
                // For example, id 0 with the shorts 5, 10 and 2 gives the arguments "5%#%10%#%2".
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(input.readShort());
                ret = new LeafCommand(commandId, buffer.toString());
                break;
            case 1:
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(input.readShort());
                ret = new LeafCommand(commandId, buffer.toString());
                break;
            case 2:
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(input.readShort());
                ret = new LeafCommand(commandId, buffer.toString());
                break;
            case 3:
                // Field widths mix byte and short for each id, so every case must match the file
                // layout, or every later record is read out of step.
                buffer.append(input.readByte());
                buffer.append("%#%");
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(input.readShort());
                ret = new LeafCommand(commandId, buffer.toString());
                break;
            case 4:
                buffer.append(input.readByte());
                buffer.append("%#%");
                buffer.append(input.readShort());
                ret = new LeafCommand(commandId, buffer.toString());
                break;
            case 5:
                buffer.append(input.readByte());
                buffer.append("%#%");
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(input.readShort());
                ret = new LeafCommand(commandId, buffer.toString());
                break;
            case 6:
                // Id 6 has no fields, so its argument string is empty.
                ret = new LeafCommand(commandId, buffer.toString());
                break;
            case 7:
                buffer.append(input.readByte());
                buffer.append("%#%");
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(input.readShort());
                ret = new LeafCommand(commandId, buffer.toString());
                break;
            case 8:
                buffer.append(input.readShort());
                buffer.append("%#%");
                // Text fields are joined without escaping, so they must not contain %#%, or getArg
                // would split them into extra arguments.
                buffer.append(input.readUTF());
                buffer.append("%#%");
                buffer.append(input.readUTF());
                ret = new LeafCommand(commandId, buffer.toString());
                break;
            case 9:
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(input.readByte());
                ret = new LeafCommand(commandId, buffer.toString());
                break;
            case 10:
                buffer.append(input.readByte());
                buffer.append("%#%");
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(input.readShort());
                ret = new LeafCommand(commandId, buffer.toString());
                break;
            case 11:
                buffer.append(input.readByte());
                buffer.append("%#%");
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(input.readShort());
                ret = new LeafCommand(commandId, buffer.toString());
                break;
            case 12:
                buffer.append(input.readByte());
                buffer.append("%#%");
                buffer.append(input.readShort());
                ret = new LeafCommand(commandId, buffer.toString());
                break;
            case 13:
                buffer.append(input.readByte());
                buffer.append("%#%");
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(input.readUTF());
                ret = new LeafCommand(commandId, buffer.toString());
                break;
            case 14:
                buffer.append(input.readByte());
                buffer.append("%#%");
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(input.readShort());
                ret = new LeafCommand(commandId, buffer.toString());
                break;
            case 15:
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(input.readShort());
                ret = new LeafCommand(commandId, buffer.toString());
                break;
            case 16:
                // A group has no fields of its own, and the bytes after its id are its child
                // records.
                ret = new AllOf(commandId, buffer.toString());

                // Child records are read until one with id 17 makes readCommand return null.
                // Nested groups consume their own 17, so each 17 closes the innermost open group.
                int childId = input.readByte();
                while (true) {
                    if ((child = readCommand(childId, input)) == null) {
                        break;
                    }

                    ((AllOf) ret).children.addElement(child);
                    childId = input.readByte();
                }
                break;
            case 17:
            default:
                // child is still null here because only ids 16 and 18 assign it, so this returns
                // null and marks the end of a child list.
                ret = child;
                break;
            case 18:
                // The fields are the stat key, an operator byte and a threshold short, which match
                // arguments 0, 1 and 2 of ConditionalSequence.compare.
                buffer.append(input.readUTF());
                buffer.append("%#%");
                buffer.append(input.readByte());
                buffer.append("%#%");
                buffer.append(input.readShort());
                ret = new ConditionalSequence(commandId, buffer.toString());

                // The children follow the same 17-terminated layout as a group.
                int nextId = input.readByte();
                while ((child = readCommand(nextId, input)) != null) {
                    ((ConditionalSequence) ret).children.addElement(child);
                    nextId = input.readByte();
                }
        }

        return ret;
    }

    /**
     * Runs as many commands as finish on this call and stops at the first check that returns
     * false, leaving position on that command for the next call. It returns true once all commands
     * are done, so an empty script finishes at once.
     */
    public final boolean execute() {
        int size = this.commands.size();
        int index = this.position;

        Instruction command;
        while (index < size && (command = (Instruction) this.commands.elementAt(index)).check(context)) {
            ++this.position;
            ++index;
        }

        return this.position >= size;
    }

    /**
     * Rewinds to the first command and clears ConditionalSequence state for top-level commands
     * only. Sequences nested inside a group or inside another sequence keep their started flag and
     * position.
     */
    public final void reset() {
        this.position = 0;
        int size = this.commands.size();

        for (int i = 0; i < size; ++i) {
            Instruction command = (Instruction) this.commands.elementAt(i);
            if (command instanceof ConditionalSequence) {
                ((ConditionalSequence) command).reset();
            }
        }

    }
}
