/*
 * Runs all child commands on every call, including ones already finished, and reports the group
 * finished only when every child returns true in the same call; an empty group finishes
 * immediately.
 */
package com.obvilio.script;

import com.obvilio.sprite.StoryController;

import java.util.Vector;

public final class GroupCommand extends Command {
    public Vector children;

    public final boolean execute(StoryController host) {
        int doneCount = 0, l = this.children.size();
        for (int i = 0; i < l; i++) {
            Command c = (Command) this.children.elementAt(i);
            if (c.execute(host))
                doneCount++;
        }
        if (doneCount >= l) {
            return true;
        }
        return false;
    }

    GroupCommand(int opcode, String args) {
        this.opcode = opcode;
        this.args = args;
        this.children = new Vector(10);
    }
}
