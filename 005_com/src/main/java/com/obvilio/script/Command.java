/*
 * Base of every script command: an opcode, a separator-joined argument string, and execute, which
 * returns true once the command is finished.
 */
package com.obvilio.script;

import com.obvilio.sprite.StoryController;

public abstract class Command {
    public int opcode;
    public String args;

    public abstract boolean execute(StoryController host);

    // Arguments are stored in one string, separated by "%#%"
    public final String getArg(int num) {
        int last = 0;
        int cur;
        while (true) {
            if ((cur = this.args.indexOf("%#%", last)) < 0) break;
            if (--num < 0) break;
            last = cur + "%#%".length();
        }
        // Example: in "3%#%-7%#%12", getArg(1) is "-7"; an index past the end yields the last
        // argument.
        if (cur < 0)
            return this.args.substring(last, this.args.length());
        else
            return this.args.substring(last, cur);
    }

}
