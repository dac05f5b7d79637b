/*
 * Runs its child instructions together and finishes when all of them do.
 */
package script;

import com.obvilio.actor.MessageBox;

import java.util.Vector;

// ─── 并发指令链：全部子指令完成才算完成 ──────────────────────────
public final class Conjunction extends Instruction {
    public Vector children;

    public final boolean check(MessageBox mb) {
        Instruction inst;
        int done = 0;
        int total = children.size();
        // Every child is checked on every call, including ones already finished, and the whole is
        // done only when all return true in the same call; with no children it is done at once.
        for (int i = 0; i < total; i++) {
            inst = (Instruction) children.elementAt(i);
            if (inst.check(mb))
                done++;
        }
        if (done >= total)
            return true;
        return false;
    }

    public Conjunction(int type, String args) {
        this.type = type;
        this.args = args;
        children = new Vector(10);
    }
}
