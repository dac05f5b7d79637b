/*
 * Loads a named resource holding a binary script, decodes it into a tree of Command objects, and
 * steps through them against one StoryController. load must succeed before runCommands or rewind,
 * because the command list starts out null. runCommands is meant to be called repeatedly: position
 * remembers the first command that has not yet reported itself finished, so each call resumes
 * there. rewind restarts the script from the top and clears the progress of top-level conditional
 * blocks.
 */
package com.obvilio.script;

import com.obvilio.sprite.StoryController;
import com.obvilio.ui.ResourceReader;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class ScriptPlayer {
    private Vector commands = null;
    private String name;
    /**
     * position indexes commands; it only grows during runCommands and goes back to zero in rewind.
     */
    private int id, position;
    private StoryController host;

    public ScriptPlayer(String name, int id, StoryController host) {
        this.name = name;
        this.id = id;
        this.host = host;
    }

    public final boolean load() {
        // DataInputStream reads the data big-endian: a leading short, then commands back to back
        // until no bytes remain.
        byte[] buffer = ResourceReader.loadResourceBytes(name, id);
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buffer));

        try {
            int l = dis.readShort();
            // The leading short only sets the initial capacity; the loop reads until the buffer is
            // exhausted, not for that many commands.
            this.commands = new Vector<Command>((short) l);

            while (dis.available() > 0) {
                // readByte is signed, so opcode bytes above 127 arrive negative and match no case.
                int code = dis.readByte();
                Command c = readCommand(code, dis);
                this.commands.addElement(c);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Decodes one command whose opcode byte has already been consumed. Each argument is read as a
     * signed byte, signed short or UTF string, turned into decimal text and joined with "%#%", so
     * execute later parses it back by position. An opcode with no case returns null without
     * reading more bytes, and the nested readers treat that null as the end of a child list.
     */
    private Command readCommand(int opcode, DataInputStream dis)
            throws IOException {
        StringBuffer argBuffer;
        Command c = null;

        argBuffer = new StringBuffer();
        switch (opcode) {
            case 0:
                // Example: shorts 10, -3 and 200 become the args string "10%#%-3%#%200".
                argBuffer.append(dis.readShort());
                argBuffer.append("%#%");
                argBuffer.append(dis.readShort());
                argBuffer.append("%#%");
                argBuffer.append(dis.readShort());
                c = (Command) new ActionCommand(opcode, argBuffer.toString());
                break;

            case 1:
                argBuffer.append(dis.readShort());
                argBuffer.append("%#%");
                argBuffer.append(dis.readShort());
                c = (Command) new ActionCommand(opcode, argBuffer.toString());
                break;

            case 2:
                argBuffer.append(dis.readShort());
                argBuffer.append("%#%");
                argBuffer.append(dis.readShort());
                argBuffer.append("%#%");
                argBuffer.append(dis.readShort());
                c = (Command) new ActionCommand(opcode, argBuffer.toString());
                break;

            case 3:
                argBuffer.append(dis.readByte());
                argBuffer.append("%#%");
                argBuffer.append(dis.readShort());
                argBuffer.append("%#%");
                argBuffer.append(dis.readShort());
                argBuffer.append("%#%");
                argBuffer.append(dis.readShort());
                argBuffer.append("%#%");
                argBuffer.append(dis.readShort());
                argBuffer.append("%#%");
                argBuffer.append(dis.readShort());
                argBuffer.append("%#%");
                argBuffer.append(dis.readShort());
                c = (Command) new ActionCommand(opcode, argBuffer.toString());
                break;

            case 4:
                argBuffer.append(dis.readByte());
                argBuffer.append("%#%");
                argBuffer.append(dis.readShort());
                c = (Command) new ActionCommand(opcode, argBuffer.toString());
                break;

            case 5:
                argBuffer.append(dis.readByte());
                argBuffer.append("%#%");
                argBuffer.append(dis.readShort());
                argBuffer.append("%#%");
                argBuffer.append(dis.readShort());
                c = (Command) new ActionCommand(opcode, argBuffer.toString());
                break;

            case 6:
                // No payload bytes follow this opcode.
                c = (Command) new ActionCommand(opcode, "");
                break;

            case 7:
                argBuffer.append(dis.readByte());
                argBuffer.append("%#%");
                argBuffer.append(dis.readShort());
                argBuffer.append("%#%");
                argBuffer.append(dis.readShort());
                argBuffer.append("%#%");
                argBuffer.append(dis.readShort());
                argBuffer.append("%#%");
                argBuffer.append(dis.readShort());
                c = (Command) new ActionCommand(opcode, argBuffer.toString());
                break;

            case 8:
                argBuffer.append(dis.readShort());
                argBuffer.append("%#%");
                // Strings must not contain "%#%", since getArg splits on it.
                argBuffer.append(dis.readUTF());
                argBuffer.append("%#%");
                argBuffer.append(dis.readUTF());
                c = (Command) new ActionCommand(opcode, argBuffer.toString());
                break;

            case 9:
                argBuffer.append(dis.readShort());
                argBuffer.append("%#%");
                argBuffer.append(dis.readByte());
                c = (Command) new ActionCommand(opcode, argBuffer.toString());
                break;

            case 10:
                argBuffer.append(dis.readByte());
                argBuffer.append("%#%");
                argBuffer.append(dis.readShort());
                argBuffer.append("%#%");
                argBuffer.append(dis.readShort());
                argBuffer.append("%#%");
                argBuffer.append(dis.readShort());
                argBuffer.append("%#%");
                argBuffer.append(dis.readShort());
                c = (Command) new ActionCommand(opcode, argBuffer.toString());
                break;

            case 11:
                argBuffer.append(dis.readByte());
                argBuffer.append("%#%");
                argBuffer.append(dis.readShort());
                argBuffer.append("%#%");
                argBuffer.append(dis.readShort());
                argBuffer.append("%#%");
                argBuffer.append(dis.readShort());
                argBuffer.append("%#%");
                argBuffer.append(dis.readShort());
                c = (Command) new ActionCommand(opcode, argBuffer.toString());
                break;

            case 12:
                argBuffer.append(dis.readByte());
                argBuffer.append("%#%");
                argBuffer.append(dis.readShort());
                c = (Command) new ActionCommand(opcode, argBuffer.toString());
                break;

            case 13:
                argBuffer.append(dis.readByte());
                argBuffer.append("%#%");
                argBuffer.append(dis.readShort());
                argBuffer.append("%#%");
                argBuffer.append(dis.readUTF());
                c = (Command) new ActionCommand(opcode, argBuffer.toString());
                break;

            case 14:
                argBuffer.append(dis.readByte());
                argBuffer.append("%#%");
                argBuffer.append(dis.readShort());
                argBuffer.append("%#%");
                argBuffer.append(dis.readShort());
                argBuffer.append("%#%");
                argBuffer.append(dis.readShort());
                argBuffer.append("%#%");
                argBuffer.append(dis.readShort());
                c = (Command) new ActionCommand(opcode, argBuffer.toString());
                break;

            case 15:
                argBuffer.append(dis.readShort());
                argBuffer.append("%#%");
                argBuffer.append(dis.readShort());
                argBuffer.append("%#%");
                argBuffer.append(dis.readShort());
                argBuffer.append("%#%");
                argBuffer.append(dis.readShort());
                argBuffer.append("%#%");
                argBuffer.append(dis.readShort());
                c = (Command) new ActionCommand(opcode, argBuffer.toString());
                break;

            case 16: // group: child commands follow until one reads as null
                c = (Command) new GroupCommand(opcode, "");

                Command c2;
                // Recursive: each child may itself be a group or conditional block with its own
                // terminator, so the nesting depth follows the data. The terminating opcode byte
                // is consumed, and no command is added for it.
                while ((c2 = readCommand(dis.readByte(), dis)) != null) {
                    ((GroupCommand) c).children.addElement(c2);
                }
                break;

            case 18: // conditional block: variable, operator, operand, then child commands until null
                // The argument order matches checkCondition: variable name, operator byte, operand
                // short.
                argBuffer.append(dis.readUTF());
                argBuffer.append("%#%");
                argBuffer.append(dis.readByte());
                argBuffer.append("%#%");
                argBuffer.append(dis.readShort());
                c = (Command) new ConditionalBlock(opcode,
                        argBuffer.toString());

                // c2 is the variable declared in the group case; switch cases share one scope.
                while ((c2 = readCommand(dis.readByte(), dis)) != null) {
                    ((ConditionalBlock) c).children.addElement(c2);
                }
                break;
        }

        return c;
    }

    public final boolean runCommands() {
        // Example: with three commands where the second returns false, the first call runs
        // commands 0 and 1, leaves position at 1 and returns false; the next call starts by
        // running command 1 again.
        int l = this.commands.size();
        Command c;
        // The && short-circuit fetches and runs a command only while i is in range, and position
        // advances only for commands that returned true.
        for (int i = this.position; i < l &&
                (c = (Command) this.commands.elementAt(i)).execute(this.host); i++)
            this.position++;
        // Once all commands are done, further calls return true without running anything until
        // rewind.
        if (this.position >= l) {
            return true;
        }
        return false;
    }

    public final void rewind() {
        this.position = 0;
        // Only top-level conditional blocks are reset here; blocks nested inside groups or other
        // blocks keep their started flag and index.
        for (int i = 0, l = this.commands.size(); i < l; i++) {
            Command cmd = (Command) this.commands.elementAt(i);
            if (cmd instanceof ConditionalBlock) {
                ConditionalBlock cb = (ConditionalBlock) cmd;
                cb.reset();
            }
        }
    }
}
